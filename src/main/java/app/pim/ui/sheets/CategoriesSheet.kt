/*
 * A single sheet lists every category and hosts an inline editor for custom ones. The flags open,
 * original, name, icon, color and error make up the editor's state. The local edit function fills
 * all of them, either from a category or from defaults, and opens the editor, so every entry into
 * editing goes through it. Save validates the name locally, then sends either an edited copy or a
 * new custom category to viewModel.saveCategory. Delete goes straight to viewModel.deleteCategory.
 */
package app.pim.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.pim.data.Category
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.SectionLabel
import app.pim.ui.theme.colorFromHex
import app.pim.ui.theme.pimCard

// Categorias: as padrão ficam; as próprias se criam, editam e apagam.
@Composable
fun CategoriesSheet(viewModel: PimViewModel, state: PimState, onDismiss: () -> Unit) {
    val c = Pim.colors
    // Switches between the "Nova categoria" button and the editor. While false, the old field
    // values stay but are ignored until edit refills them.
    var open by remember { mutableStateOf(false) }
    // The category being edited, or null while a new one is written.
    var original by remember { mutableStateOf<Category?>(null) }
    var name by remember { mutableStateOf("") }
    // first() throws on an empty list, so iconOptions and colorOptions must each hold at least one
    // entry.
    var icon by remember { mutableStateOf(Category.iconOptions.first()) }
    var color by remember { mutableStateOf(Category.colorOptions.first()) }
    // Set only by the Save validation, and cleared by typing a name or by edit.
    var error by remember { mutableStateOf<String?>(null) }

    // Called with null to start a new category, or with a custom category to load it. It resets
    // every field so nothing from a previous session leaks in.
    fun edit(cat: Category?) {
        original = cat
        name = cat?.name.orEmpty()
        icon = cat?.icon ?: Category.iconOptions.first()
        color = cat?.colorHex ?: Category.colorOptions.first()
        error = null
        open = true
    }

    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Text("Categorias", style = PimFonts.display(24), color = c.text)
            // One card per category in state order: tile, name, then either edit and delete
            // actions or the "padrão" label.
            state.categories.forEach { cat ->
                Row(
                    Modifier.fillMaxWidth().pimCard(inset = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CategoryTile(cat.icon, cat.colorHex, size = 34.dp)
                    Text(cat.name, color = c.text, style = PimFonts.title(14), modifier = Modifier.weight(1f))
                    // Built-in categories are neither edited nor deleted here.
                    if (cat.isCustom) {
                        Text("Editar", color = c.accentText, style = PimFonts.body(13, FontWeight.SemiBold),
                            modifier = Modifier.clickable { edit(cat) })
                        // If the deleted row is the one open in the editor, the editor closes;
                        // otherwise Save would still pass a copy of the deleted category to
                        // saveCategory.
                        Text("Apagar", color = c.coralText, style = PimFonts.body(13, FontWeight.SemiBold),
                            modifier = Modifier.clickable { viewModel.deleteCategory(cat); if (original == cat) open = false })
                    } else {
                        Text("padrão", color = c.muted, style = PimFonts.body(12))
                    }
                }
            }

            // When closed, only the button is shown; tapping it opens an empty editor through
            // edit(null).
            if (!open) {
                GhostButton("Nova categoria", onClick = { edit(null) })
            } else {
                // The heading names the category when editing and falls back to "Nova categoria"
                // when original is null.
                SectionLabel(original?.let { "Editar ${it.name}" } ?: "Nova categoria")
                // The name is the key of the row, so an edited category keeps its name.
                if (original == null) PimField(name, { name = it; error = null }, "Nome da categoria")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each icon tile is drawn in the currently chosen colour, so it previews the
                    // result; the picked icon gets an accent border.
                    Category.iconOptions.forEach { option ->
                        CategoryTile(
                            option, color, size = 40.dp,
                            modifier = Modifier
                                .border(2.dp, if (icon == option) c.accent else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable { icon = option },
                        )
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Colour swatches; the picked colour gets a ring in the text colour, and the
                    // others get a transparent one.
                    Category.colorOptions.forEach { option ->
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(colorFromHex(option))
                                .border(3.dp, if (color == option) c.text else Color.Transparent, CircleShape)
                                .clickable { color = option },
                        )
                    }
                }
                // Shows the validation message just above the Save button.
                error?.let { Text(it, color = c.coralText, style = PimFonts.body(14, FontWeight.SemiBold)) }
                PrimaryButton("Salvar categoria", onClick = {
                    val trimmed = name.trim()
                    error = when {
                        // A name of only spaces trims to empty and is refused. An edit always
                        // carries the original name, so this can only fail for a new category.
                        trimmed.isEmpty() -> "Dê um nome à categoria."
                        // A new row under an existing name would replace that category.
                        original == null && state.categories.any { it.name.equals(trimmed, ignoreCase = true) } ->
                            "Já existe uma categoria com esse nome."
                        else -> null
                    }
                    if (error == null) {
                        // An edit copies the original, so its name, order and isCustom stay and
                        // only icon and colour change. A new category is ordered after the highest
                        // order: for orders 1 to 8 it gets 9, and for an empty list it gets 1.
                        // Example: "  Pets " is saved as "Pets", while "pets" is refused if "Pets"
                        // already exists, because the check ignores case.
                        viewModel.saveCategory(
                            original?.copy(icon = icon, colorHex = color) ?: Category(
                                trimmed, icon, color,
                                order = (state.categories.maxOfOrNull { it.order } ?: 0) + 1,
                                isCustom = true,
                            ),
                        )
                        // The editor closes only on a valid save; a refused name leaves it open
                        // with the message.
                        open = false
                    }
                })
                // Closes without saving; the fields keep their values until edit refills them.
                GhostButton("Cancelar", onClick = { open = false })
            }
        }
    }
}
