/*
 * Immutable bundle of preformatted display strings, flags and a goal percentage.
 */
package app.pim.widget

data class WidgetData(
    val isPro: Boolean,
    val freeToday: String,
    val freeHours: String,
    val week: String,
    val weekOver: Boolean,
    val goalTitle: String,
    val goalPercent: Int,
)
