package app.pim.core

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.roundToInt

/**
 * Matemática do planejamento.
 */

/** Padrão de divisão compartilhado pelo app: 34 dígitos, arredondamento "metade par". */
internal val MONEY_MATH = MathContext.DECIMAL128

/**
 * Every BigDecimal division in this package goes through DECIMAL128, so non-terminating quotients
 * like 52/12 round instead of throwing ArithmeticException.
 */
internal operator fun BigDecimal.div(other: BigDecimal): BigDecimal = divide(other, MONEY_MATH)

object PlanMath {

    /** Semanas por mês: semana média de calendário. */
    const val WEEKS_PER_MONTH = 52.0 / 12.0

    val weeksPerMonthDecimal: BigDecimal = BigDecimal(52) / BigDecimal(12)

    /** O quanto vale uma hora em dinheiro, dada a quantidade de horas que o usuário disse que trabalha. */
    fun hourlyRate(monthlySalary: BigDecimal, hoursPerWeek: Double): BigDecimal {
        // A zero or negative week would divide by zero below; a zero rate then makes hours()
        // return 0.
        if (hoursPerWeek <= 0) return BigDecimal.ZERO
        // The Double goes through toString so 40.0 becomes exactly 40.0, not the binary expansion;
        // 40 h/week gives about 173.33 hours a month.
        val hoursPerMonth = BigDecimal(hoursPerWeek.toString()).multiply(weeksPerMonthDecimal, MONEY_MATH)
        return monthlySalary / hoursPerMonth
    }

    /** Converte um valor em horas trabalhadas. */
    fun hours(amount: BigDecimal, hourlyRate: BigDecimal): Double =
        if (hourlyRate.signum() <= 0) 0.0 else (amount / hourlyRate).toDouble()

    /** Escreve quatro horas e meia como 4h 30; menos de uma hora sai só em minutos. */
    fun format(hours: Double): String {
        // Rounding to whole minutes first means 1.999 h prints "2h 00", not "1h 60".
        val totalMinutes = (hours * 60).roundToInt()
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return when {
            h == 0 -> "$m min"
            else -> "%dh %02d".format(h, m)
        }
    }

    /**
     * Transforma um objetivo no plano classificado por viabilidade.
     *
     * "Realista" quer dizer que a parcela mensal cabe na fatia da sobra
     * reservada pra poupança; até metade da sobra é "apertado"; acima
     * disso, "difícil".
     */
    fun plan(
        monthlySalary: BigDecimal,
        hoursPerWeek: Double,
        fixedExpenses: BigDecimal,
        savingsShare: Double,
        target: BigDecimal,
        saved: BigDecimal,
        months: Int,
    ): Plan {
        val rate = hourlyRate(monthlySalary, hoursPerWeek)
        val leftover = (monthlySalary - fixedExpenses).max(BigDecimal.ZERO)
        val remaining = (target - saved).max(BigDecimal.ZERO)
        // Zero or negative months count as one, so the whole remainder falls due in a single
        // month.
        val perMonth = remaining / BigDecimal(months.coerceAtLeast(1))
        val perWeek = perMonth / weeksPerMonthDecimal
        // Capped at the remainder: 1000 over 3 months is 333.33/month, but perYear stays 1000, not
        // 4000.
        val perYear = (perMonth * BigDecimal(12)).min(remaining)
        val shareRatio = when {
            leftover.signum() > 0 -> (perMonth / leftover).toDouble()
            // With no leftover but something still to save, the ratio is infinite and always lands
            // in HARD.
            remaining.signum() > 0 -> Double.POSITIVE_INFINITY
            else -> 0.0
        }
        val feasibility = when {
            // The checks run in order, so a savingsShare above 0.5 makes every ratio up to that
            // share REALISTIC and TIGHT never applies.
            shareRatio <= savingsShare -> Feasibility.REALISTIC
            shareRatio <= 0.5 -> Feasibility.TIGHT
            else -> Feasibility.HARD
        }
        // Example: leftover 2000 × share 0.2 = 400; 1000 remaining gives ceil(2.5) = 3 suggested
        // months.
        val capacity = leftover * BigDecimal(savingsShare.toString())
        val suggested = if (capacity.signum() > 0 && remaining.signum() > 0) {
            (remaining / capacity).toDouble().let { kotlin.math.ceil(it).toInt() }
        } else null
        return Plan(
            hourlyRate = rate,
            monthlyLeftover = leftover,
            remaining = remaining,
            perMonth = perMonth,
            perWeek = perWeek,
            perYear = perYear,
            leftoverShare = shareRatio,
            hoursPerMonth = hours(perMonth, rate),
            feasibility = feasibility,
            suggestedMonths = suggested,
        )
    }

    enum class Feasibility {
        REALISTIC,
        TIGHT,
        HARD,
    }

    data class Plan(
        val hourlyRate: BigDecimal,
        val monthlyLeftover: BigDecimal,
        val remaining: BigDecimal,
        val perMonth: BigDecimal,
        val perWeek: BigDecimal,
        val perYear: BigDecimal,
        val leftoverShare: Double,
        val hoursPerMonth: Double,
        val feasibility: Feasibility,
        /** Em quantos meses o objetivo sai guardando a fatia da sobra; nulo se não há sobra ou nada falta. */
        val suggestedMonths: Int?,
    )
}
