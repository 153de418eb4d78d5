/*
 * Builds a square category tile that shows an icon looked up by drawable name over a gradient made
 * from an accent color parsed from a hex string.
 */
package app.pim.ui.theme

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.pim.R

/**
 * Resolves a drawable name at runtime, so an unknown name still yields a valid resource id.
 */
@Composable
@DrawableRes
fun fluentRes(name: String): Int {
    val ctx = LocalContext.current
    // getIdentifier returns 0 when no drawable of that name exists in the app package.
    val id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
    return if (id != 0) id else R.drawable.fluent_other
}

/**
 * Quadrado arredondado com gradiente da cor de acento e o ícone Fluent correspondente.
 */
@Composable
fun CategoryTile(icon: String, colorHex: String, size: Dp = 42.dp, modifier: Modifier = Modifier) {
    val accent = colorFromHex(colorHex)
    // The corner radius scales with size: the default 42.dp gives about 13.dp.
    val shape = RoundedCornerShape(size * 0.31f)
    // The fill fades from 32% to 14% accent alpha, with a 35% alpha outline on the same shape.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(
                Brush.linearGradient(listOf(accent.copy(alpha = 0.32f), accent.copy(alpha = 0.14f)))
            )
            .border(1.dp, accent.copy(alpha = 0.35f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 78% of the tile, about 32.8.dp at the default size.
        Image(
            painter = painterResource(fluentRes(icon)),
            contentDescription = null,
            modifier = Modifier
                .size(size * 0.78f)
                .shadow(elevation = 0.dp)
        )
    }
}
