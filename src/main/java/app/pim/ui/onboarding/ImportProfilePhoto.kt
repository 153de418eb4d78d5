package app.pim.ui.onboarding

import android.net.Uri

import app.pim.ui.PimViewModel

/**
 * Imports the picked image and, when that succeeds, stores the returned path in the onboarding state.
 */
internal suspend fun importProfilePhoto(
    viewModel: PimViewModel,
    uri: Uri,
    update: (OnboardingState) -> Unit,
    current: () -> OnboardingState,
) {
    // A null path leaves state untouched; otherwise the copy starts from the state as it is once
    // the import ends, so edits made meanwhile stay.
    viewModel.importPhoto(uri)?.let { path -> update(current().copy(photoPath = path)) }
}
