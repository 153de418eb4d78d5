package app.pim.core

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Dinheiro: formatação, leitura a partir de texto livre e conversão entre moedas.
 *
 * O utilizador escreve "1.500" ou "1500,00": tem de sair sempre o mesmo número.
 */
object Money {

    /** O que se mostra no lugar de um valor escondido. O tamanho é fixo, não depende do valor. */
    const val MASK = "••••"

    /** Taxas de reserva, por 1 EUR. */
    val fallbackRates = mapOf("EUR" to 1.0, "CHF" to 0.94, "BRL" to 6.20, "USD" to 1.08, "GBP" to 0.85)

    /** Cotações por 1 EUR usadas por omissão em [convert]. Começa nas de reserva e pode ser substituída. */
    @Volatile
    var ratesFromEur: Map<String, Double> = fallbackRates

    /**
     * Formata no padrão pt-BR; um código de moeda desconhecido cai para EUR. Os espaços
     * passam a não-partíveis (U+00A0) para o valor não se partir entre linhas.
     */
    fun format(value: BigDecimal, code: String, fractionDigits: Int = 2): String {
        val nf = NumberFormat.getCurrencyInstance(locale)
        // An unknown code makes getInstance throw, and runCatching turns that into EUR.
        nf.currency = runCatching { Currency.getInstance(code) }.getOrDefault(Currency.getInstance("EUR"))
        nf.minimumFractionDigits = fractionDigits
        nf.maximumFractionDigits = fractionDigits
        // Only ordinary spaces are replaced; any other character the formatter emits stays as it
        // is.
        return nf.format(value).replace(' ', '\u00a0')
    }

    /** Arredondado à unidade. */
    fun whole(value: BigDecimal, code: String): String = format(value, code, fractionDigits = 0)

    /** Mostra [MASK] em vez do texto quando [hidden]. */
    fun discreet(text: String, hidden: Boolean): String = if (hidden) MASK else text

    /**
     * Nunca lança: um campo mal preenchido dá zero.
     *
     * O separador de milhar é detetado pela forma: de "2.209" espera-se 2209.
     */
    fun parse(text: String): BigDecimal {
        // Every space is removed, so "1 500" reads as 1500.
        var t = text.trim().replace(" ", "")
        // With a comma present, every dot counts as a thousands separator and the comma as the
        // decimal point: "1.500,38" becomes 1500.38.
        if (',' in t) {
            // "1.500,38" — o ponto é milhar
            t = t.replace(".", "").replace(",", ".")
        } else if (thousandsOnly.matches(t)) {
            // "2.209", "1.234.567" — só grupos de milhar, sem cêntimos
            t = t.replace(".", "")
        }
        // "1500.00" já chega direto
        return t.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    /** Um a três algarismos seguidos de grupos de três separados por ponto. */
    private val thousandsOnly = """^\d{1,3}(\.\d{3})+$""".toRegex()

    /** Converte entre moedas passando pelo euro. */
    fun convert(amount: BigDecimal, from: String, to: String, rates: Map<String, Double> = ratesFromEur): BigDecimal {
        if (from == to) return amount
        // Sem cotação válida para alguma das moedas, o valor passa sem conversão.
        val fromRate = rates[from]?.takeIf { it > 0 } ?: return amount
        // The source rate must be positive, while the target rate is only required to exist.
        val toRate = rates[to] ?: return amount
        // Worked example: 100 CHF at 0.94 is about 106.38 EUR, which at 1.08 is about 114.89 USD.
        val eur = amount.div(fromRate.toBigDecimal())
        return eur.multiply(toRate.toBigDecimal())
    }

    /**
     * A mensagem de um gasto registado: o lojista como título e, no corpo, o montante e,
     * havendo taxa horária, as horas de trabalho equivalentes. Com [amountForHours] as
     * horas contam-se a partir desse valor e a equivalência é aproximada.
     */
    fun expenseMessage(
        merchant: String,
        amount: BigDecimal,
        code: String,
        hourlyRate: BigDecimal,
        amountForHours: BigDecimal? = null,
    ): Message {
        val paid = merchant.trim().ifEmpty { "Gasto registrado" }
        val shown = format(amount, code)
        // Sem taxa horária, só o montante.
        if (hourlyRate.signum() <= 0) return Message(title = paid, body = shown)
        val hours = PlanMath.hours(amountForHours ?: amount, hourlyRate)
        // "≈" marks that the hours were counted from a value other than the amount shown.
        val equivalence = if (amountForHours == null) "=" else "≈"
        return Message(
            title = paid,
            body = "$shown $equivalence ${PlanMath.format(hours)} do seu trabalho"
        )
    }

    /**
     * The pt-BR locale gives the comma as the decimal separator and the dot for thousands.
     */
    private val locale = Locale.forLanguageTag("pt-BR")

    /** Título e corpo da mensagem de um gasto. */
    data class Message(val title: String, val body: String)
}
