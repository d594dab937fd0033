/*
 * Lists the image kinds a verification uploads; AppContainer.storeFileKey finds a type by its
 * value, so values must stay unique and match what the uploads send.
 */
package app.session

/**
 * The kinds of image a verification uploads. The value is the name the server knows it by.
 */
enum class ArtifactType(val value: String) {
    PHOTO("photo"),
    FRONTSIDE_IMAGE("frontside_image"),
    BACK_SIDE_IMAGE("backside_image"),
    OCR_FACE_IMAGE("ocr_face_image"),
    LIVENESS_IMAGE("liveness_image"),
    NFC_FACE_IMAGE("nfc_face_image"),
    SELFIE_IMAGE("selfie_image"),
    PROOF_OF_ADDRESS("proof_of_address"),
    SIGNATURE("signature"),
}
