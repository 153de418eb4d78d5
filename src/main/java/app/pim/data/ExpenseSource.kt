package app.pim.data

/** Origem de cada gasto: manual ou automática. */
enum class ExpenseSource { MANUAL, AUTOMATIC }
