/*
 * Compose pieces for the home screen turn a Dashboard, expenses, waiting items, goals and the
 * profile into cards and rows, formatting amounts through Money and work hours through PlanMath.
 * None of them holds state: every tap goes back to the caller through a lambda, and the caller
 * owns the data and the hidden flag. When hidden is true, amounts are masked, and so is any hour
 * figure that would let the amount be worked out again. Shared modifier chains clip before
 * clickable so the ripple keeps the rounded shape. ReflectionStack feeds only the first pending
 * expense into ReflectionCard, which draws the rest as a stack of layers.
 */
package app.pim.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.core.MonthMath
import app.pim.core.PlanMath
import app.pim.data.Category
import app.pim.data.Expense
import app.pim.data.ExpenseSource
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import app.pim.ui.PimState
import app.pim.ui.theme.Avatar
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.ProgressBar
import app.pim.ui.theme.CardRadius
import app.pim.ui.theme.pimCard

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/** Livre hoje e Semana lado a lado. Os dois cards têm ALTURA IGUAL:
 *  IntrinsicSize.Max na Row e fillMaxHeight nos cards. */
@Composable
fun QuickBlocks(dashboard: Dashboard, code: String, hidden: Boolean, onThink: () -> Unit) {
    val colors = Pim.colors
    // The intrinsic max height only works together with fillMaxHeight on both columns; without it,
    // each card would wrap its own content and the weighted Spacers below would have no free
    // height to fill.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Livre hoje
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().pimCard(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Livre hoje", style = PimFonts.body(12), color = colors.muted)
            Text(
                Money.discreet(Money.whole(dashboard.freeToday, code), hidden),
                style = PimFonts.number(26),
                color = colors.text,
                maxLines = 1,
            )
            // The hours are derived from freeToday and hourlyRate, so they would reveal the hidden
            // amount; a fixed word replaces them instead.
            Text(
                if (hidden) "escondido" else "${PlanMath.format(PlanMath.hours(dashboard.freeToday, dashboard.hourlyRate))} de trabalho",
                style = PimFonts.body(11),
                color = colors.muted,
                maxLines = 1,
            )
            // O Spacer com weight empurra o botão para o fim do card.
            Spacer(Modifier.weight(1f).heightIn(min = 6.dp))
            // Modifier order matters here: clip comes first, so the background, border and ripple
            // all follow the 12dp rounded shape. heightIn comes last, so the clickable area grows
            // with the 38dp minimum.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.background.copy(alpha = 0.6f))
                    .border(1.dp, colors.line, RoundedCornerShape(12.dp))
                    .clickable(onClick = onThink)
                    .heightIn(min = 38.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.LightMode, null, tint = colors.accentText, modifier = Modifier.size(16.dp))
                Text(" Pensar antes", style = PimFonts.body(12, FontWeight.SemiBold), color = colors.accentText)
            }
        }

        // Semana
        val ratio = dashboard.weekRatio
        // The check is strict, so a ratio of exactly 1.0 (spent equals budget) still counts as
        // within plan; 1.01 turns the amount, the bar and the label coral.
        val over = ratio > 1.0
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight().pimCard(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Semana", style = PimFonts.body(12), color = colors.muted)
            // The coral warning colour on the amount is dropped while hidden, so the colour alone
            // does not hint at the masked value.
            Text(
                Money.discreet(Money.whole(dashboard.spentThisWeek, code), hidden),
                style = PimFonts.number(26),
                color = if (over && !hidden) colors.coralText else colors.text,
                maxLines = 1,
            )
            // When hidden, only the day count remains, because the weekly budget would expose the
            // planned amount.
            Text(
                if (hidden) "faltam ${dashboard.daysLeftInWeek} d"
                else "de ${Money.whole(dashboard.weeklyBudget, code)} · faltam ${dashboard.daysLeftInWeek} d",
                style = PimFonts.body(11),
                color = colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.weight(1f).heightIn(min = 6.dp))
            // ProgressBar receives the raw ratio, which can exceed 1.0 when over budget; any
            // clamping is left to ProgressBar.
            ProgressBar(fraction = ratio, color = if (over) colors.coral else colors.accent)
            Text(
                if (over) "passou do plano" else "dentro do plano",
                style = PimFonts.body(11, FontWeight.SemiBold),
                color = if (over) colors.coralText else colors.accentText,
            )
        }
    }
}

/**
 * Only the top expense is drawn in full. count decides how many ghost layers appear behind it and
 * whether the "1 de N" badge shows. The three answers reach the caller as the scores 2, 1 and 0.
 */
@Composable
fun ReflectionCard(
    expense: Expense,
    category: Category,
    count: Int,
    hidden: Boolean,
    answer: (Expense, Int) -> Unit,
) {
    val colors = Pim.colors
    // Baralho: as camadas atrás mostram que há mais gastos para refletir (no máximo duas).
    val back = (count - 1).coerceAtMost(2)
    // back is count minus one, capped at two: count 1 gives no layers, 3 or more gives 2. The
    // bottom padding of 7dp per layer reserves room for the deepest layer's downward offset, so it
    // is not clipped by the next item. ReflectionStack only calls this with at least one expense.
    Box(Modifier.fillMaxWidth().padding(bottom = (7 * back).dp), contentAlignment = Alignment.TopStart) {
        // Box draws children in order, so the deepest layer goes first and the real card last, on
        // top. With back 2, i 0 gives depth 2 (16dp side inset, 14dp down, alpha 0.5) and i 1
        // gives depth 1 (8dp, 7dp, alpha 0.8).
        repeat(back) { i ->
            val depth = back - i
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(horizontal = (8 * depth).dp)
                    .offset(y = (7 * depth).dp)
                    .clip(RoundedCornerShape(CardRadius))
                    .background(colors.card.copy(alpha = if (depth == 1) 0.8f else 0.5f))
                    .border(1.dp, colors.cardStroke, RoundedCornerShape(CardRadius)),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth().pimCard(inset = 14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                CategoryTile(category.icon, category.colorHex, 36.dp)
                Column(Modifier.weight(1f)) {
                    // When hidden, only the merchant appears; the amount is formatted in the
                    // expense's own currency, not the dashboard code.
                    Text(
                        if (hidden) expense.merchant else "${expense.merchant} · ${Money.format(expense.amount, expense.currencyCode)}",
                        style = PimFonts.title(14),
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text("Olhando hoje, valeu o que custou?", style = PimFonts.body(12), color = colors.muted)
                }
                // The badge always reads "1 de" because this card shows only the first item of the
                // list.
                if (count > 1) Text("1 de $count", style = PimFonts.body(11, FontWeight.Bold), color = colors.muted)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The scores 2, 1 and 0 are what answer receives, paired with the expense shown.
                listOf("Valeu" to 2, "Mais ou menos" to 1, "Não valeu" to 0).forEach { (label, value) ->
                    // Três alvos do mesmo tamanho, lado a lado.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.background.copy(alpha = 0.6f))
                            .border(1.dp, colors.line, RoundedCornerShape(12.dp))
                            .clickable { answer(expense, value) }
                            .heightIn(min = 42.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uma linha só, para os três botões terem a mesma altura.
                        Text(
                            label,
                            style = PimFonts.body(12, FontWeight.SemiBold),
                            color = colors.text,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The row has no hidden flag, so the amount and hours always show. The item counts as released
 * when isReleased is true; only then is buying offered, while giving up is always there.
 */
@Composable
fun WaitingRow(item: WaitingItem, hourlyRate: BigDecimal, decide: (WaitingStatus) -> Unit) {
    val colors = Pim.colors
    val released = item.isReleased()
    val rawMoney = Money.format(item.amount, item.currencyCode)
    // The hours suffix is added only for a positive rate; with zero or negative rate the row shows
    // just the money.
    val hoursText = if (hourlyRate.signum() > 0) " · " + PlanMath.format(PlanMath.hours(item.amount, hourlyRate)) else ""
    // Milliseconds are divided by 3_600_000 and truncated, then raised to at least 1: 5.9 hours
    // left shows "5", and half an hour or a time already past shows "1".
    val hoursLeft = maxOf(((item.releaseAt - System.currentTimeMillis()) / 3_600_000L).toInt(), 1)
    // The time is read from the clock during composition, so the hour count changes only when this
    // row recomposes.
    Row(
        modifier = Modifier.fillMaxWidth().pimCard(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(colors.cardSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (released) Icons.Rounded.LockOpen else Icons.Rounded.HourglassTop,
                null,
                tint = if (released) colors.accentText else colors.muted,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(item.title, style = PimFonts.title(14), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                (if (released) "liberado · $rawMoney" else "faltam $hoursLeft h · $rawMoney") + hoursText,
                style = PimFonts.body(12),
                color = colors.muted,
            )
        }
        // Comprar só libera depois da pausa. Desistir sempre, a qualquer hora.
        if (released) PimChip("Comprar", selected = false) { decide(WaitingStatus.BOUGHT) }
        PimChip("Desisti", selected = true) { decide(WaitingStatus.SKIPPED) }
    }
}

/**
 * A tap and a long press run different callbacks, and each has a label for accessibility services.
 * The hour cost shows only with a positive rate and values not hidden.
 */
@Composable
fun ExpenseRow(
    expense: Expense,
    category: Category,
    hourlyRate: BigDecimal,
    hidden: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    val colors = Pim.colors
    // combinedClickable comes before padding, so the 6dp vertical padding is part of the touch
    // target and the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            // Dois gestos: toque edita, segurar apaga.
            .combinedClickable(
                onClickLabel = "Editar gasto",
                onLongClickLabel = "Apagar gasto",
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CategoryTile(category.icon, category.colorHex)
        Column(Modifier.weight(1f)) {
            Text(expense.merchant, style = PimFonts.title(14), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only expenses with the AUTOMATIC source get the suffix; any other source shows the
            // plain category and day.
            val autoTag = if (expense.source == ExpenseSource.AUTOMATIC) " · automático" else ""
            Text("${category.name} · ${dayLabel(expense.date)}$autoTag", style = PimFonts.body(12), color = colors.muted, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The minus sign is prepended to the formatted amount; the mask string replaces both
            // when hidden.
            Text(
                if (hidden) Money.MASK else "−" + Money.format(expense.amount, expense.currencyCode),
                style = PimFonts.number(15),
                color = colors.text,
            )
            if (hourlyRate.signum() > 0 && !hidden) {
                val hours = PlanMath.hours(expense.amount, hourlyRate)
                Text(PlanMath.format(hours), style = PimFonts.body(12), color = colors.muted)
            }
        }
    }
}

/**
 * The epoch millis are converted with the system default zone, and LocalDate.now() uses the same
 * zone, so both sides compare calendar days in that zone. Today gives "hoje", the day before gives
 * "ontem", and any other date (future ones too) gives the day number plus MonthMath's month
 * abbreviation, for example "3 " plus the abbreviation for month 5.
 */
fun dayLabel(millis: Long): String {
    val date = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    return when (date) {
        today -> "hoje"
        today.minusDays(1) -> "ontem"
        else -> "${date.dayOfMonth} ${MonthMath.monthAbbreviation(date.monthValue)}"
    }
}

/** Saudação com a foto; o toque abre o perfil. */
@Composable
fun Header(profile: Profile, photoVersion: Long, onOpenProfile: () -> Unit) {
    val colors = Pim.colors
    // The whole row is the tap target, clipped to 14dp corners so the ripple is rounded.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onOpenProfile),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // photoVersion goes to Avatar next to the path, so a new photo saved under the same path
        // can still change the call's arguments.
        Avatar(profile.photoPath, profile.name, 44.dp, photoVersion = photoVersion)
        Column(Modifier.weight(1f)) {
            Text("Olá, ${profile.name}", style = PimFonts.display(22), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank status (empty or spaces only) leaves out the second line, so the greeting
            // sits alone.
            if (profile.status.isNotBlank()) Text(profile.status, style = PimFonts.body(13), color = colors.muted, maxLines = 1)
        }
    }
}

/** Saldo das carteiras de gasto (sem a reserva). O olho esconde os valores; o toque abre as carteiras. */
@Composable
fun Balance(dashboard: Dashboard, code: String, hidden: Boolean, toggle: () -> Unit, onOpenWallets: () -> Unit) {
    val colors = Pim.colors
    val wallets = dashboard.spendingWallets
    // The outer clickable covers the whole card. The eye icon below has its own clickable, and a
    // tap on it toggles visibility without opening the wallets.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(CardRadius)).clickable(onClick = onOpenWallets).pimCard(soft = true)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Disponível para gastar", style = PimFonts.body(13), color = colors.muted, modifier = Modifier.weight(1f))
            // Padding comes after the clip and clickable, so the touch target is the full 36dp
            // circle while the glyph draws within 20dp.
            Icon(
                if (hidden) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                if (hidden) "Mostrar valores" else "Esconder valores",
                tint = colors.muted,
                modifier = Modifier.size(36.dp).clip(CircleShape).clickable(onClick = toggle).padding(8.dp),
            )
        }
        // A negative available balance is shown in coral, but only when not hidden.
        Text(
            Money.discreet(Money.whole(dashboard.available, code), hidden),
            style = PimFonts.display(40),
            color = if (dashboard.available.signum() < 0 && !hidden) colors.coralText else colors.accentText,
            maxLines = 1,
        )
        // As horas também revelariam o saldo, por isso somem no modo escondido.
        Text(
            when {
                // The branches are checked in order, so with no wallets the create hint shows even
                // in hidden mode.
                wallets == 0 -> "Nenhuma carteira ainda. Toque para criar."
                // In hidden mode the wallet count replaces the hours, with the singular form for
                // exactly one.
                hidden -> if (wallets == 1) "1 carteira" else "$wallets carteiras"
                else -> "${PlanMath.format(PlanMath.hours(dashboard.available.max(BigDecimal.ZERO), dashboard.hourlyRate))} de trabalho"
            },
            style = PimFonts.body(13, FontWeight.SemiBold),
            color = colors.text,
        )
    }
}

/** Faixa do objetivo: progresso, Guardar e o atalho para as outras metas. */
@Composable
fun GoalStrip(goal: Goal, progress: Double, onSave: () -> Unit, extraCount: Int, onGoals: () -> Unit) {
    // The whole strip opens the goal list; the Guardar chip has its own onSave action.
    val colors = Pim.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(CardRadius)).clickable(onClick = onGoals).pimCard(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The tile uses the goal kind's icon with a fixed colour string, not a colour taken from
        // the goal.
        CategoryTile(goal.kind.icon, "22C55E", 36.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(goal.title, style = PimFonts.title(14), color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            ProgressBar(progress)
            // progress is treated as a fraction: 0.456 becomes "46% guardado". extraCount 0 adds
            // nothing, 1 adds the singular and 2 or more adds the plural, for example " · +3
            // metas".
            Text(
                "${(progress * 100).roundToInt()}% guardado" + when (extraCount) {
                    0 -> ""
                    1 -> " · +1 meta"
                    else -> " · +$extraCount metas"
                },
                style = PimFonts.body(11),
                color = colors.muted,
            )
        }
        PimChip("Guardar", selected = false, onClick = onSave)
    }
}

/** Uma linha com o que o objetivo pede por mês, em dinheiro e em horas de trabalho. */
@Composable
fun ProjectionLine(dashboard: Dashboard, code: String, hidden: Boolean) {
    // The plan comes ready-made on the dashboard; this line only chooses wording and masking.
    val plan = dashboard.plan
    Text(
        when {
            // A remaining amount of zero or less means the goal is met, and the monthly figures
            // are not shown at all.
            plan.remaining.signum() <= 0 -> "Objetivo alcançado. Hora de escolher o próximo!"
            // As horas revelariam o valor escondido.
            else -> "Guardar ${Money.discreet(Money.whole(plan.perMonth, code), hidden)} por mês" +
                if (hidden) "" else " · ${PlanMath.format(plan.hoursPerMonth)} de trabalho"
        },
        style = PimFonts.body(12),
        color = Pim.colors.muted,
        modifier = Modifier.padding(horizontal = 4.dp),
    )
}

/** Gastos de dias anteriores ainda sem resposta: o mais recente fica por cima do baralho. */
@Composable
fun ReflectionStack(toReflect: List<Expense>, state: PimState, hidden: Boolean, onAnswer: (Expense, Int) -> Unit) {
    // With an empty list nothing is composed and the function returns early. Otherwise only the
    // first expense is passed on, and the list size sets the stack depth.
    val expense = toReflect.firstOrNull() ?: return
    // The category is looked up by the expense's category name through PimState.
    ReflectionCard(expense, state.category(expense.categoryName), toReflect.size, hidden, onAnswer)
}
