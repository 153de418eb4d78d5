/*
 * Lists every bottom sheet as a closed set of cases; nine carry no data, while three hold the
 * feature, goal or expense that the sheet works on.
 */
package app.pim.ui

import app.pim.core.ProFeature
import app.pim.data.Expense
import app.pim.data.Goal

// ── Sheets — the bottom sheets ─────────────────────────────────────────────
sealed interface Sheet {
    data object Add : Sheet
    data object Recap : Sheet
    /**
     * Feature is nullable, so a Pro sheet can be opened without naming one.
     */
    data class Pro(val feature: ProFeature?) : Sheet
    data object Settings : Sheet
    data object EditProfile : Sheet
    data object Save : Sheet
    data object Categories : Sheet
    data object Goals : Sheet
    data object Plan : Sheet
    data object Think : Sheet
    data class SaveTo(val goal: Goal) : Sheet
    data class Edit(val expense: Expense) : Sheet
}
