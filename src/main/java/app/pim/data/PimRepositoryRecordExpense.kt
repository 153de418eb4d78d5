package app.pim.data

import app.pim.core.MerchantMemory
import app.pim.core.WalletLedger

/**
 * Records an expense:
 *
 * 1. Resolve the category through learned merchant rules.
 * 2. Pick the paying wallet, persist the expense and debit the wallet.
 * 3. If the user chose a category, learn the merchant rule and apply it to
 *    every stored expense from the same merchant.
 */
suspend fun PimRepository.recordExpenseWithLearning(input: ExpenseInput, profile: Profile): Expense {
    val merchant = input.merchant.trim()
    val categoryNames = db.categories().all().map { it.name }
    val rules = db.rules().all()
    val resolvedCategory = MerchantMemory.resolveCategory(input.categoryName, merchant, rules, categoryNames)

    // The currency falls back to the profile's; the payment method selects
    // which wallet of that currency pays.
    val currency = input.currencyCode.ifBlank { profile.currencyCode }.uppercase()
    // No matching wallet leaves the expense unlinked, with no debit.
    val wallet = WalletLedger.pick(currency, input.paymentMethod, db.wallets().all())

    val expense = Expense(
        amount = input.amount,
        currencyCode = currency,
        merchant = merchant.ifEmpty { "Gasto" },
        categoryName = resolvedCategory,
        walletId = wallet?.id,
        paymentMethod = input.paymentMethod.trim(),
        note = input.note.trim(),
        date = input.date,
        source = input.source,
    )
    val id = db.expenses().insert(expense)
    // The returned copy carries the generated id; the stored row is unchanged.
    val saved = expense.copy(id = id)

    if (wallet != null) db.wallets().upsert(WalletLedger.debit(wallet, input.amount))

    // A blank chosen category means no explicit pick, so an empty category is passed.
    val rule = MerchantMemory.ruleToLearn(
        merchant,
        if (input.categoryName.isBlank()) "" else resolvedCategory,
    )
    // No rule means no explicit pick or nothing to learn, so past expenses keep their categories.
    if (rule != null) {
        db.rules().upsert(rule)
        // Matching uses the normalized key, so merchants differing only in spelling details share
        // a rule.
        val affected = db.expenses().allOnce()
            .filter { MerchantMemory.key(it.merchant) == rule.merchantKey }
            .map { it.id }
        if (affected.isNotEmpty()) db.expenses().recategorize(affected, rule.categoryName)
    }
    return saved
}
