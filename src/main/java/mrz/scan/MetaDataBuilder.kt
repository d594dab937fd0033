/*
 * Assembles a MetaDataModel for one verification transaction and hands it to a callback. The
 * builder is itself a (String, String) -> Unit function. It is constructed with fixed coordinates,
 * the NfcDataReader and the callback, then invoked with the transaction uid and ref id. It stamps
 * the current GMT time, fills device and session fields from AppContainer's session, and passes
 * the result on.
 */
package mrz.scan

import android.os.Build
import app.capture.VerificationLambda
import app.session.AppConfig
import app.session.AppContainer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import nashid.verify.sdk.model.Location
import nashid.verify.sdk.model.MetaDataModel

class MetaDataBuilder(
    private val latitude: Double,
    private val longitude: Double,
    private val nfcReader: NfcDataReader,
    private val callback: VerificationLambda
) : (String, String) -> Unit {
    override fun invoke(transactionUid: String, refId: String) {
        // The timestamp stays empty if formatting throws, so the model is still built and sent.
        var timestamp = ""
        try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            val localFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            // The formatter's zone is also set to GMT because a Date carries no zone; without this
            // line the text would be written in the device's default zone.
            localFormat.timeZone = TimeZone.getTimeZone("GMT")
            timestamp = localFormat.format(cal.time)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val location = Location(latitude, longitude)

        val metaData = MetaDataModel(
            timestamp = timestamp,
            location = location,
            transactionUid = transactionUid,
            refId = refId,
            os = "Android",
            osVersion = AppContainer.sessionProvider.getSession().osVersion,
            deviceId = AppContainer.sessionProvider.getSession().deviceId(nfcReader.context).orEmpty(),
            appName = AppContainer.sessionProvider.getSession().appVersion(),
            deviceModel = AppContainer.sessionProvider.getSession().deviceModel,
            gender = when (AppContainer.sessionProvider.getSession().gender?.uppercase()) {
                "M" -> "Male"
                "F" -> "Female"
                else -> ""
            },
            sdkVersion = AppConfig.sdkVersion
        )
        callback(metaData)
    }
}
