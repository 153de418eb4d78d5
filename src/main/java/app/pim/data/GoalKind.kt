/*
 * Lists the savings goal categories, each pairing a display title with an icon name string.
 */
package app.pim.data

/** Tipo de meta de economia futura. */
enum class GoalKind(val title: String, val icon: String) {
    /**
     * TRIP is also the default kind of a new Goal.
     */
    TRIP("Viagem", "fluent_airplane"),
    HOME("Casa", "fluent_house"),
    CAR("Carro", "fluent_car"),
    EMERGENCY("Emergência", "fluent_shield"),
    STUDIES("Estudos", "fluent_graduation"),
    RETIREMENT("Aposentadoria", "fluent_beach"),
    WEDDING("Casamento", "fluent_heart"),
    OTHER("Outro", "fluent_other"),
}
