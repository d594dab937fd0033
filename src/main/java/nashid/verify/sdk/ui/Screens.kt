package nashid.verify.sdk.ui

import android.app.Activity

/** The camera screen, which CaptureResultHandler finishes after a capture. */
class CameraXLiveActivity : Activity()

/** Reads the chip; opened after a capture when NFC is enabled. */
class NfcActivity : Activity()

/** Shows the liveness check's instructions. */
class LivenessInstructionActivity : Activity()

/** Opened when the NFC and liveness steps are skipped. */
class SkipNfcLiveNessActivity : Activity()
