/*
 * Catalogues the Pro features as enum constants, each holding a display title, a one-line
 * description and an icon name string. Declaration order fixes each constant's ordinal and the
 * order that values() returns.
 */
package app.pim.core

/**
 * Catálogo dos recursos do Pim Pro: título, descrição e ícone de cada um.
 */
enum class ProFeature(val title: String, val detail: String, val icon: String) {
    BUDGETS(
        "Orçamento por categoria",
        "Limite para delivery, saídas ou o que quiser, com aviso antes de estourar.",
        "fluent_chart",
    ),
    SUBSCRIPTIONS(
        "Assinaturas detectadas",
        "O Pim acha o que se repete todo mês e avisa um dia antes da cobrança.",
        "fluent_repeat",
    ),
    PROJECTION(
        "Projeção do mês",
        "No ritmo de hoje, quanto sobra no fim do mês e se o objetivo continua no prazo.",
        "fluent_beach",
    ),
    /**
     * Without Pro, ProGate.canAddGoal allows a new goal only while fewer than FREE_GOAL_LIMIT
     * (one) exist.
     */
    GOALS(
        "Vários objetivos",
        "Casa, viagem e reserva ao mesmo tempo, cada um no seu prazo.",
        "fluent_house",
    ),
    INSIGHTS(
        "Descobertas",
        "Dia em que mais gasta, loja que mais cresceu e o que não valeu.",
        "fluent_book",
    ),
    RECAP(
        "Retrospectiva do mês",
        "Resumo do mês em horas de trabalho para ver e compartilhar.",
        "fluent_party",
    ),
    ACCESSORIES(
        "Acessórios do Pim",
        "Óculos, boné, cachecol e coroa conforme você sobe de nível.",
        "fluent_gift",
    ),
    /**
     * Without Pro, ProGate.canAddWallet allows a new wallet only while fewer than
     * FREE_WALLET_LIMIT (two) exist.
     */
    WALLETS(
        "Carteiras ilimitadas",
        "Uma carteira para cada conta e cartão.",
        "fluent_card",
    ),
    /**
     * Without Pro, ProGate.canUseCurrency accepts only a code equal to the salary currency.
     */
    CURRENCIES(
        "Todas as moedas",
        "Franco, real, dólar e euro somados pela cotação do dia.",
        "fluent_airplane",
    ),
    /**
     * Without Pro, ProGate.canViewMonth allows only the current month and later ones.
     */
    HISTORY(
        "Meses anteriores",
        "Volte aos meses passados e compare.",
        "fluent_coffee",
    ),
    WIDGET(
        "Widget na tela inicial",
        "Quanto dá pra gastar hoje, sem abrir o app.",
        "fluent_game",
    ),
    EXPORT(
        "Exportar planilha",
        "Todos os gastos em CSV para o Excel ou o contador.",
        "fluent_box",
    ),
}
