package app.pim.data

/**
 * Pro subscription settings. All IDs are blank, so the store is not set up.
 */
object ProStore {
    /** The store counts as open only once this is filled in. */
    const val ORGANIZATION_ID = ""

    const val CHECKOUT_MONTHLY = ""
    const val CHECKOUT_YEARLY = ""
    const val CHECKOUT_LIFETIME = ""

    /**
     * Empty, so no purchase grants a benefit yet.
     */
    val BENEFIT_IDS: Set<String> = emptySet()

    val isOpen: Boolean
        get() = ORGANIZATION_ID.isNotBlank()
}
