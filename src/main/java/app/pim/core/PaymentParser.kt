package app.pim.core

import java.math.BigDecimal
import java.util.Locale

/**
 * Extrai pagamentos (valor + moeda + estabelecimento) de uma notificação de compra.
 *
 * Deliberadamente **conservador**: é preferível deixar um pagamento de fora a
 * lançar um errado. Toda a lógica é pura Kotlin (sem Android).
 *
 * Reconhece o símbolo ANTES (US$3,84) ou DEPOIS do valor (4.50 CHF, 5,90 €), e
 * separadores de milhar (1'808.20, US$1,234.56).
 *
 * Códigos de moeda: CHF, USD, EUR, BRL, GBP.
 */
object PaymentParser {

  data class Payment(
    val amount: BigDecimal,
    /** Código ISO 4217 detectado: "CHF", "USD" (default), "EUR", "BRL", "GBP". */
    val currencyCode: String,
    val merchant: String,
  )

  // Padrão de dinheiro sem âncora (valor e símbolos de moeda aceitos).
  private const val NUMBER = """\d{1,3}(?:[.,'’ ]\d{3})+(?:[.,]\d{1,2})?|\d+(?:[.,]\d{1,2})?"""
  private const val SYMBOL = """R\$|US\$|€|\$|£|CHF|Fr\.|EUR|BRL|USD|GBP"""

  /**
   * Heurística fixa: APENAS estas apps podem virar pagamento via regex.
   * Match por substring, sem diferenciar maiúsculas.
   */
  val knownApps: List<String> = listOf(
    "walletnfcrel",
    "spay", // Samsung Pay
    "samsung.android.wallet", // Samsung Wallet
    "revolut", "nu.production", "number26", "transferwise", "twint", "ubs", "postfinance",
    "raiffeisen", "yuh", "neon", "bancointer", "itau", "bradesco", "santander", "c6bank",
    "paypal", "zkb", "picpay", "mercadopago", "caixa", "bb.android",
    "wise", "bunq", "monzo", "curve",
  )

  fun isKnownApp(packageName: String): Boolean =
    knownApps.any { packageName.contains(it, ignoreCase = true) }

  // Palavras-chave que indicam ENTRADA de dinheiro (não é uma compra).
  private val incoming = Regex(
    "recebe|received|recebid|reembols|refund|estorn|devolu|credited|creditad|depósito|deposit|" +
      "gutschrift|eingang|salário|salary|cashback|rendimento|fatura|invoice|limite|" +
      "saldo dispon|available balance|recusad|declined|negad|transferência recebida|" +
      "pix recebido|top.?up|carregamento",
    RegexOption.IGNORE_CASE,
  )

  // Âncoras: moeda, espaço OPCIONAL, valor — e o inverso.
  // O `(?<![A-Za-z])` / `(?![A-Za-z])` impede âncora DENTRO de uma palavra.
  private val before = Regex("""(?<![A-Za-z])($SYMBOL)\s?($NUMBER)""")
  private val after = Regex("""($NUMBER)\s?($SYMBOL)(?![A-Za-z])""")

  /** Encontra valor + moeda e a posição logo após o valor encontrado. */
  private fun findAmount(text: String): Triple<BigDecimal, String, Int>? {
    // Each regex keeps only its first match, so at most two candidates exist; the one starting
    // earliest in the text wins, whichever side carries the symbol.
    val candidates = buildList {
      before.find(text)?.let { add(Triple(it.groupValues[2], it.groupValues[1], it)) }
      after.find(text)?.let { add(Triple(it.groupValues[1], it.groupValues[2], it)) }
    }
    // Primeiro valor na string vence.
    val best = candidates.minByOrNull { it.third.range.first } ?: return null
    val value = number(best.first) ?: return null
    // The third value is the index just past the whole match, including a trailing symbol, so the
    // merchant search starts after "4.50 CHF".
    return Triple(value, currencyCode(best.second), best.third.range.last + 1)
  }

  /** "1'808.20" / "4,50" / "1.234,56" → BigDecimal. */
  fun number(raw: String): BigDecimal? {
    val s = raw.replace(" ", "").replace("'", "").replace("’", "")
    val sep = s.lastIndexOfAny(charArrayOf('.', ','))
    // A separator followed by one or two digits is the decimal point; every other separator is a
    // thousands mark. "1.234,56" gives 1234.56, while "1,234" (three digits after) gives 1234.
    val normalized = if (sep >= 0 && s.length - sep - 1 in 1..2) {
      s.substring(0, sep).replace(".", "").replace(",", "") + "." + s.substring(sep + 1)
    } else {
      s.replace(".", "").replace(",", "")
    }
    return normalized.toBigDecimalOrNull()
  }

  fun currencyCode(symbol: String): String = when (symbol.uppercase(Locale.ROOT)) {
    "CHF", "FR." -> "CHF"
    "USD", "US$", "\$" -> "USD"
    "EUR", "€" -> "EUR"
    "BRL", "R\$" -> "BRL"
    "GBP", "£" -> "GBP"
    else -> "USD"
  }

  fun parse(title: String, text: String): Payment? {
    // Title and body are checked together; an incoming keyword in either one discards the whole
    // notification, even when an amount is present.
    if (incoming.containsMatchIn("$title $text")) return null

    // Valor: o corpo ganha; só recorre ao título quando o corpo não traz valor nenhum.
    val found = findAmount(text)
      ?: findAmount(title)?.copy(third = -1)
      ?: return null
    val (amount, currency, anchorEnd) = found
    // A zero amount such as "CHF 0.00" is rejected here, not treated as a purchase.
    if (amount.signum() <= 0) return null

    // Merchant: primeiro procurado no corpo; sem resultado, vem do título.
    val merchant = merchantFrom(text, anchorEnd).ifEmpty { cleanTitle(title) }
    return Payment(amount, currency, merchant)
  }

  // Ponto fixo: depois dele, a frase tipo "compra de CHF 4.50 em <merchant>"
  // (pt/en/de/fr).
  private val merchantMarkers = Regex(
    """\s(?:at|em|no|na|bei|chez|à|a|in|to|para|pour|an|@)\s+""",
    RegexOption.IGNORE_CASE,
  )

  // Marcadores de FIM do merchant: corta em cartão/meio de pagamento, em preposição
  // que abre outra oração ("com o …", "with your …"), em pontuação estrutural
  // como . ! , ; : e em hora.
  private val merchantEnd = Regex(
    """\s(?:com|with|mit|avec|on|no cartão|para o cartão|via|using|usando|card|cartão|final|ending|•|\*{2,})\b.*$|[.!,;:].*$|\s\d{1,2}[:h]\d{2}.*$""",
    RegexOption.IGNORE_CASE,
  )

  private val purchaseWords = Regex(
    """^(?:compra|pagamento|payment|paid|pagou|you paid|zahlung|achat|purchase|transação|transaction|card payment)\b.*""",
    RegexOption.IGNORE_CASE,
  )

  private fun merchantFrom(text: String, amountEnd: Int): String {
    if (amountEnd < 0) return ""
    // 1) marcador DEPOIS do valor (o normal; não devora o próprio marcador).
    val tail = text.substring(amountEnd.coerceAtMost(text.length))
    merchantMarkers.find(tail)?.let {
      val cut = merchantEnd.replace(tail.substring(it.range.last + 1), "").trim()
      if (cut.isNotEmpty()) return cut.tidy()
    }
    // 2) fallback: marcador ANTES do valor, tirando os valores do trecho,
    //    aceito só se o trecho é curto.
    merchantMarkers.find(text)?.let {
      // Only a marker that starts before the amount is accepted in this step; the amount is then
      // removed from the segment by stripping both money patterns.
      if (it.range.first < amountEnd) {
        val seg = text.substring(it.range.last + 1)
        val cut = merchantEnd.replace(after.replace(before.replace(seg, ""), ""), "").trim()
        // The 40-character limit rejects long sentence fragments, in keeping with the conservative
        // policy.
        if (cut.isNotEmpty() && cut.length <= 40) return cut.tidy()
      }
    }
    return ""
  }

  /** Merchant vindo do título; vazio se o título é genérico ou traz um valor. */
  private fun cleanTitle(title: String): String {
    val clean = title.trim()
    if (clean.isEmpty() || purchaseWords.matches(clean)) return ""
    // A title that still contains an amount is not a merchant name.
    if (before.containsMatchIn(clean) || after.containsMatchIn(clean)) return "" // ainda com número
    return clean.tidy()
  }

  /**
   * The output is capped at 40 characters and trimmed again, so a cut inside a phrase leaves no
   * trailing space.
   */
  private fun String.tidy(): String =
    trim().trim('"', '\'', '*', '-', '–').take(40).trim()
}
