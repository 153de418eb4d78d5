/*
 * Constant action strings, namespaced under the app package, for two main-activity entry actions.
 */
package app.pim.widget

object MainActivityAction {
    const val ADD = "app.pim.action.ADD_EXPENSE"
    const val RECAP = "app.pim.action.RECAP"
}
