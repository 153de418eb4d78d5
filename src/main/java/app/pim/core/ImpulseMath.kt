package app.pim.core

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

object ImpulseMath {

    /** Índice de impulso: proporção de respostas 0 sobre o total respondido. */
    fun impulseIndex(worthItAnswers: List<Int>): Double? {
        // An empty list gives null rather than 0, so "no answers yet" stays distinct from "never
        // impulsive".
        if (worthItAnswers.isEmpty()) return null
        return worthItAnswers.count { it == 0 }.toDouble() / worthItAnswers.size
    }

    /**
     * Floored at zero: a saving goal above the leftover yields 0, never a negative weekly budget.
     */
    fun weeklyBudget(leftover: BigDecimal, savingPerMonth: BigDecimal): BigDecimal =
        (leftover - savingPerMonth).div(PlanMath.weeksPerMonthDecimal).max(BigDecimal.ZERO)

    // Quanto livre por dia até o fim do mês, descontando o guardado e o que já foi gasto. Mesmo
    // piso de weeklyBudget (max com zero): quando saving+gasto superam o que resta no mês, cai pra 0.
    fun freeToSpendToday(
        leftover: BigDecimal,
        savingPerMonth: BigDecimal,
        spentThisMonth: BigDecimal,
        daysLeftInMonth: Int,
    ): BigDecimal = ((leftover - savingPerMonth - spentThisMonth) / BigDecimal(daysLeftInMonth.coerceAtLeast(1)))
        .max(BigDecimal.ZERO)

    /**
     * Counts today: on the last day of the month this gives 1, on day 1 of a 31-day month it gives
     * 31.
     */
    fun daysLeftInMonth(today: LocalDate = LocalDate.now()): Int =
        today.lengthOfMonth() - today.dayOfMonth + 1

    /**
     * Primeiro dia da semana conforme o locale. Injetável pra teste cobrir a virada de semana
     * dos dois lados.
     */
    fun firstDayOfWeek(locale: Locale = Locale.getDefault()): DayOfWeek =
        WeekFields.of(locale).firstDayOfWeek

    /**
     * previousOrSame keeps the day itself when it already is the first day, so a week start maps
     * to itself.
     */
    fun startOfWeek(day: LocalDate, firstDay: DayOfWeek = firstDayOfWeek()): LocalDate =
        day.with(TemporalAdjusters.previousOrSame(firstDay))

    /** Dias (contando hoje) até o fim da semana, no mínimo 1. */
    fun daysLeftInWeek(today: LocalDate = LocalDate.now(), firstDay: DayOfWeek = firstDayOfWeek()): Int {
        // Today counts: with weeks starting Monday, a Sunday gives 1 and a Monday gives 7.
        val nextWeek = startOfWeek(today, firstDay).plusDays(7L)
        return ChronoUnit.DAYS.between(today, nextWeek).toInt().coerceAtLeast(1)
    }

    /** Semanas seguidas (da mais recente pra trás) que ficaram dentro do orçamento. */
    fun streak(weeklySpend: List<BigDecimal>, budget: BigDecimal): Int =
        weeklySpend.takeWhile { it <= budget }.size

    /**
     * Soma o gasto por semana (instante em epoch millis, valor) pras [weeks] semanas mais
     * recentes, mais recente primeiro (índice 0 = semana atual). Linhas fora da janela são ignoradas.
     */
    fun weeklySpend(
        amounts: List<Pair<Long, BigDecimal>>,
        weeks: Int,
        now: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
        firstDay: DayOfWeek = firstDayOfWeek(),
    ): List<BigDecimal> {
        if (weeks <= 0) return emptyList()
        // Every row is measured against this week's start, not against now, so "weeks ago" always
        // means whole calendar weeks.
        val thisWeekStart = startOfWeek(now, firstDay)
        val totals = MutableList(weeks) { BigDecimal.ZERO }
        amounts.forEach { (epochMillis, amount) ->
            val date = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
            // Both ends are week starts, so the count is exact; a future date gives a negative
            // value and is dropped by the range check below.
            val weeksAgo = ChronoUnit.WEEKS.between(startOfWeek(date, firstDay), thisWeekStart).toInt()
            if (weeksAgo in 0 until weeks) totals[weeksAgo] = totals[weeksAgo] + amount
        }
        // Returns a copy, so callers never hold the mutable accumulator.
        return totals.toList()
    }

    /** Frase do Pim conforme as horas de trabalho que a compra custa. */
    fun pimReaction(workHours: Double, title: String): String {
        val what = title.ifBlank { "Isso" }
        val hours = PlanMath.format(workHours)
        return when {
            workHours < 1.0 -> "$what? Menos de uma hora de trabalho. Se fizer sentido, vai."
            workHours < 4.0 -> "$what custa $hours do seu trabalho. Dá pra pensar um pouquinho."
            workHours < 20.0 -> "$what são $hours de trabalho. Quase um dia inteiro. Vale esperar."
            else -> "$what?! São $hours de trabalho. Deixa na espera e a gente conversa depois."
        }
    }

    /** Sugestão de espera antes de comprar, em horas. */
    fun waitHours(workHours: Double): Int = when {
        // Below 2 hours no wait is suggested; the thresholds differ from pimReaction's, so a
        // 1.5-hour buy still gets a "think a bit" line with no wait.
        workHours < 2.0 -> 0
        workHours < 8.0 -> 24
        workHours < 20.0 -> 48
        else -> 72
    }
}
