/*
 * Bundles what a capture step needs, and saveArtifact forwards to ScanViewModel.uploadArtifact, so
 * captured photos upload and store their keys like every other artifact.
 */
package app.capture

import android.content.Context
import android.graphics.Bitmap
import app.session.ArtifactType

/**
 * A capture's surroundings: its context, the verification screen's state, and the scan view model
 * whose upload stores a captured photo.
 */
class CaptureContext(
    @JvmField val context: Context,
    @JvmField val viewModel: VerificationViewModel,
    private val scanViewModel: ScanViewModel,
) {
    fun saveArtifact(bitmap: Bitmap, type: ArtifactType) = scanViewModel.uploadArtifact(bitmap, type)
}
