/*
 * Builds a bottom sheet that sums up one month of expenses as hours of work and lets the user
 * share that summary as a PNG image. RecapSheet holds the chosen month as state and asks
 * Analysis.recap for the figures, with amounts converted to the profile currency. It then draws
 * RecapCard inside a box whose drawing is recorded into a graphics layer. The share button reads
 * that layer back as a bitmap in a coroutine and hands it to share, which writes the file, wraps
 * it in a FileProvider URI and opens a chooser.
 */
package app.pim.ui.sheets

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.pim.core.Analysis
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.Profile
import app.pim.ui.PimState
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimPalette
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton
import java.io.File
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lowercase Portuguese month names in calendar order; monthName depends on there being exactly
 * twelve entries.
 */
private val monthNames = listOf(
    "janeiro", "fevereiro", "março", "abril", "maio", "junho",
    "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"
)

/**
 * monthValue runs from 1 to 12, so subtracting one maps March (3) to index 2, which is "março".
 */
fun monthName(month: YearMonth): String = monthNames[month.monthValue - 1]

/**
 * "Retrospectiva" do mês em um card visual que pode ser compartilhado como imagem.
 */
@Composable
fun RecapSheet(state: PimState, profile: Profile, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currency = profile.currencyCode

    // The initializer runs only on first composition, so later changes to the expense list do not
    // move the selected month.
    var month by remember {
        // Default to last month if it has expenses, otherwise current month.
        val last = YearMonth.now().minusMonths(1)
        val zone = ZoneId.systemDefault()
        // Expense dates are epoch milliseconds read in the device zone, so an expense logged near
        // midnight at a month boundary counts toward whichever month that zone gives.
        val lastHasData = state.expenses.any { YearMonth.from(Instant.ofEpochMilli(it.date).atZone(zone)) == last }
        mutableStateOf(if (lastHasData) last else YearMonth.now())
    }
    val hourly = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
    // Keyed on the currency and hourly rate too, so a change to either recomputes the recap.
    val recap = remember(state.expenses, month, currency, hourly) {
        // toSalary turns each expense amount from its own currency into the profile currency, so
        // expenses in mixed currencies add up in one unit.
        Analysis.recap(
            expenses = state.expenses,
            month = month,
            toSalary = { Money.convert(it.amount, it.currencyCode, currency) },
            hourlyRate = hourly
        )
    }

    val cardLayer = rememberGraphicsLayer()

    PimSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // There is no lower bound here; stepping back past the data simply shows a recap
                // with a count of zero.
                IconButton(onClick = { month = month.minusMonths(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null)
                }
                Text(
                    "Retrospectiva",
                    style = PimFonts.display(22),
                    modifier = Modifier.weight(1f)
                )
                // Forward steps stop at the current month: once month equals YearMonth.now(), the
                // tap does nothing, so a future month is never selected.
                IconButton(onClick = {
                    if (month < YearMonth.now()) month = month.plusMonths(1)
                }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
            }

            // The shareable card itself — captured as a bitmap on share.
            Box(Modifier.drawWithContent {
                // Each draw pass re-records the card into cardLayer, so the layer matches the
                // latest recap. drawLayer then paints the layer, which keeps the card visible on
                // screen.
                cardLayer.record { this@drawWithContent.drawContent() }
                drawLayer(cardLayer)
            }) {
                RecapCard(recap, currency)
            }

            PrimaryButton(
                text = "Compartilhar imagem",
                enabled = recap.count > 0,
                onClick = {
                    scope.launch {
                        // toImageBitmap is a suspend call, which is why it runs inside
                        // scope.launch; the bitmap holds whatever the layer recorded in its last
                        // draw.
                        val bitmap = cardLayer.toImageBitmap().asAndroidBitmap()
                        share(context, bitmap, month)
                    }
                }
            )
            GhostButton("Fechar", onClick = { onDismiss() })
        }
    }
}

@Composable
private fun RecapCard(recap: Analysis.Recap, currency: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF143D26), Color(0xFF0A0D0B))
                )
            )
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Meu ${monthName(recap.month)} no Pim",
                    style = PimFonts.title(15),
                    color = Color(0xFF9CA89F)
                )
                Text(
                    PlanMath.format(recap.hours),
                    style = PimFonts.display(40),
                    color = PimPalette.accent
                )
                Text(
                    "de trabalho em ${recap.count} gastos",
                    style = PimFonts.body(14, FontWeight.SemiBold),
                    color = Color(0xFFF2F7F3)
                )
            }
            // The mascot is happy only when a change is present and negative, meaning less was
            // spent than the month before; a null, zero or positive change gives the idle mood.
            PimMascot(
                mood = if (recap.change != null && recap.change < 0) PimMood.HAPPY else PimMood.IDLE,
                size = 90.dp
            )
        }

        // When the month has no expenses, only this placeholder appears; the total, the details
        // and the footer line sit in the else branch.
        if (recap.count == 0) {
            Text("Nenhum gasto neste mês.", style = PimFonts.body(14), color = Color(0xFF9CA89F))
        } else {
            Text(
                "Total: ${Money.whole(recap.total, currency)}",
                style = PimFonts.number(18),
                color = Color(0xFFF2F7F3)
            )
            recap.change?.let { change ->
                val pct = (abs(change) * 100).roundToInt()
                // A change of exactly zero takes the "a menos" wording and the accent color.
                val text = if (change <= 0) "$pct% a menos que no mês anterior"
                    else "$pct% a mais que no mês anterior"
                Text(
                    text,
                    style = PimFonts.body(14, FontWeight.SemiBold),
                    color = if (change <= 0) PimPalette.accent else PimPalette.coral
                )
            }
            // The category amount is shown in the profile currency, while the biggest expense
            // below keeps its own currency code.
            recap.topCategory?.let {
                Text(
                    "Maior categoria: $it (${Money.whole(recap.topCategoryAmount, currency)})",
                    style = PimFonts.body(14),
                    color = Color(0xFFF2F7F3)
                )
            }
            recap.biggest?.let {
                Text(
                    "Maior gasto: ${it.merchant}, ${Money.format(it.amount, it.currencyCode)}",
                    style = PimFonts.body(14),
                    color = Color(0xFFF2F7F3)
                )
            }
            // With a count of 1 the text uses the singular form; any higher count uses the plural.
            if (recap.notWorthCount > 0) {
                Text(
                    "${recap.notWorthCount} ${if (recap.notWorthCount == 1) "compra não valeu" else "compras não valeram"}",
                    style = PimFonts.body(14),
                    color = Color(0xFF9CA89F)
                )
            }
            Text(
                "pim · cada gasto em horas de trabalho",
                style = PimFonts.body(11),
                color = Color(0xFF9CA89F),
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

// Writes the card to the cache dir off the main thread, then opens the share chooser.
private suspend fun share(context: Context, bitmap: Bitmap, month: YearMonth) {
    val uri = withContext(Dispatchers.IO) {
        // mkdirs creates the shared folder under the cache directory when it is missing and leaves
        // an existing one as it is.
        val shareDir = File(context.cacheDir, "shared").apply { mkdirs() }
        // The name comes from YearMonth's year-month text, so sharing the same month again
        // overwrites the earlier file.
        val file = File(shareDir, "pim-${month}.png")
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // The authority must match a FileProvider declared for the app whose paths cover this
        // cache folder; otherwise getUriForFile throws IllegalArgumentException.
        FileProvider.getUriForFile(context, "app.pim.android.files", file)
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the receiving app open the content URI without any storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Compartilhar retrospectiva"))
}
