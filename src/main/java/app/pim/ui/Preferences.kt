package app.pim.ui

// ---------- preferências ----------

data class Preferences(
    val autoCapture: Boolean,
    val anyApp: Boolean,
    val lockEnabled: Boolean,
    val reminderLevel: Int,
    val ratesFetchedAt: Long,
)
