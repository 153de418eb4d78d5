package app.pim.ui.mascot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Desenho provisório do Pim: um círculo sólido na cor do humor e, com acessório, uma faixa sólida
 * na altura em que ele fica. elapsedSec e transitionSec ficam para a animação, que ainda não existe.
 */
class PimRenderer(
    val mood: PimMood,
    val elapsedSec: Float,
    val transitionSec: Double,
    val accessory: PimAccessory?,
) {
    fun draw(scope: DrawScope) = with(scope) {
        val color = when (mood) {
            PimMood.IDLE -> Color(0xFF22C55E)
            PimMood.WAVE -> Color(0xFF3B82F6)
            PimMood.THINK -> Color(0xFFA855F7)
            PimMood.HAPPY -> Color(0xFFFACC15)
            PimMood.SHOCK -> Color(0xFFEF4444)
            PimMood.SLEEP -> Color(0xFF64748B)
        }
        drawCircle(color, radius = size.minDimension * 0.4f)
        accessory?.let {
            // Óculos na altura dos olhos, boné e coroa no topo, cachecol embaixo (fração da altura).
            val top = when (it) {
                PimAccessory.GLASSES -> 0.35f
                PimAccessory.CAP, PimAccessory.CROWN -> 0.08f
                PimAccessory.SCARF -> 0.72f
            }
            drawRect(
                Color(0xFF1E293B),
                topLeft = Offset(size.width * 0.25f, size.height * top),
                size = Size(size.width * 0.5f, size.height * 0.12f),
            )
        }
    }
}
