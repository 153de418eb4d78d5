package app.pim.core

/**
 * Escolha e movimento de saldo das carteiras, separadas por moeda.
 *
 * Puro: só tipos deste modelo, zero Android.
 */
object WalletLedger {

    /** A carteira que um gasto numa moeda consome. Regra, por ordem:
     *  1. uma carteira NÃO-emergência na mesma moeda cujo nome
     *     (normalizado por MerchantMemory.key) aparece no meio de pagamento;
     *  2. a principal da moeda;
     *  3. a primeira da moeda, pela ordem.
     *  Nunca uma emergência. Null = nenhuma carteira elegível na moeda. */
    fun pick(
        currencyCode: String,
        paymentMethod: String,
        wallets: List<app.pim.data.Wallet>,
    ): app.pim.data.Wallet? {
        // Emergency wallets are dropped before any rule runs. Sorting here makes the name match
        // and the final fallback follow wallet order.
        val sameCurrency = wallets
            .filter { it.currencyCode == currencyCode && !it.isEmergency }
            .sortedBy { it.order }
        val methodKey = MerchantMemory.key(paymentMethod)
        // When the payment method normalizes to nothing, name matching is skipped and the main
        // wallet is used.
        if (methodKey.isNotEmpty()) {
            sameCurrency.firstOrNull { matches(methodKey, it) }?.let { return it }
        }
        // If no main wallet exists, the lowest-order one is used. The result is null only when no
        // wallet qualifies.
        return sameCurrency.firstOrNull { it.isMain } ?: sameCurrency.firstOrNull()
    }

    /** Desconta o valor do saldo da carteira. */
    fun debit(
        wallet: app.pim.data.Wallet,
        amount: java.math.BigDecimal,
    ): app.pim.data.Wallet = wallet.copy(balance = wallet.balance.subtract(amount))

    /** Estorno: o valor regressa ao saldo da mesma carteira. */
    fun refund(
        wallet: app.pim.data.Wallet,
        amount: java.math.BigDecimal,
    ): app.pim.data.Wallet = wallet.copy(balance = wallet.balance.add(amount))

    private fun matches(methodKey: String, wallet: app.pim.data.Wallet): Boolean {
        val name = MerchantMemory.key(wallet.name)
        // An empty name would be contained in every payment method, so such wallets never match by
        // name.
        return name.isNotEmpty() && methodKey.contains(name)
    }
}
