/*
 * Backup turns a Snapshot into indented JSON and reads it back, and also writes the expenses as a
 * semicolon-separated CSV. toJson and fromJson use the same keys. The main goal and each extra
 * goal go through goalJson and goalFrom in both directions. Money is stored as plain decimal
 * strings, so BigDecimal values come back with the same digits. fromJson checks the "app" marker
 * and the version before reading any data, reads absent arrays as empty through objects(), and
 * falls back to a default when an enum name is unknown.
 */
package app.pim.data

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backup do app.
 *
 * JSON carrega o estado inteiro e volta. CSV sai só em um sentido, para abrir
 * em planilha: não há importação de volta a partir dele.
 */
object Backup {

    /** Versão do formato do backup. */
    const val VERSION = 1

    /**
     * Reads nothing back from the Snapshot beyond its fields; exportedAt comes from the wall
     * clock, so two exports of the same snapshot differ in that value. A null profile or goal
     * leaves its key out entirely, while the list keys are always written, as empty arrays when
     * there is nothing to store.
     */
    fun toJson(s: Snapshot): String {
        val root = JSONObject().apply {
            put("app", "Pim")
            put("version", VERSION)
            put("exportedAt", System.currentTimeMillis())

            s.profile?.let { p ->
                put("profile", JSONObject().apply {
                    put("name", p.name)
                    put("currencyCode", p.currencyCode)
                    // toPlainString avoids exponent form: a BigDecimal of 1E+3 is written as
                    // "1000". BigDecimal(String) in fromJson then parses it without going through
                    // a double.
                    put("monthlySalary", p.monthlySalary.toPlainString())
                    put("hoursPerWeek", p.hoursPerWeek)
                    put("fixedExpenses", p.fixedExpenses.toPlainString())
                    put("savingsShare", p.savingsShare)
                    put("status", p.status)
                    put("createdAt", p.createdAt)
                })
            }
            s.goal?.let { put("goal", goalJson(it)) }
            put("extraGoals", JSONArray(s.extraGoals.map { goalJson(it) }))

            put("categories", JSONArray(s.categories.map { c ->
                JSONObject().apply {
                    put("name", c.name)
                    put("icon", c.icon)
                    put("colorHex", c.colorHex)
                    put("order", c.order)
                    put("isCustom", c.isCustom)
                    // JSONObject.NULL keeps the key with a JSON null, because put with a Kotlin
                    // null would drop the key. On reading, isNull is true for both an absent key
                    // and a null value.
                    put("monthlyBudget", c.monthlyBudget?.toPlainString() ?: JSONObject.NULL)
                }
            }))
            put("wallets", JSONArray(s.wallets.map { w ->
                JSONObject().apply {
                    put("id", w.id)
                    put("currencyCode", w.currencyCode)
                    put("balance", w.balance.toPlainString())
                    put("isEmergency", w.isEmergency)
                    put("order", w.order)
                    put("name", w.name)
                    put("isMain", w.isMain)
                }
            }))
            put("expenses", JSONArray(s.expenses.map { e ->
                JSONObject().apply {
                    put("id", e.id)
                    put("amount", e.amount.toPlainString())
                    put("currencyCode", e.currencyCode)
                    put("merchant", e.merchant)
                    put("categoryName", e.categoryName)
                    put("walletId", e.walletId ?: JSONObject.NULL)
                    put("paymentMethod", e.paymentMethod)
                    put("note", e.note)
                    put("date", e.date)
                    put("worthIt", e.worthIt ?: JSONObject.NULL)
                    // Enums are stored by name. A name that no longer matches a constant is read
                    // back as MANUAL.
                    put("source", e.source.name)
                }
            }))
            put("rules", JSONArray(s.rules.map { r ->
                JSONObject().apply {
                    put("merchantKey", r.merchantKey)
                    put("categoryName", r.categoryName)
                }
            }))
            put("waiting", JSONArray(s.waiting.map { w ->
                JSONObject().apply {
                    put("id", w.id)
                    put("title", w.title)
                    put("amount", w.amount.toPlainString())
                    put("currencyCode", w.currencyCode)
                    put("createdAt", w.createdAt)
                    put("releaseAt", w.releaseAt)
                    put("status", w.status.name)
                }
            }))
        }
        // The indent of 2 only affects readability; JSONObject(text) accepts the indented or
        // compact form alike.
        return root.toString(2)
    }

    /**
     * Lê um backup. Qualquer coisa que não seja JSON do Pim vira exceção com
     * mensagem legível.
     */
    fun fromJson(text: String): Snapshot {
        // Any parse failure, including empty text, becomes the same IllegalArgumentException as a
        // wrong app marker, so callers only need to handle one exception type for a file that is
        // not a backup.
        val root = runCatching { JSONObject(text) }
            .getOrElse { throw IllegalArgumentException("O arquivo não é um backup do Pim.") }
        // optString returns an empty string when "app" is absent, so a JSON object without the
        // marker is rejected here.
        if (root.optString("app") != "Pim") {
            throw IllegalArgumentException("O arquivo não é um backup do Pim.")
        }
        // optInt gives 0 when "version" is absent or not a number, so such a file fails the range
        // check below and gets the newer-version message.
        val version = root.optInt("version")
        if (version !in 1..VERSION) {
            throw IllegalArgumentException("Backup de uma versão mais nova do Pim. Atualize o app.")
        }

        // Required fields use get*, which throw JSONException rather than IllegalArgumentException
        // when a key is absent. Optional fields use opt*, which default to 0, false or an empty
        // string. An unparsable monthlyBudget becomes null through toBigDecimalOrNull, while an
        // unparsable amount or balance throws NumberFormatException.
        return Snapshot(
            profile = root.optJSONObject("profile")?.let { p ->
                Profile(
                    name = p.getString("name"),
                    currencyCode = p.getString("currencyCode"),
                    monthlySalary = BigDecimal(p.getString("monthlySalary")),
                    hoursPerWeek = p.getDouble("hoursPerWeek"),
                    fixedExpenses = BigDecimal(p.getString("fixedExpenses")),
                    savingsShare = p.getDouble("savingsShare"),
                    status = p.optString("status"),
                    createdAt = p.getLong("createdAt"),
                )
            },
            goal = root.optJSONObject("goal")?.let { goalFrom(it) },
            categories = root.optJSONArray("categories").objects().map { c ->
                Category(
                    name = c.getString("name"),
                    icon = c.getString("icon"),
                    colorHex = c.getString("colorHex"),
                    order = c.optInt("order"),
                    isCustom = c.optBoolean("isCustom"),
                    monthlyBudget = c.takeUnless { it.isNull("monthlyBudget") }
                        ?.optString("monthlyBudget")?.toBigDecimalOrNull(),
                )
            },
            expenses = root.optJSONArray("expenses").objects().map { e ->
                Expense(
                    id = e.getLong("id"),
                    amount = BigDecimal(e.getString("amount")),
                    currencyCode = e.getString("currencyCode"),
                    merchant = e.getString("merchant"),
                    categoryName = e.getString("categoryName"),
                    walletId = e.takeUnless { it.isNull("walletId") }?.getLong("walletId"),
                    paymentMethod = e.optString("paymentMethod"),
                    note = e.optString("note"),
                    date = e.getLong("date"),
                    worthIt = e.takeUnless { it.isNull("worthIt") }?.getInt("worthIt"),
                    source = runCatching { ExpenseSource.valueOf(e.optString("source")) }
                        .getOrDefault(ExpenseSource.MANUAL),
                )
            },
            wallets = root.optJSONArray("wallets").objects().map { w ->
                Wallet(
                    id = w.getLong("id"),
                    currencyCode = w.getString("currencyCode"),
                    balance = BigDecimal(w.getString("balance")),
                    isEmergency = w.optBoolean("isEmergency"),
                    order = w.optInt("order"),
                    name = w.optString("name"),
                    isMain = w.optBoolean("isMain"),
                )
            },
            rules = root.optJSONArray("rules").objects().map { r ->
                MerchantRule(
                    merchantKey = r.getString("merchantKey"),
                    categoryName = r.getString("categoryName"),
                )
            },
            waiting = root.optJSONArray("waiting").objects().map { w ->
                WaitingItem(
                    id = w.getLong("id"),
                    title = w.getString("title"),
                    amount = BigDecimal(w.getString("amount")),
                    currencyCode = w.getString("currencyCode"),
                    createdAt = w.getLong("createdAt"),
                    releaseAt = w.getLong("releaseAt"),
                    status = runCatching { WaitingStatus.valueOf(w.getString("status")) }
                        .getOrDefault(WaitingStatus.WAITING),
                )
            },
            extraGoals = root.optJSONArray("extraGoals").objects().map { g -> goalFrom(g) },
        )
    }

    /**
     * Shared by the main goal and every entry in extraGoals, so both are stored with identical
     * keys.
     */
    private fun goalJson(g: Goal) = JSONObject().apply {
        put("id", g.id)
        put("kind", g.kind.name)
        put("title", g.title)
        put("targetAmount", g.targetAmount.toPlainString())
        put("savedAmount", g.savedAmount.toPlainString())
        put("months", g.months)
        put("createdAt", g.createdAt)
    }

    /**
     * A goal without "id" gets id 1, and an absent or unknown "kind" becomes OTHER. The other
     * fields are required and throw when absent.
     */
    private fun goalFrom(g: JSONObject) = Goal(
        id = g.optLong("id", 1L),
        kind = runCatching { GoalKind.valueOf(g.getString("kind")) }.getOrDefault(GoalKind.OTHER),
        title = g.getString("title"),
        targetAmount = BigDecimal(g.getString("targetAmount")),
        savedAmount = BigDecimal(g.getString("savedAmount")),
        months = g.getInt("months"),
        createdAt = g.getLong("createdAt"),
    )

    /**
     * Lets fromJson read a backup that lacks a list key. For example, a missing "rules" gives an
     * empty rule list instead of an error.
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        // getJSONObject throws if an array element is not an object, so a malformed list fails the
        // whole read rather than skipping that element.
        return (0 until length()).map { getJSONObject(it) }
    }

    /** CSV pra planilha: data, loja, categoria, valor, moeda, carteira, pagamento, origem, valeu. */
    fun csv(expenses: List<Expense>, wallets: List<Wallet>, zone: ZoneId = ZoneId.systemDefault()): String {
        // If two wallets share an id, associate keeps the last one. An expense whose walletId is
        // null or matches no wallet gets an empty cell.
        val walletName = wallets.associate { it.id to it.displayName }
        // Rows are sorted by epoch milliseconds, and sortedBy keeps the input order for equal
        // dates. The amount uses a comma as the decimal mark: 12.50 becomes "12,50". This cannot
        // clash with the ";" separator. worthIt 2, 1 and 0 map to labels, and null or any other
        // number gives an empty cell.
        val rows = expenses.sortedBy { it.date }.map { e ->
            listOf(
                Instant.ofEpochMilli(e.date).atZone(zone).format(csvDate),
                e.merchant,
                e.categoryName,
                e.amount.toPlainString().replace('.', ','),
                e.currencyCode,
                e.walletId?.let { walletName[it].orEmpty() }.orEmpty(),
                e.paymentMethod,
                if (e.source == ExpenseSource.AUTOMATIC) "automático" else "manual",
                when (e.worthIt) { 2 -> "valeu"; 1 -> "mais ou menos"; 0 -> "não valeu"; else -> "" },
            ).joinToString(";") { cell(it) }
        }
        // The header cells contain no separators or quotes, so they skip cell().
        val header = listOf("data", "loja", "categoria", "valor", "moeda", "carteira", "pagamento", "origem", "valeu")
            .joinToString(";")
        // Rows are joined with "\n" and no trailing newline. An empty expense list produces only
        // the header line.
        return (listOf(header) + rows).joinToString("\n")
    }

    /**
     * Minutes precision only, so seconds are dropped. The time shown depends on the zone passed to
     * csv, which defaults to the device zone.
     */
    private val csvDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Escapa campo de CSV: entre aspas se tiver ;, aspas ou quebra, aspas dobradas. */
    private fun cell(value: String): String {
        // A cell such as ab"c becomes "ab""c", and a;b becomes "a;b". Values without these
        // characters pass through unchanged.
        if (value.any { it == ';' || it == '"' || it == '\n' }) {
            return "\"" + value.replace("\"", "\"\"") + "\""
        }
        return value
    }
}
