package app.pim.data

import androidx.room.withTransaction
import app.pim.core.MerchantMemory
import app.pim.core.WalletLedger

/**
 * Edits an expense. Refunds the old spend to its wallet and debits the new
 * spend, picking a fresh wallet when the currency changed or no wallet was
 * set. If the category changed, merchant memory learns the new category.
 */
suspend fun PimRepository.replaceExpense(old: Expense, edited: Expense) {
    // One transaction, so a failure in any step leaves neither wallet nor expense changed.
    db.withTransaction {
        // The refund is written before the re-read below, so the same wallet is debited from its
        // refunded balance.
        val oldWallet = old.walletId?.let { db.wallets().get(it) }?.let { WalletLedger.refund(it, old.amount) }
        oldWallet?.let { db.wallets().upsert(it) }

        // Same currency and an existing wallet: re-read that wallet after the refund.
        val target = if (edited.currencyCode != old.currencyCode || old.walletId == null)
            WalletLedger.pick(edited.currencyCode, edited.paymentMethod, db.wallets().all())
        else db.wallets().get(old.walletId)
        val debited = target?.let { WalletLedger.debit(it, edited.amount) }
        debited?.let { db.wallets().upsert(it) }

        // The expense stores whichever wallet was debited; with no wallet found it is saved
        // unlinked.
        db.expenses().update(edited.copy(walletId = target?.id))

        // Rules are learned only when the category changed, not on every edit.
        if (edited.categoryName != old.categoryName) {
            MerchantMemory.ruleToLearn(edited.merchant, edited.categoryName)?.let { db.rules().upsert(it) }
        }
    }
}
