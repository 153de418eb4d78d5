package app.pim.core

import java.time.YearMonth

/**
 * Regras de entitlement como funcoes puras.
 */
object ProGate {

    const val FREE_GOAL_LIMIT = 1
    const val FREE_WALLET_LIMIT = 2

    /**
     * Sem assinatura, so a moeda do salario.
     */
    fun canUseCurrency(code: String, salaryCurrency: String, isPro: Boolean): Boolean =
        isPro || code == salaryCurrency

    /**
     * Sem assinatura, so o mes atual e os seguintes.
     */
    fun canViewMonth(month: YearMonth, isPro: Boolean, now: YearMonth = YearMonth.now()): Boolean =
        isPro || month >= now

    /**
     * existing counts goals already saved, so without Pro a second one is refused (0 < 1 passes, 1
     * < 1 fails).
     */
    fun canAddGoal(existing: Int, isPro: Boolean): Boolean =
        isPro || existing < FREE_GOAL_LIMIT

    /**
     * Same rule for wallets: without Pro at most two, the third is refused.
     */
    fun canAddWallet(existing: Int, isPro: Boolean): Boolean =
        isPro || existing < FREE_WALLET_LIMIT
}
