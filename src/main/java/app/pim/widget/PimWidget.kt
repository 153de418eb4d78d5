/*
 * Draws a Glance home-screen widget showing today's free spending amount, its equivalent in hours
 * of work, this week's spending against the weekly budget, and progress toward a goal.
 * provideGlance reads a one-time snapshot from the database and settings through load, then passes
 * it to Content. Content picks one of three layouts: a setup prompt when the snapshot is null, an
 * upgrade prompt when the user is not pro, or the figures. refresh in the companion redraws every
 * placed instance of the widget and ignores any failure.
 */
package app.pim.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.pim.MainActivity
import app.pim.R
import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.PimDatabase
import app.pim.data.Rates
import app.pim.data.Settings
import app.pim.ui.theme.PimPalette
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first

class PimWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The data is loaded before provideContent, so the widget shows a fixed snapshot. It
        // changes only when provideGlance runs again, for example after refresh.
        val data = load(context)
        provideContent { Content(data) }
    }

    @Composable
    fun Content(data: WidgetData?) {
        val green = ColorProvider(PimPalette.accent)
        val text = ColorProvider(Color(0xFFF2F7F3))
        val muted = ColorProvider(Color(0xFF9CA89F))

        // Tapping anywhere on the card opens MainActivity through an explicit intent built from
        // PACKAGE and the activity's class name.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(Color(0xFF0A0D0B))
                .cornerRadius(24.dp)
                .padding(14.dp)
                .clickable(actionStartActivity(Intent().setClassName(PACKAGE, MainActivity::class.java.name))),
        ) {
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Image(ImageProvider(R.drawable.ic_pim_icon), contentDescription = null,
                    modifier = GlanceModifier.size(26.dp).cornerRadius(8.dp))
                Spacer(GlanceModifier.width(8.dp))
                Text("Livre hoje", style = TextStyle(color = muted, fontSize = 12.sp), modifier = GlanceModifier.defaultWeight())
                // This round plus button has its own click action. It opens MainActivity with the
                // MainActivityAction.ADD action instead of the plain intent the card uses.
                Box(
                    modifier = GlanceModifier.size(32.dp).background(PimPalette.accent).cornerRadius(16.dp)
                        .clickable(actionStartActivity(Intent(MainActivityAction.ADD).setClassName(PACKAGE, MainActivity::class.java.name))),
                    contentAlignment = Alignment.Center,
                ) { Text("+", style = TextStyle(color = ColorProvider(Color.White), fontSize = 20.sp, fontWeight = FontWeight.Bold)) }
            }

            // Both a non-pro user and a pro user see the header and the plus button. Only a pro
            // user with a loaded snapshot sees the figures.
            if (data == null) {
                Spacer(GlanceModifier.height(8.dp))
                Text("Termine o cadastro no Pim", style = TextStyle(color = text, fontSize = 14.sp))
            } else if (!data.isPro) {
                Spacer(GlanceModifier.height(8.dp))
                Text("O widget é do Pim Pro", style = TextStyle(color = text, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                Text("Toque para conhecer", style = TextStyle(color = muted, fontSize = 12.sp))
            } else {
                Text(data.freeToday, style = TextStyle(color = green, fontSize = 30.sp, fontWeight = FontWeight.Bold))
                Text(data.freeHours, style = TextStyle(color = text, fontSize = 12.sp))
                Spacer(GlanceModifier.height(6.dp))
                // The week line turns coral only when weekOver is true, which load never sets
                // while values are hidden.
                Text(data.week, style = TextStyle(color = if (data.weekOver) ColorProvider(PimPalette.coral) else muted, fontSize = 12.sp))
                Text("${data.goalTitle} · ${data.goalPercent}%", style = TextStyle(color = muted, fontSize = 12.sp))
            }
        }
    }

    // Returns null until both a profile and a goal exist.
    private suspend fun load(context: Context): WidgetData? {
        // Settings and the database are opened on each load, so each widget update reads the
        // current stored values.
        val settings = Settings(context)
        val db = PimDatabase.get(context)
        val profile = db.profiles().get() ?: return null
        val goal = db.goals().get() ?: return null
        Rates.loadSaved(settings)
        // first() takes the expense flow's current emission as a single list rather than keeping a
        // subscription open.
        val dashboard = Dashboard.build(profile, goal, db.expenses().observe().first(), db.wallets().all())
        val code = profile.currencyCode
        // When values are hidden, the free amount is masked through Money.discreet, the hours line
        // becomes a tap hint, and the week line shows only the mask.
        val hidden = settings.hideValues
        return WidgetData(
            isPro = settings.isPro,
            freeToday = Money.discreet(Money.whole(dashboard.freeToday, code), hidden),
            freeHours = if (hidden) "toque para ver" else "${PlanMath.format(PlanMath.hours(dashboard.freeToday, dashboard.hourlyRate))} de trabalho",
            week = if (hidden) "Semana ${Money.MASK}" else "Semana ${Money.whole(dashboard.spentThisWeek, code)} de ${Money.whole(dashboard.weeklyBudget, code)}",
            weekOver = dashboard.weekRatio > 1.0 && !hidden,
            goalTitle = goal.title,
            goalPercent = (dashboard.goalProgress * 100).roundToInt(),
        )
    }

    companion object {
        /**
         * This package name is used with setClassName to target MainActivity in both click
         * intents.
         */
        private const val PACKAGE = "app.pim.android"

        suspend fun refresh(context: Context) {
            // Catching Throwable means callers never see a failure here, and a failed update
            // simply leaves the widgets as they were.
            try { PimWidget().updateAll(context) } catch (_: Throwable) {}
        }
    }
}
