/*
 * Maps a list index to the content type of the item at that index.
 */
package app.pim.ui.home

class HomeScreenItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(it: Int): Any?  {
        return contentType(items[it])
        }
}
