package app.pim.data

import app.pim.core.WalletLedger

/**
 * Deleting an expense returns its amount to the wallet it was paid from
 * (when that wallet still exists) before removing the row.
 */
suspend fun PimRepository.deleteExpenseWithRefund(expense: Expense) {
    val walletId = expense.walletId
    if (walletId != null) {
        // A missing wallet skips the refund but the expense is still deleted.
        db.wallets().get(walletId)?.let { wallet ->
            db.wallets().upsert(WalletLedger.refund(wallet, expense.amount))
        }
    }
    // Removal comes after the refund, so the wallet is credited before the row goes.
    db.expenses().delete(expense)
}
