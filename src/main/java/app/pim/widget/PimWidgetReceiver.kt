/*
 * Glance receiver that hands system widget updates to a PimWidget instance.
 */
package app.pim.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PimWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PimWidget()
}
