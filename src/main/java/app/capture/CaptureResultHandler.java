/*
 * Handles a finished capture by saving the bitmap, if there is one, as a photo artifact in the
 * capture context, then opening the next screen and closing the camera activity. The next screen
 * depends on static AppConfig flags and on whether the shared session has finished NFC. The view
 * model's document key goes along as an extra, keyed by a string resource.
 */
package app.capture;

import android.content.Intent;
import android.graphics.Bitmap;

import app.session.AppConfig;
import app.session.AppContainer;
import app.session.ArtifactType;

import nashid.verify.sdk.ui.CameraXLiveActivity;
import nashid.verify.sdk.ui.LivenessInstructionActivity;
import nashid.verify.sdk.ui.NfcActivity;
import nashid.verify.sdk.ui.SkipNfcLiveNessActivity;
import nashid.verify.sdkNew.R;

public final class CaptureResultHandler implements CaptureCallback {
    public final CaptureContext state;
    public final CameraXLiveActivity activity;

    public CaptureResultHandler(CaptureContext state, CameraXLiveActivity activity) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void onCapture(Bitmap bitmap) {
        // A null bitmap only skips the save; navigation still happens.
        if (bitmap != null) {
            this.state.saveArtifact(bitmap, ArtifactType.PHOTO);
        }
        Intent intent;
        if (AppConfig.isNfcEnabled) {
            intent = new Intent(this.state.context, NfcActivity.class);
            intent.putExtra(state.context.getResources().getString(R.string.doc_key), (String) state.viewModel.docKey.getValue());
            // The new-task flag lets startActivity run on state.context even when that context is
            // not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            state.context.startActivity(intent);
            activity.finish();
        } else {
            // setValue must run on the main thread; loading is raised only in the non-NFC branch.
            state.viewModel.loading.setValue(true);
            Class<?> clazz;

            // Only this branch copies the document key onto the shared session; the NFC branch
            // passes it only as an extra.
            AppContainer.sessionProvider.getSession().docKey = (String) state.viewModel.docKey.getValue();
            // With liveness on, face match off, doc on and NFC not completed, this gives
            // LivenessInstructionActivity; if any part is false, SkipNfcLiveNessActivity is used.
            if (AppConfig.isLivenessEnabled && (AppConfig.isFaceMatchEnabled || AppConfig.docEnabled) &&
                    !AppContainer.sessionProvider.getSession().isNfcCompleted()) {
                clazz = LivenessInstructionActivity.class;
            } else {
                clazz = SkipNfcLiveNessActivity.class;
            }
            intent = new Intent(state.context, clazz);
            intent.putExtra(state.context.getResources().getString(R.string.doc_key), (String) state.viewModel.docKey.getValue());

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            state.context.startActivity(intent);
            activity.finish();
        }
    }
}
