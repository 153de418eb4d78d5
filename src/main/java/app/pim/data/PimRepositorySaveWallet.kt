package app.pim.data

/**
 * Keeps the "one main wallet per currency" invariant: saving a main wallet
 * demotes any other main wallet in the same currency. Saving a non-main
 * wallet needs no fix-up.
 */
suspend fun PimRepository.saveWalletWithMainCheck(wallet: Wallet): Long {
    // Only main wallets can break the invariant, so others skip the scan.
    if (wallet.isMain) {
        db.wallets().all()
            .filter { it.id != wallet.id && it.currencyCode == wallet.currencyCode && it.isMain }
            .forEach { db.wallets().upsert(it.copy(isMain = false)) }
    }
    // Demotion runs first, so at no point after this do two mains share a currency.
    return db.wallets().upsert(wallet)
}
