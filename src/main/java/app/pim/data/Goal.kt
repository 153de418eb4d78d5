package app.pim.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/** Meta de economia (planejador futuro). Só a "atual" é ativa; as demais ficam em histórico. */
@Entity
data class Goal(
    @PrimaryKey val id: Long = 1L,
    val kind: GoalKind = GoalKind.TRIP,
    val title: String = "",
    val targetAmount: BigDecimal = BigDecimal.ZERO,   // valor alvo
    val savedAmount: BigDecimal = BigDecimal.ZERO,    // quanto já tem guardado
    val months: Int = 12,                              // em quantos meses quer juntar
    val createdAt: Long = System.currentTimeMillis(),
)
