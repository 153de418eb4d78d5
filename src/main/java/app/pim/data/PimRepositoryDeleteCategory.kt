package app.pim.data

/**
 * Deleting a category re-homes its expenses to "Outros" and purges the
 * merchant rules pointing at it, then drops the category. Non-custom
 * categories are not deleted (returns quietly).
 */
suspend fun PimRepository.deleteCategoryWithReassignment(category: Category) {
    // Built-in categories stay, so their expenses and rules are left untouched.
    if (!category.isCustom) return
    // Redirect expenses and rules by name before the category row goes away.
    db.expenses().moveCategory(category.name, Category.FALLBACK)
    // Rules naming a deleted category would resolve future expenses to a missing category.
    db.rules().deleteForCategory(category.name)
    db.categories().delete(category)
}
