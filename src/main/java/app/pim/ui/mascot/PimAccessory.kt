/*
 * Lists the mascot accessories, each with a display title and a level.
 */
package app.pim.ui.mascot

enum class PimAccessory(val title: String, val level: Int) {
    GLASSES("Óculos", 1),
    CAP("Boné", 3),
    SCARF("Cachecol", 4),
    CROWN("Coroa", 5)
}
