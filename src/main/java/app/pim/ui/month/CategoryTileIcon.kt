/*
 * Passes a category's icon and colour hex to CategoryTile, always at a fixed 24 dp size.
 */
package app.pim.ui.month

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import app.pim.data.Category
import app.pim.ui.theme.CategoryTile

@Composable
internal fun CategoryTileIcon(category: Category) {
    CategoryTile(category.icon, category.colorHex, 24.dp)
}
