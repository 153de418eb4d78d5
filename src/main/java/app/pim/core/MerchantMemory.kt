package app.pim.core

import app.pim.data.Category
import app.pim.data.MerchantRule
import java.text.Normalizer
import java.util.Locale

/**
 * Memória de lojistas: uma regra liga o nome de um lojista já normalizado à
 * categoria que o utilizador escolheu para ele.
 */
object MerchantMemory {

    /**
     * NFD splits an accented letter into its base letter plus combining marks (category Mn), so
     * removing the marks leaves "u" from "ü".
     */
    private val diacritics = Regex("\\p{Mn}+")
    private val spaces = Regex("\\s+")

    /**
     * Tira acentos, maiúsculas e espaços a mais. "Müller " e "muller" tornam-se "muller":
     * a mesma loja não pode ser duas lojas diferentes só porque a digitação varia.
     */
    fun key(merchant: String): String {
        // Marks are removed before lowercasing, so the result no longer depends on how the accent
        // was encoded in the input.
        val stripped = Normalizer
            .normalize(merchant, Normalizer.Form.NFD)
            .replace(diacritics, "")
        // Splitting on runs of whitespace and dropping empty pieces turns tabs and repeated spaces
        // into single spaces, so "  Loja   X " becomes "loja x".
        val words = stripped
            .lowercase(Locale.ROOT)
            .trim()
            .split(spaces)
            .filter(String::isNotEmpty)
        return words.joinToString(" ")
    }

    /** A categoria guardada para este lojista, ou `null` se não houver nenhuma. */
    fun learnedCategory(merchant: String, rules: List<MerchantRule>): String? {
        val k = key(merchant)
        // A name that is blank or made only of marks gives an empty key, which never matches a
        // rule.
        if (k.isEmpty()) return null
        // With duplicate keys, the first rule in list order wins.
        return rules.find { it.merchantKey == k }?.categoryName
    }

    /**
     * Aceita a escolha do utilizador só se essa categoria existir, sem diferenciar
     * maiúsculas. Se a escolha não servir, vale a da memória; se essa também não, é Outros.
     */
    fun resolveCategory(
        chosen: String,
        merchant: String,
        rules: List<MerchantRule>,
        categories: List<String>,
    ): String {
        fun exists(candidate: String?): String? {
            // Null, empty and blank candidates all fall through to the next option.
            val c = candidate?.trim()?.takeIf(String::isNotEmpty) ?: return null
            // This returns the category's own spelling, not the user's: "mercado" becomes
            // "Mercado" if that is how it is stored.
            return categories.firstOrNull { it.equals(c, ignoreCase = true) }
        }
        return exists(chosen) ?: exists(learnedCategory(merchant, rules)) ?: Category.FALLBACK
    }

    /**
     * A regra a guardar depois de o utilizador escolher uma categoria, ou `null` quando
     * não há nada a aprender: nome vazio, categoria em branco ou "Outros" (não diz nada
     * sobre como se gasta ali).
     */
    fun ruleToLearn(merchant: String, chosen: String): MerchantRule? {
        val k = key(merchant)
        // This test is case-sensitive, so "outros" still produces a rule.
        if (k.isEmpty() || chosen.isBlank() || chosen == Category.FALLBACK) return null
        return MerchantRule(merchantKey = k, categoryName = chosen)
    }
}
