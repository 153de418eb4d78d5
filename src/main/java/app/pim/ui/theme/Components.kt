/*
 * Supplies the shared visual building blocks that the app's screens are composed from. Each piece
 * takes its colours from Pim.colors or PimPalette and its text styles from PimFonts, and rounds
 * its shape with CardRadius, ControlRadius or a circle. None of them keeps shared mutable state:
 * the only remembered values are the animated fractions of the two progress indicators, the
 * decoded avatar bitmap and the sheet state. Values and callbacks belong to the caller; the field,
 * for instance, shows whatever text it is given and reports edits back through onValueChange.
 */
package app.pim.ui.theme

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Corner radius for pimCard; ControlRadius below is used by the buttons and the text field.
 */
val CardRadius = 22.dp
val ControlRadius = 16.dp

/** Altura que o conteúdo rolável precisa reservar para a barra inferior flutuante. */
@Composable
fun bottomBarSpace(): Dp = 130.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Container glass padrão. */
@Composable
fun Modifier.pimCard(soft: Boolean = false, inset: Dp = 16.dp): Modifier {
    val colors = Pim.colors
    val shape = RoundedCornerShape(CardRadius)
    // Clipping comes first so the background stays inside the rounded corners, and the border uses
    // the same shape so the stroke follows them. Padding comes last, so the inset lies inside
    // both: content sits 16 dp in from the stroke by default.
    return clip(shape)
        .background(if (soft) colors.cardSoft else colors.card)
        .border(1.dp, colors.cardStroke, shape)
        .padding(inset)
}

/** Fundo da tela com os véus de luz característicos. */
@Composable
fun ScreenBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val colors = Pim.colors
    // Three backgrounds are stacked in order: the solid base, then a glow centred near the top,
    // then one lower at the side. Each gradient fades to transparent, so the layers beneath show
    // through. The offsets and radii are raw pixels rather than dp, so on a screen narrower than
    // 1100 px the side glow's centre lies past the right edge and only its fringe is visible.
    Box(
        modifier
            .fillMaxSize()
            .background(colors.background)
            .background(
                Brush.radialGradient(
                    listOf(colors.glowTop, Color.Transparent),
                    center = Offset(540f, 60f),
                    radius = 1150f,
                )
            )
            .background(
                Brush.radialGradient(
                    listOf(colors.glowSide, Color.Transparent),
                    center = Offset(1100f, 900f),
                    radius = 800f,
                )
            ),
        content = content,
    )
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(ControlRadius)
    // When disabled, the same accent is drawn at 40% alpha and clickable ignores taps. heightIn
    // sets only a minimum, so longer or larger text can make the button taller than 54 dp.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(if (enabled) PimPalette.accent else PimPalette.accent.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = PimPalette.onAccent, style = PimFonts.title(16))
    }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = Pim.colors
    val shape = RoundedCornerShape(ControlRadius)
    // Outlined counterpart of PrimaryButton: card background with a 1 dp line border, and always
    // clickable, since it has no enabled flag.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(colors.card)
            .border(1.dp, colors.line, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = colors.text, style = PimFonts.title(16))
    }
}

@Composable
fun PimField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    decimal: Boolean = false,
    suffix: String? = null,
) {
    val colors = Pim.colors
    val shape = RoundedCornerShape(ControlRadius)
    // The field is stateless: it shows the value passed in, so typed text appears only if
    // onValueChange writes it back to the caller's state. decimal changes only the keyboard type
    // and filters nothing, so the caller must validate pasted or typed text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = PimFonts.body(16).copy(color = colors.text),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text,
        ),
        singleLine = true,
        cursorBrush = SolidColor(colors.accentText),
        decorationBox = { innerTextField ->
            Row(
                Modifier
                    .clip(shape)
                    .background(colors.card)
                    .border(1.dp, colors.line, shape)
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the text area take all the row width the suffix leaves, which
                // keeps the suffix pinned to the right end.
                Box(Modifier.weight(1f)) {
                    // The placeholder shares the Box with the inner field and shows only while
                    // value is empty. innerTextField is drawn after it, so the cursor sits on top.
                    if (value.isEmpty()) {
                        Text(placeholder, color = colors.muted, style = PimFonts.body(16))
                    }
                    innerTextField()
                }
                // The suffix is a trailing label drawn in the decoration; it is never part of
                // value.
                if (suffix != null) {
                    Text(
                        suffix, color = colors.muted,
                        style = PimFonts.body(14, FontWeight.SemiBold),
                    )
                }
            }
        },
    )
}

@Composable
fun PimChip(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = Pim.colors
    // A selected chip gets the soft card background and a 2 dp accent border instead of a 1 dp
    // line. clickable comes before padding, so the whole pill, padding included, responds to taps.
    // Start padding drops from 14 dp to 6 dp when an icon is given, which pulls the icon close to
    // the rounded edge.
    Row(
        modifier
            .clip(CircleShape)
            .background(if (selected) colors.cardSoft else colors.card)
            .border(
                BorderStroke(if (selected) 2.dp else 1.dp, if (selected) colors.accent else colors.line),
                CircleShape,
            )
            .clickable(onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(start = if (icon != null) 6.dp else 14.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        icon?.invoke()
        Text(title, color = colors.text, style = PimFonts.body(13, FontWeight.SemiBold))
    }
}

@Composable
fun ProgressBar(fraction: Double, modifier: Modifier = Modifier, color: Color = PimPalette.accent) {
    val colors = Pim.colors
    // fraction is clamped to 0..1 before animating, so 1.3 draws a full bar and -0.2 an empty one.
    // Whenever fraction changes, the fill eases to the new value over 700 ms.
    val animated by animateFloatAsState(
        targetValue = fraction.toFloat().coerceIn(0f, 1f),
        animationSpec = tween(700),
        label = "bar",
    )
    Box(
        modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(CircleShape)
            .background(colors.line),
    ) {
        // The fill takes the animated share of the track width: 0.25 on a 200 dp track gives a 50
        // dp fill, rounded at both ends by its own clip.
        Box(
            Modifier
                .fillMaxWidth(animated)
                .height(8.dp)
                .clip(CircleShape)
                .background(color)
        )
    }
}

@Composable
fun ProgressRing(
    fraction: Double,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 5.dp,
    color: Color = PimPalette.accent,
) {
    val colors = Pim.colors
    // The lower clamp is 0.001, not 0, so a zero fraction still sweeps 0.36 degrees. With the
    // round cap, that draws a small dot at the top instead of nothing.
    val animated by animateFloatAsState(
        targetValue = fraction.toFloat().coerceIn(0.001f, 1f),
        animationSpec = tween(800),
        label = "ring",
    )
    Canvas(modifier) {
        val stroke = strokeWidth.toPx()
        // A stroke is centred on its path, so the arc box is inset by half the stroke on each
        // side. For example, a 10 px stroke on a 100 px canvas gives a 5 px inset and a 90 px box,
        // and the stroke's outer edge reaches exactly 0 and 100.
        val inset = stroke / 2
        val arcSize = Size(size.width - stroke, size.height - stroke)
        // Full 360-degree background track in the line colour, drawn first so the progress arc
        // paints over it.
        drawArc(
            colors.line, 0f, 360f, false, topLeft = Offset(inset, inset),
            size = arcSize, style = Stroke(stroke),
        )
        // Angles start at 3 o'clock, so -90 starts the arc at 12 o'clock, and it sweeps clockwise
        // by animated × 360: 0.5 gives 180 degrees, ending at 6 o'clock.
        drawArc(
            color, -90f, animated * 360f, false, topLeft = Offset(inset, inset),
            size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}

/** Avatar com a foto do usuário, ou a inicial sobre o gradiente de destaque. */
@Composable
fun Avatar(photoPath: String, name: String, size: Dp, modifier: Modifier = Modifier, color: Color = Color.Transparent, photoVersion: Long = 0L) {
    // The file is read and decoded only when the remember keys change, not on every recomposition;
    // photoVersion changes when a new photo is imported to the same path.
    // An empty path, a missing file or a failed decode all leave image null, and the initial is
    // shown instead.
    val image = remember(photoPath, color, photoVersion) {
        if (photoPath.isEmpty() || !File(photoPath).exists()) null
        else BitmapFactory.decodeFile(photoPath)?.asImageBitmap()
    }
    // The accent gradient always fills the circle behind the content. With a photo,
    // ContentScale.Crop fills the circle and covers the gradient except where the image is
    // transparent.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(PimPalette.accentSoft, PimPalette.accentDeep))),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(
                image, contentDescription = "Foto de perfil",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        } else {
            // Leading spaces are trimmed first, so " ana" gives "A". An empty or blank name gives
            // "?".
            val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
            // Font size is 42% of the avatar's dp value, truncated: a 48 dp avatar uses
            // display(20), since 20.16 rounds down.
            Text(
                initial, color = PimPalette.onAccent,
                style = PimFonts.display((size.value * 0.42f).toInt()),
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Label text in the muted colour at 12 sp semibold.
    Text(
        text, modifier = modifier, color = Pim.colors.muted,
        style = PimFonts.body(12, FontWeight.SemiBold),
    )
}

/** Sheet modal com a paleta do PIM. */
@Composable
fun PimSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = Pim.colors
    // skipPartiallyExpanded makes the sheet open straight to its full height, with no
    // half-expanded stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onDismiss runs when the user dismisses the sheet, for example by tapping the scrim or
    // swiping it down. Whether the sheet stays on screen depends on the caller continuing to call
    // PimSheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = colors.background,
        contentColor = colors.text,
        content = content,
    )
}
