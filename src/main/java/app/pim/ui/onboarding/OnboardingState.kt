package app.pim.ui.onboarding

import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.Goal
import app.pim.data.GoalKind
import app.pim.data.Profile
import app.pim.data.Wallet

import java.math.BigDecimal

/**
 * Pure state + validation for the onboarding flow. No Android types.
 */
data class OnboardingState(
    val step: Step = Step.PROFILE,
    val error: String? = null,
    // profile
    val name: String = "",
    val photoPath: String = "",
    val currencyCode: String = "EUR",
    // income
    val salaryText: String = "",
    val hoursPerWeek: Double = 40.0,
    val fixedText: String = "",
    val availableText: String = "", // optional: what's already in the account
    // goal
    val goalKind: GoalKind? = null,
    val targetText: String = "",
    val savedText: String = "",
    val months: Int = 12,
    val savingsShare: Double = 0.20,
) {
    enum class Step(val title: String) {
        PROFILE("Quem é você?"),
        INCOME("Seu dinheiro"),
        GOAL("Seu objetivo"),
        PLAN("Seu plano"),
    }

    /**
     * These are computed again from the text on every read and are not cached, so they always
     * match the current input.
     */
    val salary: BigDecimal get() = Money.parse(salaryText)
    val fixed: BigDecimal get() = Money.parse(fixedText)
    val target: BigDecimal get() = Money.parse(targetText)
    val saved: BigDecimal get() = Money.parse(savedText)
    val available: BigDecimal get() = Money.parse(availableText) // <= 0 → nothing set aside yet

    val isLastStep get() = step == Step.PLAN

    /** Plan computed from the values entered so far. */
    val plan: PlanMath.Plan
        get() = PlanMath.plan(salary, hoursPerWeek, fixed, savingsShare, target, saved, months)

    /** Returns the error message for the current step, or null when the step is valid. */
    fun validate(): String? = when (step) {
        Step.PROFILE -> if (name.isBlank()) "Diga como quer ser chamado" else null
        Step.INCOME -> when {
            salary.signum() <= 0 -> "Informe seu salário líquido"
            // The message says 1 to 100, but any positive value up to 100 passes, so 0.5 is
            // accepted.
            hoursPerWeek <= 0 || hoursPerWeek > 100 -> "Horas por semana entre 1 e 100"
            fixedText.isBlank() -> "Informe seus gastos fixos (pode ser 0)"
            // Compared only after fixedText is known to be non-blank, so an empty field gets the
            // "can be 0" message rather than this one.
            fixed >= salary -> "Os fixos precisam ser menores que o salário"
            else -> null
        }
        Step.GOAL -> when {
            goalKind == null -> "Escolha um objetivo"
            target.signum() <= 0 -> "Informe quanto precisa"
            // This rule also rejects a saved amount equal to the target, because there would be
            // nothing left to plan.
            saved >= target -> "Você já tem esse valor guardado"
            else -> null
        }
        Step.PLAN -> null
    }

    /** Validates the current step and either advances or sets [error]. */
    fun next(): OnboardingState {
        val err = validate()
        if (err != null) return copy(error = err)
        // Validation gates advancing. Past PLAN the index runs off the end, so the step stays PLAN
        // and next() on the last step only clears the error.
        val nextStep = Step.entries.getOrNull(step.ordinal + 1) ?: step
        return copy(step = nextStep, error = null)
    }

    fun back(): OnboardingState {
        // On PROFILE the previous index is -1, so the step stays put. Going back never validates
        // and always clears the error.
        val prev = Step.entries.getOrNull(step.ordinal - 1) ?: step
        return copy(step = prev, error = null)
    }

    fun makeProfile(now: Long = System.currentTimeMillis()): Profile = Profile(
        name = name.trim(),
        photoPath = photoPath,
        currencyCode = currencyCode,
        monthlySalary = salary,
        hoursPerWeek = hoursPerWeek,
        fixedExpenses = fixed,
        savingsShare = savingsShare,
        createdAt = now,
    )

    /**
     * A null goalKind falls back to OTHER for both kind and title, so this works even before GOAL
     * has validated.
     */
    fun makeGoal(now: Long = System.currentTimeMillis()): Goal = Goal(
        kind = goalKind ?: GoalKind.OTHER,
        title = (goalKind ?: GoalKind.OTHER).title,
        targetAmount = target,
        savedAmount = saved,
        months = months,
        createdAt = now,
    )

    /**
     * A baseline cash account seeded from what's already in the account. Null when the user has
     * nothing set aside, so onboarding doesn't leave a pointless €0 wallet behind.
     */
    fun makeWallet(): Wallet? =
        if (available.signum() > 0) Wallet(
            currencyCode = currencyCode,
            balance = available,
            order = 0,
            name = "Conta",
            isMain = true,
        ) else null

    companion object {
        /**
         * This is the list of codes offered for currencyCode, and the default EUR is its first
         * entry.
         */
        val currencies = listOf("EUR", "CHF", "BRL", "USD")
    }
}
