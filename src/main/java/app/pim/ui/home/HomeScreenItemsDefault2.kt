/*
 * Maps a list index to the key of the item at that index.
 */
package app.pim.ui.home

class HomeScreenItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override operator fun invoke(it: Int): Any  {
        return key(items[it])
        }
}
