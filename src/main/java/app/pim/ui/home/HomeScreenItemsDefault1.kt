/*
 * Fallback content-type function that returns null for every item.
 */
package app.pim.ui.home

object HomeScreenItemsDefault1 : Function1<Any, Nothing?> {
    override operator fun invoke(it: Any): Nothing?  {
        return null
        }
}
