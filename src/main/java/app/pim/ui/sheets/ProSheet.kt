/*
 * Shows the Pro upgrade sheet, plus a small badge and a locked-feature card built from the same
 * feature data. ProSheet reads the Pro flag and license plan from the view model as
 * lifecycle-aware state and lists every ProFeature, with the requested one moved to the top. A Pro
 * user sees the plan line. Anyone else gets the Purchase section, which keeps the typed key, the
 * error text and an in-flight flag in local state. It sends the key to model.activateLicense and
 * updates from that callback.
 */
package app.pim.ui.sheets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pim.core.ProFeature
import app.pim.data.ProStore
import app.pim.ui.PimViewModel
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.theme.CardRadius
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimPalette
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton

@Composable
fun ProSheet(model: PimViewModel, feature: ProFeature?, onDismiss: () -> Unit) {
    val colors = Pim.colors
    // Collected state recomposes the open sheet when the flag changes, so a successful activation
    // swaps Purchase for the plan line without closing the sheet.
    val isPro by model.isPro.collectAsStateWithLifecycle()
    val plan by model.licensePlan.collectAsStateWithLifecycle()
    // Entries A, B, C with feature B give B, A, C. The filter drops the original B so it is not
    // listed twice. A null feature keeps the declared order.
    val ordered = if (feature != null) listOf(feature) + ProFeature.entries.filter { it != feature } else ProFeature.entries

    PimSheet(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The column aligns children to Start, so the mascot needs its own full-width Box to
            // be centered.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PimMascot(mood = PimMood.HAPPY, size = 120.dp)
            }
            Text(
                "Pim Pro",
                color = colors.accentText,
                style = PimFonts.display(32),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                if (isPro) "Tudo liberado. Obrigado por apoiar o Pim!" else "Mais controle para chegar no objetivo antes.",
                color = colors.text,
                style = PimFonts.body(15, FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            for (item in ordered) {
                // Only the feature passed in is highlighted. A null feature leaves every row
                // plain.
                FeatureRow(item, highlighted = item == feature)
            }
            if (isPro) {
                // A Pro user with a null plan sees no plan line at all.
                plan?.let {
                    Text(
                        "Plano: $it",
                        color = colors.muted,
                        style = PimFonts.body(13),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else {
                Purchase(model)
            }
            // This button and the sheet's own dismissal both end in the same onDismiss.
            GhostButton("Fechar", onClick = { onDismiss() })
        }
    }
}

@Composable
private fun FeatureRow(feature: ProFeature, highlighted: Boolean) {
    val colors = Pim.colors
    // The same shape is used for clip and border, so the stroke follows the clipped rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    if (highlighted) listOf(colors.cardSoft, colors.card)
                    else listOf(colors.card, colors.card),
                ),
            )
            .border(
                width = if (highlighted) 2.dp else 1.dp,
                color = if (highlighted) PimPalette.accent else colors.cardStroke,
                shape = shape,
            )
            .padding(12.dp),
    ) {
        CategoryTile(feature.icon, "22C55E", size = 40.dp)
        // weight(1f) gives the text column the width left after the fixed 40 dp tile, so long
        // details wrap instead of pushing the row wider.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(feature.title, color = colors.text, style = PimFonts.title(14))
            Text(feature.detail, color = colors.muted, style = PimFonts.body(12))
        }
    }
}

@Composable
fun ProBadge(modifier: Modifier = Modifier) {
    // The caller's modifier is applied before clip and background, so any padding it adds sits
    // outside the pill.
    Text(
        "PRO",
        color = PimPalette.onAccent,
        style = PimFonts.body(10, FontWeight.Bold),
        modifier = modifier
            .clip(CircleShape)
            .background(PimPalette.accent)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

@Composable
fun ProLockCard(feature: ProFeature, onOpenPro: (ProFeature) -> Unit, modifier: Modifier = Modifier) {
    val colors = Pim.colors
    val shape = RoundedCornerShape(CardRadius)
    // clickable comes after clip and before padding, so the ripple stays inside the rounded shape
    // and the padded area is tappable too.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(colors.cardSoft, colors.card)))
            .border(1.dp, PimPalette.accent.copy(alpha = 0.35f), shape)
            .clickable { onOpenPro(feature) }
            .padding(14.dp),
    ) {
        CategoryTile(feature.icon, "22C55E", size = 40.dp)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(feature.title, color = colors.text, style = PimFonts.title(14))
                ProBadge()
            }
            Text(feature.detail, color = colors.muted, style = PimFonts.body(12))
        }
    }
}

@Composable
private fun Purchase(model: PimViewModel) {
    val colors = Pim.colors
    val context = LocalContext.current
    // These values persist across recompositions but reset once Purchase leaves composition, for
    // example when the user becomes Pro.
    var licenseKey by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var activating by remember { mutableStateOf(false) }

    // While the store is closed, only the notice shows and the key field is never offered.
    if (!ProStore.isOpen) {
        Text(
            "A assinatura abre em breve: mensal, anual ou vitalícia.",
            color = colors.muted, style = PimFonts.body(13),
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        return
    }

    Text("Escolha o plano", color = colors.text, style = PimFonts.title(16))
    // Planos sem link de pagamento ficam ocultos.
    listOf(
        Triple("Anual", "o mais em conta", ""),
        Triple("Mensal", "cancele quando quiser", ""),
        Triple("Vitalício", "paga uma vez", ""),
    ).filter { it.third.isNotBlank() }.forEachIndexed { index, (name, detail, url) ->
        val action = { open(context, url) }
        val label = "$name · $detail"
        if (index == 0) PrimaryButton(label, onClick = action) else GhostButton(label, onClick = action)
    }

    Text("Depois do pagamento, a chave chega no seu e-mail. Cole aqui:",
        color = colors.muted, style = PimFonts.body(13))
    // Editing the key clears any earlier error, so a stale message never sits beside new input.
    PimField(licenseKey, { licenseKey = it; errorMessage = null }, "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX")
    errorMessage?.let {
        Text(it, color = colors.coralText, style = PimFonts.body(13, FontWeight.SemiBold))
    }
    // A whitespace-only key keeps the button disabled, but a valid key is sent exactly as typed,
    // without trimming.
    PrimaryButton(
        text = if (activating) "Ativando..." else "Ativar chave",
        enabled = !activating && licenseKey.isNotBlank(),
        onClick = {
            activating = true
            model.activateLicense(licenseKey) { error ->
                activating = false
                // A null error clears the message, and a non-null one is shown in coral under the
                // field.
                errorMessage = error
            }
        },
    )
}

private fun open(context: Context, url: String) {
    // If no installed app can handle the URI, startActivity throws ActivityNotFoundException.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

private fun setProAndDismiss(model: PimViewModel, onDismiss: () -> Unit) {
    // The flag is set before dismissal, so collectors of isPro see the new value by the time the
    // sheet closes.
    model.setPro(true)
    onDismiss()
}
