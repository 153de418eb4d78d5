/*
 * Holds a Glance composable lambda that draws a bold 20 sp plus sign in a fixed colour that
 * ignores the theme. The object is private, so only this file can reach it.
 */
package app.pim.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

private object PimWidgetComposables {
    val plusLabel: @Composable () -> Unit = {
        Text(
            text = "+",
            style = TextStyle(
                color = ColorProvider(Color(0xFF052E16)),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
