/*
 * Wraps the chip's ICAO 9303 data group files, given as raw bytes, and exposes the fields the
 * library reads from each. Every class parses its bytes with JMRTD or scuba in its initializer, so
 * malformed bytes throw when the wrapper is built, and the getters only read the parsed object.
 */
package app.nfc

import java.io.ByteArrayInputStream
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil
import org.bouncycastle.util.encoders.Hex
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

/** EF.DG1: the MRZ as the chip holds it. */
class DataGroup1(bytes: ByteArray) {
    private val mrz = DG1File(ByteArrayInputStream(bytes)).mrzInfo

    /**
     * Trimmed, so a missing secondary identifier leaves no trailing space.
     */
    fun fullName() = "${mrz.primaryIdentifier} ${mrz.secondaryIdentifier}".trim()
    fun nationality(): String? = mrz.nationality
    fun documentNumber(): String? = mrz.documentNumber
    /**
     * Gives the MRZ's YYMMDD text, which AppContainer.formatDate can turn into dd/MM/yyyy.
     */
    fun dateOfBirth(): String? = mrz.dateOfBirth
    fun expiryDate(): String? = mrz.dateOfExpiry
}

/** EF.DG2: the holder's encoded face. */
class DataGroup2(bytes: ByteArray) {
    /**
     * Takes the first image across all face infos; if there is none, face is null and imageType
     * returns null.
     */
    private val face = DG2File(ByteArrayInputStream(bytes)).faceInfos.flatMap { it.faceImageInfos }.firstOrNull()

    /** The face image's MIME type, such as image/jpeg. */
    fun imageType(): String? = face?.mimeType

    /** ICAO 9303 puts no personal number in DG2 (DG11 holds it), so there is none to give. */
    fun personalNumber(): String? = null
}

/** EF.DG11: additional personal details. */
class DataGroup11(bytes: ByteArray) {
    private val file = DG11File(ByteArrayInputStream(bytes))

    fun telephone(): String? = file.telephone
    /**
     * The address and the place of birth come as lists of parts, joined with ", ", and are null
     * when the group lacks them.
     */
    fun permanentAddress(): String? = file.permanentAddress?.joinToString(", ")
    fun custodyInfo(): String? = file.custodyInformation
    fun fullNameOfHolder(): String? = file.nameOfHolder
    fun placeOfBirth(): String? = file.placeOfBirth?.joinToString(", ")
    fun profession(): String? = file.profession

    /** ICAO 9303 puts no date of issue in DG11 (DG12 holds it), so there is none to give. */
    fun dateOfIssue(): String? = null
}

/** EF.DG12: additional document details. */
class DataGroup12(bytes: ByteArray) {
    private val file = DG12File(ByteArrayInputStream(bytes))

    fun issuingAuthority(): String? = file.issuingAuthority
    fun issueDate(): String? = file.dateOfIssue
}

/**
 * EF.DG13: optional details, whose layout ICAO 9303 leaves to the issuer. Read as its first data
 * object: the tag names the biometric type and the value is the template.
 */
class DataGroup13(bytes: ByteArray) {
    /**
     * Strips the group's outer data object, then reads the first inner object as tag, length and
     * value.
     */
    private val content = TLVInputStream(ByteArrayInputStream(TLVUtil.unwrapDO(0x6D, bytes)))
    private val tag = content.readTag()
    /**
     * readLength has to come before readValue, which reads as many bytes as the length just read.
     */
    private val value = content.run { readLength(); readValue() }

    /**
     * Integer.toHexString drops leading zeros, while Hex.toHexString keeps two characters per
     * byte, so value bytes 0A FF give "0AFF".
     */
    fun biometricType(): String = Integer.toHexString(tag).uppercase()
    fun biometricTemplate(): String = Hex.toHexString(value).uppercase()
}

/** EF.DG14: the chip's security infos. */
class DataGroup14(bytes: ByteArray) {
    private val file = DG14File(ByteArrayInputStream(bytes))

    /**
     * Joins each info's own text form with "; ", and an empty set gives an empty string.
     */
    fun securityInfo() = file.securityInfos.joinToString("; ")
    fun chipAuthInfo() = file.chipAuthenticationInfos.joinToString("; ")
    fun activeAuthInfo() = file.activeAuthenticationInfos.joinToString("; ")
}
