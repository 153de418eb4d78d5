package app.pim.data

import android.content.Context
import app.pim.core.License

/** Preferências leves do app. */
class Settings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("", Context.MODE_PRIVATE)

    var hideValues: Boolean
        get() = prefs.getBoolean(KEY_HIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_HIDE, value).apply()

    /** Intervalo do lembrete sem registro (padrão 1). */
    var reminderLevel: Int
        get() = prefs.getInt(KEY_REMINDERS, 1)
        set(value) = prefs.edit().putInt(KEY_REMINDERS, value).apply()

    /** Tema escolhido; null se nunca definido. */
    var appearance: String?
        get() = prefs.getString(KEY_APPEARANCE, null)
        set(value) = prefs.edit().putString(KEY_APPEARANCE, value).apply()

    /** Escuta de compras por notificação ativa (opt-in explícito). */
    var autoCapture: Boolean
        get() = prefs.getBoolean(KEY_AUTO, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO, value).apply()

    /** Escutar TODOS os apps. Opt-in extra, default off. */
    var anyApp: Boolean
        get() = prefs.getBoolean(KEY_ANY_APP, false)
        set(value) = prefs.edit().putBoolean(KEY_ANY_APP, value).apply()

    /** Bloqueio ao abrir o app. */
    var lockEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCK, value).apply()

    // ── licença: vale enquanto License.stillValid aceitar a última validação ──

    /** Flag de Pro para debug local. */
    var debugPro: Boolean
        get() = prefs.getBoolean(KEY_PRO, false)
        set(value) = prefs.edit().putBoolean(KEY_PRO, value).apply()

    /** Pro vigente: licença validada recentemente (cache). */
    val isPro: Boolean
        get() = License.stillValid(licenseActive, licenseValidatedAt, System.currentTimeMillis())

    val licenseKey: String?
        get() = prefs.getString(KEY_LICENSE, null)

    val licenseInstanceId: String?
        get() = prefs.getString(KEY_LICENSE_INSTANCE, null)

    val licensePlan: String?
        get() = prefs.getString(KEY_LICENSE_PLAN, null)

    /** Resultado da conferência mais recente da licença. */
    var licenseActive: Boolean
        get() = prefs.getBoolean(KEY_LICENSE_ACTIVE, false)
        set(value) = prefs.edit().putBoolean(KEY_LICENSE_ACTIVE, value).apply()

    /** Quando a licença foi confirmada pela última vez (base do cache). */
    var licenseValidatedAt: Long
        get() = prefs.getLong(KEY_LICENSE_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_LICENSE_AT, value).apply()

    fun saveLicense(key: String, instanceId: String, plan: String, validatedAt: Long) {
        prefs
            .edit()
            .putString(KEY_LICENSE, key)
            .putString(KEY_LICENSE_INSTANCE, instanceId)
            .putString(KEY_LICENSE_PLAN, plan)
            .putBoolean(KEY_LICENSE_ACTIVE, true)
            .putLong(KEY_LICENSE_AT, validatedAt)
            .apply()
    }

    fun clearLicense() {
        prefs
            .edit()
            .remove(KEY_LICENSE)
            .remove(KEY_LICENSE_INSTANCE)
            .remove(KEY_LICENSE_PLAN)
            .remove(KEY_LICENSE_ACTIVE)
            .remove(KEY_LICENSE_AT)
            .apply()
    }

    /** Acessório escolhido. */
    var accessory: String?
        get() = prefs.getString(KEY_ACCESSORY, null)
        set(value) = prefs.edit().putString(KEY_ACCESSORY, value).apply()

    /** Cotações salvas: "CHF=1.06;BRL=6.2;..." (base EUR). */
    var ratesText: String?
        get() = prefs.getString(KEY_RATES, null)
        set(value) = prefs.edit().putString(KEY_RATES, value).apply()

    var ratesFetchedAt: Long
        get() = prefs.getLong(KEY_RATES_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_RATES_AT, value).apply()

    /** Diagnóstico local: resumo das últimas capturas (máx. 30). */
    var recentCaptures: List<String>
        get() = prefs.getString(KEY_RECENT, "").orEmpty().split('\n').filter { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_RECENT, value.takeLast(30).joinToString("\n")).apply()

    private companion object {
        const val KEY_HIDE = "hideBalance"
        const val KEY_REMINDERS = "reminderLevel"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_AUTO = "autoCapture"
        const val KEY_ANY_APP = "autoCaptureAnyApp"
        const val KEY_LOCK = "lockEnabled"
        const val KEY_PRO = ""
        const val KEY_LICENSE = "licenseKey"
        const val KEY_LICENSE_INSTANCE = "licenseInstance"
        const val KEY_LICENSE_PLAN = "licensePlan"
        const val KEY_LICENSE_ACTIVE = "licenseActive"
        const val KEY_LICENSE_AT = "licenseValidatedAt"
        const val KEY_ACCESSORY = "accessory"
        const val KEY_RATES = "rates"
        const val KEY_RATES_AT = "ratesFetchedAt"
        const val KEY_RECENT = "recentCaptures"
    }
}
