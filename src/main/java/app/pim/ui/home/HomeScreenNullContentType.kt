package app.pim.ui.home

/**
 * Content-type selector that always yields null, for lists whose items share one type.
 */
object HomeScreenNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
