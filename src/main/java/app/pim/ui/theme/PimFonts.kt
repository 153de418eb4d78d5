/*
 * Builds Compose text styles from two bundled font families. Poppins backs the display, number and
 * title styles, and Inter backs body text. Each style sets its line height as a fixed multiple of
 * the font size. Body routes that through a private helper, while the others compute it inline.
 */
package app.pim.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import app.pim.R

/** Font helpers; theme-aware colors flow through [Pim]. */
object PimFonts {
    /**
     * Only the Medium through ExtraBold weights are registered, and the styles here ask for
     * SemiBold, Bold and ExtraBold.
     */
    val poppins = FontFamily(
        Font(R.font.poppins_medium, FontWeight.Medium),
        Font(R.font.poppins_semibold, FontWeight.SemiBold),
        Font(R.font.poppins_bold, FontWeight.Bold),
        Font(R.font.poppins_extrabold, FontWeight.ExtraBold),
    )

    /**
     * One variable Inter file is registered four times. Each entry pins the weight axis to that
     * weight's numeric value, so SemiBold becomes 600, and one resource serves four weights.
     */
    val inter = FontFamily(
        listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold).map { w ->
            Font(
                R.font.inter,
                w,
                variationSettings = FontVariation.Settings(FontVariation.weight(w.weight)),
            )
        },
    )

    /** Big display/page headline (Poppins extrabold). */
    fun display(size: Int): TextStyle = TextStyle(
        fontFamily = poppins,
        fontWeight = FontWeight.ExtraBold,
        fontSize = size.sp,
        lineHeight = (size * 1.15).sp,
    )

    /** Big numbers / stats — Poppins bold with tabular figures. */
    fun number(size: Int): TextStyle = TextStyle(
        fontFamily = poppins,
        fontWeight = FontWeight.Bold,
        fontSize = size.sp,
        lineHeight = (size * 1.2).sp,
        fontFeatureSettings = "tnum",
    )

    /** Card / section titles (Poppins semibold). */
    fun title(size: Int): TextStyle = TextStyle(
        fontFamily = poppins,
        fontWeight = FontWeight.SemiBold,
        fontSize = size.sp,
        lineHeight = (size * 1.3).sp,
    )

    /** UI text (Inter). */
    fun body(
        size: Int = 16,
        weight: FontWeight = FontWeight.Normal,
        align: TextAlign = TextAlign.Unspecified,
    ): TextStyle = TextStyle(
        fontFamily = inter,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = lineFor(size.sp),
        textAlign = align,
    )

    /**
     * The line height is 1.4 times the size, so the default 16 sp gives 22.4 sp.
     */
    private fun lineFor(size: TextUnit): TextUnit = (size.value * 1.4).sp
}
