package app.pim.ui.home

/**
 * Key selector that always yields null, for lists needing no per-item key.
 */
object HomeScreenNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
