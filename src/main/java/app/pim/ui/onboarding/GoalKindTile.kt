/*
 * Passes a goal kind's icon to CategoryTile at 28 dp, with one fixed colour for every kind.
 */
package app.pim.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.pim.data.GoalKind
import app.pim.ui.theme.CategoryTile

@Composable
internal fun GoalKindTile(kind: GoalKind) {
    CategoryTile(kind.icon, "22C55E", 28.dp)
}
