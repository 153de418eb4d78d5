package app.pim.ui

import android.content.Context
import app.pim.widget.PimWidget

/** Mantém o widget da home em dia a cada mudança dos dados (o trabalho do WidgetRefresher). */
object LiveRail {
    suspend fun sync(context: Context) = PimWidget.refresh(context)
}
