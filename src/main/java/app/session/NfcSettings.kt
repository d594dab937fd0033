/*
 * Records whether the user skipped NFC, in one eagerly created instance shared through the
 * companion.
 */
package app.session

/**
 * The user's choices on the NFC step.
 */
class NfcSettings {
    var nfcSkipped = false

    companion object {
        val instance = NfcSettings()
    }
}
