/*
 * Lists the appearance choices, each with its shown title.
 */
package app.pim.ui.theme

enum class Appearance(val title: String) {
    DARK("Escuro"), LIGHT("Claro"), SYSTEM("Do sistema")
}
