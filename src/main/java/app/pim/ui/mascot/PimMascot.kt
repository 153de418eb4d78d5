package app.pim.ui.mascot

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Acessório ilustrativo desenhado sobre o Pim. Veja [PimAccessory]. */
val LocalPimAccessory = staticCompositionLocalOf<PimAccessory?> { null }

/**
 * Draws the Pim mascot, redrawing every frame while it stays in composition; the accessory
 * defaults to LocalPimAccessory.
 */
@Composable
fun PimMascot(
    mood: PimMood,
    size: Dp = 160.dp,
    modifier: Modifier = Modifier,
    accessory: PimAccessory? = LocalPimAccessory.current,
) {
    // Tempo de animação contínuo, em segundos desde o primeiro frame.
    var elapsed by remember { mutableFloatStateOf(0f) }
    // Carimbo do instante da última MUDANÇA de humor.
    var changedAtMs by remember { mutableLongStateOf(0L) }
    // Carimbo do frame mais recente.
    var lastFrameMs by remember { mutableLongStateOf(0L) }

    // (Re)captura o carimbo ao trocar de humor.
    LaunchedEffect(mood) { changedAtMs = withFrameMillis { it } }

    // Atualiza o frame atual e o tempo decorrido a cada frame.
    LaunchedEffect(Unit) {
        // The first frame's time is the zero point, so elapsed starts at 0 on that frame.
        val startMs = withFrameMillis { it }
        while (true) {
            // Each pass suspends until the next frame, so the loop runs once per frame until the
            // effect is cancelled when this leaves composition.
            withFrameMillis { frameMs ->
                lastFrameMs = frameMs
                // For example, a frame 2500 ms after startMs gives elapsed = 2.5 seconds.
                elapsed = (frameMs - startMs) / 1000f
            }
        }
    }

    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Pim, o mascote" },
    ) {
        // Segundos desde a última troca de humor (nunca negativo).
        val transitionSec = (lastFrameMs - changedAtMs).coerceAtLeast(0L) / 1000.0
        // A renderer is built on every draw from the current state.
        PimRenderer(
            mood = mood,
            elapsedSec = elapsed,
            transitionSec = transitionSec,
            accessory = accessory,
        ).draw(this)
    }
}
