/*
 * Builds the final DocumentVerification and submits it when the SDK hands over metadata. Creating
 * an instance registers the submitter on the SDK manager. Each call builds the scan, NFC and
 * liveness sections separately from the config flags, the session and the view model, and falls
 * back to an empty SDK model when a feature is off or data is missing. It then adds the artifact
 * URLs stored in the session and a status that depends on the session state and the shared result
 * flag.
 */
package app.capture

import app.session.AppConfig
import app.session.AppContainer
import app.session.ArtifactType
import app.session.NfcSettings
import app.session.PersonalDataCache
import nashid.verify.sdk.VerifySDKManager
import nashid.verify.sdk.model.Artifacts
import nashid.verify.sdk.model.DocumentVerification
import nashid.verify.sdk.model.Liveness
import nashid.verify.sdk.model.MainData
import nashid.verify.sdk.model.MetaDataModel
import nashid.verify.sdk.model.NFC
import nashid.verify.sdk.model.Scan
import kotlin.jvm.internal.Ref

class VerificationLambda(
    private val viewModel: ScanViewModel,
    private val documentType: Int,
    private val resultFlag: Ref.BooleanRef,
    private val submitter: VerificationSubmitter
) : (MetaDataModel) -> Unit {

    init {
        VerifySDKManager.getInstance().submitter = submitter
    }

    override fun invoke(metaData: MetaDataModel) {
        val useNfc = AppConfig.isNfcEnabled && !NfcSettings.instance.nfcSkipped
        // ScanViewModel.handleLivenessResult sets this value to true only after a passing check
        // while liveness or face match is enabled.
        val liveConfirmed = viewModel.livenessState.skipNfc.value
        val session = AppContainer.session

        val scanResult = when {
            (!AppConfig.isMrzScanEnabled && !AppConfig.isOcrScanEnabled) -> Scan()
            else -> {
                val scan: Scan? = if (AppConfig.isMrzScanEnabled || AppConfig.isOcrScanEnabled || session.isOffline) {
                    // In an offline session the scan is built from an empty list of MRZ lines, not
                    // from the session's lines.
                    if (session.isOffline) {
                        viewModel.nfcDataReader.buildScan(emptyList())
                    } else {
                        val mrzLines = when (documentType) {
                            1, 3, 5, 7 -> listOfNotNull(session.mrzLine1(), session.mrzLine2(), session.mrzLine3())
                                .takeIf { it.isNotEmpty() }
                            2 -> listOfNotNull(session.mrzLine1(), session.mrzLine2()).takeIf { it.isNotEmpty() }
                            else -> null
                        }
                        if (mrzLines != null) viewModel.nfcDataReader.buildScan(mrzLines) else null
                    }
                } else null
                // If no scan could be built, an empty Scan is used so the section is never null.
                scan ?: Scan()
            }
        }

        val nfc: NFC = when {
            !useNfc -> NFC()
            !AppConfig.isNfcEnabled -> NFC()
            // Type 1 reads the chip through the reader, while type 2 is rebuilt from
            // PersonalDataCache; any other type falls through to null and then becomes an empty
            // NFC.
            documentType == 1 -> viewModel.nfcDataReader.readNfc()
            documentType == 2 -> {
                // If any required field is null, its !! throws; the exception is caught here, and
                // the elvis below turns the null result into an empty NFC.
                try {
                    val cache = PersonalDataCache.current
                    val pd = cache.sessionData
                    val person = cache.personDetails
                    val doc = cache.mrzData
                    // Only the first entry of each list field is used, and an empty string stands
                    // in when it is absent.
                    val pob = (person.placeOfBirth?.get(0)) ?: ""
                    val docType = cache.documentInfo.displayName
                    // The arguments are positional, so their order must match the parameter order
                    // of NFC's constructor exactly.
                    NFC(
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, doc.mrzLast!!, null, null, null, null,
                        null, null, pd.documentId!!, null, docType, pd.expiryDate!!,
                        pd.birthDate!!, pd.nationality!!, pd.sessionId!!, pd.name!!, pob,
                        (person.permanentAddress?.get(0)) ?: "",
                        person.profession ?: "", person.title ?: "",
                        person.personalSummary ?: "",
                        (person.otherValidTDNumbers?.get(0)) ?: "",
                        person.telephone ?: "", person.nameOfHolder ?: "",
                        doc.mrzFirst!!, person.personalNumber.toString()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            else -> null
        } ?: NFC()

        val live: Liveness = when {
            // With both liveness and face match off, the section stays empty even if liveness was
            // confirmed.
            !AppConfig.isLivenessEnabled && !AppConfig.isFaceMatchEnabled -> Liveness()
            liveConfirmed == true -> when {
                // The first boolean follows the face match flag and the second follows active
                // liveness; without face match, the score is sent as "0".
                AppConfig.isActiveLivenessEnabled && AppConfig.isFaceMatchEnabled -> Liveness(true, true, session.faceMatchScore.toString())
                AppConfig.isActiveLivenessEnabled -> Liveness(false, true, "0")
                AppConfig.isFaceMatchEnabled -> Liveness(true, false, session.faceMatchScore.toString())
                else -> Liveness()
            }
            else -> Liveness()
        }

        val data = MainData(scanResult, nfc, live)

        // A missing artifact URL is sent as an empty string, not omitted.
        val artifacts = Artifacts(
            front = session.artifactUrls[ArtifactType.FRONTSIDE_IMAGE] ?: "",
            back = session.artifactUrls[ArtifactType.BACK_SIDE_IMAGE] ?: "",
            face_image = session.artifactUrls[ArtifactType.OCR_FACE_IMAGE] ?: "",
            selfie = session.artifactUrls[ArtifactType.SELFIE_IMAGE] ?: "",
            proof_of_address = session.artifactUrls[ArtifactType.PROOF_OF_ADDRESS] ?: "",
            signature = session.artifactUrls[ArtifactType.SIGNATURE] ?: ""
        )

        // Status is 1 only while the session is unfinished and the result flag is set; a finished
        // session always gives 2.
        val status = if (!session.isFinished() && resultFlag.element) 1 else 2

        val verification = DocumentVerification(metaData, documentType, data, artifacts, status)

        VerifySDKManager.getInstance().submitVerification(verification)
    }
}
