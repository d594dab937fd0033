/*
 * Groups what a type-2 document's chip read yields into one object, published through current.
 * current is lateinit, so reading it before assignment throws, and either MRZ line may be null.
 */
package app.session

import org.jmrtd.lds.icao.DG11File

/**
 * What a type-2 document's NFC reading gives: the document's fields, the DG11 personal details,
 * the first and last MRZ lines and the document's info.
 */
class PersonalDataCache(
    val sessionData: SessionData,
    val personDetails: DG11File,
    val mrzData: MrzData,
    val documentInfo: DocumentInfo,
) {
    class MrzData(val mrzFirst: String?, val mrzLast: String?)

    companion object {
        lateinit var current: PersonalDataCache
    }
}
