package app.pim.core

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Contas da vista mensal: os blocos semanais do mês, o orçamento de cada bloco, o
 * ranking de lojistas (pela mesma [MerchantMemory.key]) e a variação face ao período
 * anterior.
 *
 * Funções puras.
 */
object MonthMath {

    /**
     * Um bloco do mês, de [start] (inclusive) a [end] (exclusive). [days] são os dias de
     * calendário do bloco, no mínimo 1.
     */
    data class Week(val start: LocalDate, val end: LocalDate) {
        /** dias do bloco, para o orçamento semanal. */
        val days: Int get() = ChronoUnit.DAYS.between(start, end).toInt().coerceAtLeast(1)
    }

    /**
     * Os blocos do mês, cortados pelo início de semana de [firstDay].
     *
     * O primeiro bloco começa no dia 1 e o último acaba no primeiro dia do mês seguinte
     * (exclusive), por isso os blocos das pontas podem ser mais curtos.
     */
    fun weeks(month: YearMonth, firstDay: DayOfWeek = ImpulseMath.firstDayOfWeek()): List<Week> {
        val out = mutableListOf<Week>()
        // The exclusive end is the first day of the next month.
        val lastExcl = month.atEndOfMonth().plusDays(1)
        var from = month.atDay(1)
        while (from < lastExcl) {
            // The next block starts at the start of the following week. Each step moves forward by
            // at least one day, so the loop always ends.
            val nextStart = ImpulseMath.startOfWeek(from, firstDay).plusDays(7)
            // Example for March 2025 with weeks starting on Monday: 1–2, 3–9, …, 31.
            val end = minOf(nextStart, lastExcl)
            out += Week(from, end)
            from = end
        }
        return out.toList()
    }

    /** Rótulo do bloco com o mês abreviado, p. ex. "3–9 mar". */
    fun label(week: Week): String {
        val a = week.start.dayOfMonth
        // The end is exclusive, so the label shows the day before it.
        val b = week.end.minusDays(1).dayOfMonth
        val month = monthAbbreviation(week.start.monthValue)
        val range = if (a == b) "$a" else "$a–$b"
        return "$range $month"
    }

    fun monthAbbreviation(month: Int): String = monthAbbr(month)

    /** O orçamento semanal proporcional aos dias do bloco. */
    fun budget(week: Week, weeklyBudget: BigDecimal): BigDecimal =
        weeklyBudget.multiply(BigDecimal(week.days)).div(BigDecimal(7))

    /** Um lojista do mês: a chave, o primeiro nome visto, o total e o número de gastos. */
    data class Store(val key: String, val name: String, val amount: BigDecimal, val count: Int)

    /**
     * Os lojistas agrupados por [MerchantMemory.key], do maior total ao menor (em empate,
     * pelo nome), até [limit].
     */
    fun topStores(items: List<Pair<String, BigDecimal>>, limit: Int = 5): List<Store> =
        items.groupBy { MerchantMemory.key(it.first) }
            .map { (key, group) ->
                Store(
                    key,
                    group.first().first,
                    group.fold(BigDecimal.ZERO) { acc, row -> acc.add(row.second) },
                    group.size,
                )
            }
            .sortedWith(compareByDescending<Store> { it.amount }.thenBy { it.name })
            .take(limit)

    /** Variação relativa face ao valor anterior, ou `null` se o anterior não for positivo. */
    fun change(current: BigDecimal, previous: BigDecimal): Double? {
        if (previous.signum() <= 0) return null
        // Worked example: current 150 and previous 100 give 0.5, meaning +50%.
        return current.subtract(previous).div(previous).toDouble()
    }

    private fun monthAbbr(month: Int): String =
        listOf("jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez")[month - 1]
}
