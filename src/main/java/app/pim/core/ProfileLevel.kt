/*
 * Turns habit counters into a score and places that score on five ascending tiers, giving level
 * number, points still needed and progress within the tier. points() weights each habit and caps
 * logged expenses, and level() then finds the highest tier whose floor the score reaches.
 */
package app.pim.core

import kotlin.math.roundToInt

object ProfileLevel {

    /** Cada registo de despesa vale 1 ponto, com este teto. */
    private const val MAX_LOGGED_POINTS = 100

    data class Tier(val floor: Int, val title: String, val icon: String)

    /** Ordem crescente de piso. */
    val tiers: List<Tier> = listOf(
        Tier(0, "Semente", "fluent_other"),
        Tier(50, "Broto", "fluent_gift"),
        Tier(150, "Poupador", "fluent_chart"),
        Tier(300, "Guardião", "fluent_shield"),
        Tier(600, "Mestre do Pim", "fluent_party"),
    )

    data class Habits(
        /** 0..1; valores fora deste intervalo são limitados em [points]. */
        val goalRatio: Double = 0.0,
        val skipped: Int = 0,
        val waited: Int = 0,
        val reflections: Int = 0,
        val streakWeeks: Int = 0,
        val expensesLogged: Int = 0,
    )

    fun points(habits: Habits): Int {
        /**
         * The ratio is clamped before scaling, so 0.456 gives 46 points and 1.3 gives 100.
         */
        val goalPoints = (habits.goalRatio.coerceIn(0.0, 1.0) * 100).roundToInt()
        return goalPoints +
            habits.skipped * 15 +
            habits.waited * 5 +
            habits.reflections * 2 +
            habits.streakWeeks * 10 +
            habits.expensesLogged.coerceAtMost(MAX_LOGGED_POINTS)
    }

    data class Level(
        val number: Int,
        val title: String,
        val icon: String,
        val points: Int,
        /** null no nível máximo. */
        val toNext: Int?,
        /** Fração percorrida do nível atual; 1.0 no nível máximo. */
        val progress: Double,
    )

    fun level(points: Int): Level {
        /**
         * A negative score matches no tier and yields -1, which is lifted to the first tier.
         */
        val index = tiers.indexOfLast { points >= it.floor }.coerceAtLeast(0)
        val tier = tiers[index]
        val next = tiers.getOrNull(index + 1)
        if (next == null) {
            return Level(index + 1, tier.title, tier.icon, points, null, progress = 1.0)
        }
        val span = next.floor - tier.floor
        /**
         * For example, 200 points lands on floor 150 with the next floor at 300, so the level
         * number is 3, toNext is 100 and progress is 50/150 ≈ 0.33.
         */
        val done = (points - tier.floor).toDouble() / span
        return Level(index + 1, tier.title, tier.icon, points, next.floor - points, done)
    }
}
