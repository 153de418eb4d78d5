package app.pim.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * Categoria de gasto. Os ícones usam a família `fluent_*`.
 */
@Entity(tableName = "category")
data class Category(
    @PrimaryKey val name: String,
    /** Nome do ícone da família `fluent_*`. */
    val icon: String,
    val colorHex: String,
    val order: Int = 0,
    val isCustom: Boolean = false,
    /**
     * Teto mensal planejado. `null` = sem teto.
     */
    val monthlyBudget: BigDecimal? = null
) {
    /**
     * The defaults reference FALLBACK by constant, so renaming it changes both the seeded category
     * and the default categoryName of Expense; rows stored under the old name would then no longer
     * match the fallback.
     */
    companion object {
        /**
         * Nome reservado da categoria "catch-all".
         */
        const val FALLBACK = "Outros"

        /**
         * Ícones que o usuário pode escolher ao criar/editar uma categoria.
         */
        val iconOptions = listOf(
            "fluent_cart", "fluent_fork", "fluent_bag", "fluent_tram",
            "fluent_car", "fluent_box", "fluent_repeat", "fluent_party",
            "fluent_health", "fluent_card", "fluent_chart", "fluent_house",
            "fluent_paw", "fluent_game", "fluent_shirt", "fluent_book",
            "fluent_gift", "fluent_airplane", "fluent_coffee", "fluent_heart",
            "fluent_other"
        )

        /** Cores de categoria (escala esmeralda + cinzas de suporte). */
        val colorOptions = listOf(
            "22C55E", "A3E635", "5EEAD4", "2DD4BF",
            "86EFAC", "BBF7D0", "15803D", "67E8F9",
            "94A3B8", "059669", "64748B"
        )

        /** Categorias padrão. */
        val defaults = listOf(
            Category("Mercado", "fluent_cart", "22C55E", 0),
            Category("Restaurantes", "fluent_fork", "A3E635", 1),
            Category("Delivery", "fluent_bag", "5EEAD4", 2),
            Category("Transporte", "fluent_tram", "2DD4BF", 3),
            Category("Compras online", "fluent_box", "86EFAC", 4),
            Category("Assinaturas", "fluent_repeat", "BBF7D0", 5),
            Category("Saídas", "fluent_party", "15803D", 6),
            Category("Saúde", "fluent_health", "67E8F9", 7),
            Category("Cartão de crédito", "fluent_card", "94A3B8", 8),
            Category("Investimentos", "fluent_chart", "059669", 9),
            Category(FALLBACK, "fluent_other", "64748B", 10)
        )
    }
}
