/*
 * Holds a medal's title, detail, icon and whether it was earned.
 */
package app.pim.ui.profile

internal data class Medal(val title: String, val detail: String, val icon: String, val earned: Boolean)
