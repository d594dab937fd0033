package mrz.scan

import app.capture.CameraXState
import app.mrz.MrzChecker
import app.session.AppConfig
import app.session.AppContainer
import app.session.DocumentInfo
import app.session.LoggerFactory
import nashid.verify.sdk.model.DocumentType
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

/**
 * Keeps no scan state of its own: every step reads and writes the flags on cameraXState and the
 * fields on AppContainer.session, so one instance can be fed frame after frame and results build
 * up across calls. scanDocument only receives the final date of birth, expiry date and document
 * number.
 */
class IdCardRepository(val cameraXState: CameraXState, public val scanDocument: DocumentInfo) {

    val logger = LoggerFactory.getLogger("IdCardRepository")


    fun processScannedText(textAll: Array<String>) {
        var gender = AppContainer.session.gender.orEmpty()
        val line1Pattern =
            Pattern.compile("([ACI][A-Z0-9<K]{1})([A-Z]{3})([A-Z0-9<]{9})([0-9]{1})")
        val line2Pattern =
            Pattern.compile("([0-9]{6})([0-9]{1})([MFX<]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([A-Z0-9<]{1})")
        // Pattern to match MRZ3: Name lines
        val namePattern =
            Pattern.compile("([A-Z]+)<([A-Z<]+)")
        // Detection runs only until mrzDetected turns true, and the whole frame is joined with
        // spaces so the checker sees all lines at once. A session that matches none of the four
        // card types falls back to the UAE test.
        if (cameraXState.mrzDetected().value == false) {
            if (AppContainer.session.isBahrainCard() == true) {
                val joinedText = textAll.joinToString(" ")
                if (MrzChecker.isBahrainMrz(joinedText)) {
                    cameraXState.onMrzDetected()
                }
            } else if (AppContainer.session.isOmanCard() == true) {
                if (MrzChecker.isOmanMrz(textAll.joinToString(" "))) {
                    cameraXState.onMrzDetected()
                }
            } else if (AppContainer.session.isKuwaitCard() == true) {
                if (MrzChecker.isKuwaitMrz(textAll.joinToString(" "))) {
                    cameraXState.onMrzDetected()
                }
            } else if (AppContainer.session.isUaeCard() == true) {
                if (MrzChecker.isUaeMrz(textAll.joinToString(" "))) {
                    cameraXState.onMrzDetected()
                }
            } else {
                if (MrzChecker.isUaeMrz(textAll.joinToString(" "))) {
                    cameraXState.onMrzDetected()
                }
            }
        }

        if (cameraXState.mrzDetected().value == true) {
            ll@ do {
                if (cameraXState.line3Pending().value == true) {
                    var k = 0
                    while (k < textAll.size) {
                        var line = textAll[k].replace(" ", "")
                        line = line.uppercase(Locale.ROOT)
                        // MRZ3: K/C between fillers are fillers - replace with filler
                        line = fixFillerChars(line)
                        // The « character counts as a filler, so from here the line holds what OCR
                        // read, with spaces removed and < for every filler.
                        val lineBuilder = StringBuilder(line.replace("\u00AB", "<"))
                        val matcherName = namePattern.matcher(lineBuilder.toString())
                        if (matcherName.matches()) {
                            val nameLine = lineBuilder.toString()
                                .replace("<", " ")   // replace single filler with space
                                .replace("\u00AB", " ") // replace \u00AB with space
                                .trim()              // remove leading/trailing spaces
                            // Each < has become a space, so a double filler leaves an empty part.
                            // ABC<<DEFG<<< gives ABC  DEFG, which splits into ABC, an empty string
                            // and DEFG, and the loop below rebuilds that as ABC<<DEFG.
                            val nameParts = nameLine.split(" ")
                            val formattedName = StringBuilder()
                            formattedName.append(nameParts[0]).append("<")
                            for (index in 1 until nameParts.size) {
                                formattedName.append(nameParts[index])
                                if (index < nameParts.size - 1) formattedName.append("<")
                            }
                            // Pads to 30 but never trims. A name longer than 30 chars stays longer
                            // and fails the length check below, so that line is skipped and the
                            // search moves to the next line.
                            while (formattedName.length < 30) formattedName.append("<")
                            // Replace trailing K/S filler with <
                            val finalName = replaceTrailingFiller(formattedName.toString())
                            if (finalName.length == 30) {
                                AppContainer.session.updateName(
                                    finalName.replace("<", " ").trim()
                                )
                                AppContainer.session.updateMrzLine3(finalName)
                                cameraXState.setLine3Pending(false)
                                break@ll
                            }
                        }
                        k++
                    }
                    cameraXState.setScanSuccessful(false)
                    return
                }
            } while (false)

            if (cameraXState.line3Pending().value == false) {
                var k = 0
                while (k < textAll.size) {
                    var line = textAll[k].replace(" ", "")
                    line = line.uppercase(Locale.ROOT)
                    line = fixFillerChars(line)
                    val lineBuilder = StringBuilder(line.replace("\u00AB", "<"))
                    val matcherName = namePattern.matcher(lineBuilder.toString())
                    logger.log("Attempting to match name pattern with string: $lineBuilder")
                    if (matcherName.matches() && cameraXState.line3Pending().value == true) {
                        logger.log("MRZ3 pattern matched for name")
                        // Remove trailing fillers (<, K, S, k, s) from name
                        AppContainer.session.updateName(
                            lineBuilder.toString()
                                .replace("<", " ")   // replace single filler with space
                                .replace("\u00AB", " ") // replace \u00AB with space
                                .trim()              // remove leading/trailing spaces
                                .replace(Regex("[<KSks]+$"), "")                     // remove trailing fillers
                                .trim()
                        )
                        // Next, convert all filler characters to spaces
                        val rawName = lineBuilder.toString()
                        logger.log("Raw name from MRZ: $rawName")
                        AppContainer.session.updateName(
                            rawName
                                .replace("<", " ")   // replace single filler with space
                                .replace("\u00AB", " ") // replace \u00AB with space
                                .trim()              // remove leading/trailing spaces

                        )
                        logger.log("Processed name: ${AppContainer.session.currentName()}")
                        val cleanedNameParts =
                            AppContainer.session.currentName()?.split(" ") ?: emptyList()
                        logger.log("Name parts: ${cleanedNameParts.joinToString(", ")}")
                        val formattedMRZ3 = StringBuilder()
                        // Add first name
                        formattedMRZ3.append(cleanedNameParts.getOrNull(0) ?: "").append("<")
                        logger.log("Added first name: $formattedMRZ3")
                        // Add remaining names with < separators
                        for (i in 1 until cleanedNameParts.size) {
                            formattedMRZ3.append(cleanedNameParts[i])
                            if (i < cleanedNameParts.size - 1) formattedMRZ3.append("<")
                        }

                        // Pad with < to reach 30 characters
                        while (formattedMRZ3.length < 30) formattedMRZ3.append("<")
                        // Replace trailing K/S filler with <
                        var nameLine = formattedMRZ3.toString()
                        nameLine = replaceTrailingFiller(nameLine)
                        logger.log("Final formatted MRZ3 name: $nameLine")

                        // Store in AppContainer.session
                        AppContainer.session.updateMrzLine3(nameLine)

                        // Verify storage
                        logger.log("Stored MRZ3 line in Utility: ${AppContainer.session.mrzLine3()}")
                        cameraXState.setLine3Pending(false)
                        logger.log("Name processing completed successfully")
                    } else {
                        logger.log("Name pattern did not match or IdLine3 was false")
                        logger.log("Matcher result: ${matcherName.matches()}")
                        logger.log("IdLine3 value: ${cameraXState.line3Pending().value}")
                    }
                    // Fix for 0 read before MN - replace the zeros from there on with O
                    val mnIndex = lineBuilder.indexOf("MN")
                    var text = lineBuilder.toString()
                    // mnIndex > 1 means at least two chars precede MN. Because the char just
                    // before MN is 0, the tail always starts with 0, so every 0 from there to the
                    // end becomes O. For example, 1710MN<<<0 becomes 171OMN<<<O.
                    if (mnIndex > 1 && lineBuilder[mnIndex - 1] == '0') {
                        val head = lineBuilder.substring(0, mnIndex - 1)
                        var tail = lineBuilder.substring(mnIndex - 1)
                        if (tail.startsWith("0")) {
                            tail = tail.replace("0", "O")
                        }
                        text = head + tail
                    }
                    // Keep MRZ2 check digit as 0 (zero) - do NOT replace with O
                    // MRZ2 format: DOB(6) + check(1) + Sex(1) + Expiry(6) + check(1) + Nationality(3) + OptData(11) + check(1)
                    if (text.isNotEmpty()) {
                        val lastChar = text[text.length - 1]
                        // Restores a final check digit that the MN step turned into O, as in the
                        // example above, and also one that OCR read as O. Only the last char is
                        // touched.
                        if (lastChar.isLetter() && (lastChar == 'O' || lastChar == 'o')) {
                            text = text.substring(0, text.length - 1) + "0"
                        }
                    }
                    // Normalize line length: pad with filler '<' before the last char
                    if (text.length >= 25 && text.length < 30 && text[text.length - 1].isDigit()) {
                        val needed = 30 - text.length
                        val padded = StringBuilder(text)
                        for (i in 0 until needed) padded.insert(padded.length - 1, '<')
                        text = padded.toString()
                    }

                    val correctedText = MrzChecker.correctLine2(text)
                    val matcherChars = line2Pattern.matcher(correctedText)
                    var lineStart = lineBuilder.toString()
                    if (lineBuilder.length > 15) {
                        lineStart = lineBuilder.substring(0, 15)
                    }

                    val matcherDoc = line1Pattern.matcher(lineStart)
                    if (matcherDoc.matches() && cameraXState.line1Pending().value == true) {
                        var i = 0
                        // Pads to 30 with <. A line already 30 or longer gets a negative padding
                        // and is kept as read.
                        val padding = 30 - lineBuilder.length
                        while (i < padding) {
                            lineBuilder.append("<")
                            i++
                        }


                        var line1 = lineBuilder.toString()


                        line1 = line1.uppercase(Locale.ROOT)


                        // For UAE cards, the trailing run of <, K and S is turned into fillers,
                        // and then K/C between fillers as well. Unlike replaceTrailingFiller, this
                        // does not stop at the first <, so a K or S right after the last data char
                        // also becomes <: ...12KS<< becomes ...12<<<<.
                        if (AppContainer.session.isUaeCard() == true) {

                            // Replace trailing K/S that are used as filler with '<', then normalise K/C fillers
                            val chars = line1.toCharArray()
                            var i = chars.size - 1
                            // Find the start of the trailing run of <, K and S
                            while (i >= 0 && (chars[i] == '<' || chars[i] == 'K' || chars[i] == 'S')) {
                                i--
                            }
                            for (j in (i + 1) until chars.size) {
                                if (chars[j] == 'K' || chars[j] == 'S') chars[j] = '<'
                            }
                            line1 = fixFillerChars(String(chars))
                        }

                        AppContainer.session.updateMrzLine1(line1)
                        // Group 3 is the nine-char document number field, cleaned by
                        // MrzChecker.cleanDocumentNumber. The per-country choice below overwrites
                        // this value.
                        cameraXState.setDocumentNumber(
                            MrzChecker.cleanDocumentNumber(Objects.requireNonNull(matcherDoc.group(3)))
                        )

                        if (AppContainer.session.isKuwaitCard() == true) {
                            val str = lineBuilder.toString()
                            // The lazy prefix lets the match start as late as needed. A line
                            // ending 12345678901234<< yields the last twelve digits, 345678901234.
                            val regex = """.*?(\d{12})[<]*$""".toRegex()
                            val match = regex.find(str)

                            if (match != null) {
                                val docNumber = match.groupValues[1]
                                logger.log("Full MRZ: $str")
                                logger.log("Kuwait ID document number extracted: $docNumber")

                                cameraXState.setDocumentNumber(docNumber)
                            } else {
                                // fallback: find last 12 digits in string
                                val docNumber = """\d{12}""".toRegex().findAll(str).lastOrNull()?.value
                                if (docNumber != null) {
                                    logger.log("Kuwait ID document number (last 12 digits): $docNumber")
                                    cameraXState.setDocumentNumber(docNumber)
                                } else {
                                    logger.log("Kuwait ID pattern not found, falling back to default")
                                    cameraXState.setDocumentNumber(
                                        MrzChecker.cleanDocumentNumber(
                                            Objects.requireNonNull(
                                                matcherDoc.group(
                                                    3
                                                )
                                            )
                                        )
                                    )
                                }
                            }
                        } else {
                            cameraXState.setDocumentNumber(
                                MrzChecker.cleanDocumentNumber(Objects.requireNonNull(matcherDoc.group(3)))
                            )
                        }


                        // Group 2 is the three-letter issuing country, passed through
                        // MrzChecker.correctCountryCode before it is stored.
                        val issuingCountry = MrzChecker.correctCountryCode(Objects.requireNonNull(matcherDoc.group(2)))

                        AppContainer.session.updateIssuingCountry(issuingCountry)
                        // Group 1 is the two-char document code.
                        AppContainer.session.updateDocumentCode(matcherDoc.group(1))

                        cameraXState.setLine1Pending(false)
                    }
                    if (text.length == 30 && matcherChars.matches() && cameraXState.line2Pending().value == true) {

                        // Use corrected text for processing
                        val correctedChars = MrzChecker.correctLine2(text)

                        AppContainer.session.updateMrzLine2(correctedChars)

                        // Both dates are kept as the raw six MRZ digits, with no conversion here.
                        cameraXState.setDateOfBirth(matcherChars.group(1))
                        cameraXState.setExpiryDate(matcherChars.group(4))

                        // Sex mapping: M, F and X are kept, E (a misread F) gives F, and <, null
                        // or anything else gives an empty code.
                        val group = matcherChars.group(3)?.trim()?.uppercase(Locale.ROOT)
                        val genderCode: String
                        if (group == null) {
                            genderCode = ""
                        } else if ("M" == group) {
                            genderCode = "M"
                        } else if ("F" == group) {
                            genderCode = "F"
                        } else if ("X" == group) {
                            genderCode = "X"
                        } else {
                            genderCode = if ("E" == group) {
                                "F"
                            } else if ("<" == group) {
                                ""
                            } else {
                                ""
                            }
                        }
                        // 'E' is a misread 'F'


                        AppContainer.session.updateGender(genderCode)

                        val nationality = matcherChars.group(6)
                        AppContainer.session.updateNationality(nationality)



                        // Kuwait ID: log the address number from MRZ (EGY + 8 digits)
                        if (AppContainer.session.isKuwaitCard() == true) {
                            // The first EGY followed by eight digits in the corrected line is only
                            // logged, never stored.
                            val kuwaitAddressRegex = Regex("EGY(\\d{8})")
                            val match = kuwaitAddressRegex.find(correctedChars)
                            if (match != null) {
                                val addressNo = match.groupValues[1]
                                logger.log("Kuwait ID address number extracted: $addressNo")
                            }
                        }


                        cameraXState.setLine2Pending(false)
                        // Kept locally for the final gender update, which writes it to the session
                        // in uppercase.
                        gender = genderCode
                    }
                    if (cameraXState.line1Pending().value == false && cameraXState.line2Pending()
                            .value == false && cameraXState.line3Pending().value == false
                    ) {
                        break
                    }
                    k++
                }
            }
        }
        // Validate that all required MRZ lines have been found before proceeding
        logger.log("Final value before validation - MRZ3: ${AppContainer.session.mrzLine3()}")
        // Checks the session, not this frame. Lines stored on earlier frames count, so a frame
        // with no MRZ text can still complete the scan.
        if (AppContainer.session.mrzLine1() != null &&
            AppContainer.session.mrzLine2() != null &&
            AppContainer.session.mrzLine3() != null
        ) {
            logger.log("All MRZ lines found. Proceeding with validation")
            // When cameraXState reports the stored lines as not valid, the number and dates are
            // cleared and all three lines are marked pending again, so later frames re-read them.
            // The session lines themselves are left in place.
            if (cameraXState.mrzValid().value == false) {
                cameraXState.setDocumentNumber(null)
                cameraXState.setDateOfBirth(null)
                cameraXState.setExpiryDate(null)
                cameraXState.setLine1Pending(true)
                cameraXState.setLine2Pending(true)
                cameraXState.setLine3Pending(true)
                cameraXState.setScanSuccessful(false)
                return
            }
            // A missing document number fails only this frame. The stored lines and the pending
            // flags stay as they are.
            if (cameraXState.documentNumber().value.isNullOrEmpty()) {
                cameraXState.setScanSuccessful(false)
                return
            }
            if (cameraXState.mrzValid().value == true) {
                // Both dates must be non-empty. These requireNonNull calls sit outside the try
                // below, so a null date throws NullPointerException to the caller instead of
                // failing the frame.
                if (Objects.requireNonNull<String>(cameraXState.dateOfBirth().value).isNotEmpty() &&
                    Objects.requireNonNull<String>(cameraXState.expiryDate().value).isNotEmpty()
                ) {
                    val dateOfBirth: String? = cameraXState.dateOfBirth().value
                    val expiryDate: String? = cameraXState.expiryDate().value
                    val documentNumber: String? = cameraXState.documentNumber().value
                    try {
                        // On success, the three fields go to scanDocument and the session and
                        // gender is written in uppercase. Then the state stores its scan data,
                        // stops the camera, and sets the success and finished flags before
                        // onScanCompleted.
                        if (documentNumber!!.isNotEmpty()) {
                            scanDocument.setDateOfBirth(dateOfBirth)
                            scanDocument.setExpiryDate(expiryDate)
                            scanDocument.setDocumentNumber(documentNumber)
                            AppContainer.session.updateDateOfBirth(
                                dateOfBirth
                            )
                            AppContainer.session.updateExpiryDate(
                                expiryDate
                            )
                            AppContainer.session.updateDocumentNumber(documentNumber)

                            AppContainer.session.updateGender(gender.uppercase(Locale.ROOT))

                            cameraXState.storeScanData()
                            cameraXState.stopCamera()
                            cameraXState.setScanSuccessful(true)
                            cameraXState.setScanFinished(true)
                            cameraXState.onScanCompleted()
                        } else {
                            cameraXState.setScanSuccessful(false)
                        }
                    } catch (e: Exception) {
                        // An exception while copying or finishing is printed and only fails this
                        // frame.
                        e.printStackTrace()
                        cameraXState.setScanSuccessful(false)
                    }
                } else {
                    cameraXState.setScanSuccessful(false)
                }
            } else {
                cameraXState.setScanSuccessful(false)
            }
        } else {
            // Log a warning if any required MRZ line is missing
            val hasMRZ1 = AppContainer.session.mrzLine1() != null
            val hasMRZ2 = AppContainer.session.mrzLine2() != null
            val hasMRZ3 = AppContainer.session.mrzLine3() != null
            logger.log("Missing MRZ lines - MRZ1: $hasMRZ1, MRZ2: $hasMRZ2, MRZ3: $hasMRZ3")
            cameraXState.setScanSuccessful(false)
        }
    }

    companion object {
        /**
         * Turns K and S (either case) inside the trailing filler run, from its first <, into <
         * @param input The string to process
         * @return String with the trailing filler run made of < only
         */
        @JvmStatic
        fun replaceTrailingFiller(input: String): String {
            val chars = input.toCharArray()

            var i = chars.size - 1

            // Find the start of the trailing run of <, K and S (also lowercase k/s)
            while (i >= 0 && (chars[i] == '<' || chars[i] == 'K' || chars[i] == 'S' || chars[i] == 'k' || chars[i] == 's')) {
                i--
            }
            // K and S joined to the last name part are its own letters: the run starts at its first <
            while (i + 1 < chars.size && chars[i + 1] != '<') i++

            for (j in (i + 1) until chars.size) {
                if (chars[j] == 'K' || chars[j] == 'S' || chars[j] == 'k' || chars[j] == 's') {
                    chars[j] = '<'
                }
            }

            // Example: ABC<DEFS<<K< backs up past the run to F, steps forward past S to the first
            // <, and returns ABC<DEFS<<<<. In a string made only of <, K and S, any letters before
            // its first < are kept.
            return String(chars)
        }

        /**
         * Turns K/C standing between fillers into <, and keeps any other K/C as read
         */
        @JvmStatic
        fun fixFillerChars(line: String): String {
            val sb = StringBuilder()
            for (i in line.indices) {
                when (line[i]) {
                    'K', 'C' -> {
                        // check previous and next
                        val prev = if (i > 0) line[i - 1] else null
                        val next = if (i < line.length - 1) line[i + 1] else null
                        // Neighbours are read from the input, not from what has already been
                        // rewritten, so <KK< becomes <<<< and <KCK< becomes <<<<<. A K or C at
                        // either end has a null neighbour and is kept, and S is never changed
                        // here.
                        if ((prev == '<' || prev == 'K' || prev == 'C') &&
                            (next == '<' || next == 'K' || next == 'C')
                        ) {
                            sb.append('<') // real filler, convert to <
                        } else {
                            sb.append(line[i]) // real letter, keep as read
                        }
                    }
                    else -> sb.append(line[i])
                }
            }
            return sb.toString()
        }
    }


    /**
     * Classifies the card front against AppConfig.documentType. A match clears the document number
     * and dates, marks the front as scanned, and sets the flags for the back. A miss only sets
     * scanSuccessful to false, and every path ends with setScanFinished(false).
     */
    fun processFrontText(text: String) {
        // Spaces are removed before newlines become spaces, so words on one OCR line run together
        // ("SULTANATEOFOMAN") and a space survives only at a line break, so the Oman card phrases
        // allow either. Uppercasing here uses the device locale, unlike the Locale.ROOT used for MRZ
        // lines.
        val str = text.replace(" ", "").uppercase(
            Locale.getDefault()
        )
            .replace("\n", " ").uppercase(
                Locale.getDefault()
            )
        logger.log("Front view scanning : $str")


        val documentType = AppConfig.documentType
        when (documentType) {
            DocumentType.OMAN -> {
                // Operator precedence makes this !A || (!B && !C). The card is rejected if
                // SULTANATEOFOMAN is missing, or if neither IDENTITY CARD nor RESIDENT CARD is
                // found, with or without the space.
                if (!str.contains("SULTANATEOFOMAN") || !str.contains(Regex("IDENTITY ?CARD")) && !str.contains(
                        Regex("RESIDENT ?CARD")
                    )
                ) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(true)
                    cameraXState.line2Data.setValue(true)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session

                    // Only the Oman flag is set. The other country flags on the session keep their
                    // values.
                    session.omanSelected = true
                }
            }

            DocumentType.KUWAIT -> {
                // Either phrase is enough. Because CIVILID is part of the longer phrase, finding
                // CIVILID alone accepts the card.
                if (!str.contains("STATEOFKUWAITCIVILIDCARD") && !str.contains("CIVILID")) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(true)
                    cameraXState.line2Data.setValue(true)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session
                    session.kuwaitSelected = true
                }
            }

            DocumentType.UNITED_ARAB_EMIRATES -> {
                // Both UNITEDARABEMIRATES and IDENTITYCARD must be present.
                if (!str.contains("UNITEDARABEMIRATES") || !str.contains("IDENTITYCARD")) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(true)
                    cameraXState.line2Data.setValue(true)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session

                    session.uaeSelected = true
                }
            }

            DocumentType.BAHRAIN -> {
                // As above, KINGDOMOFBAHRAIN and IDENTITYCARD must both be present.
                if (!str.contains("KINGDOMOFBAHRAIN") || !str.contains("IDENTITYCARD")) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(true)
                    cameraXState.line2Data.setValue(true)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session

                    session.bahrainSelected = true
                }
            }

            DocumentType.QATAR -> {
                // Either phrase accepts a Qatar card. Qatar and Saudi cards are handled as
                // front-only: all three line flags and mrzScanData are set false, frontOnly is
                // set, and the UAE, Bahrain and Oman flags are cleared, while kuwaitSelected is
                // left as it was.
                if (!str.contains("STATEOFQATAR") && !str.contains("QATARID")) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(false)
                    cameraXState.line2Data.setValue(false)
                    cameraXState.line3Data.setValue(false)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session

                    session.frontOnly = true
                    session.uaeSelected = false
                    session.bahrainSelected = false
                    session.omanSelected = false
                    cameraXState.mrzScanData.setValue(false)
                }
            }

            DocumentType.SAUDI -> {
                // Any one of the two English phrases or the four Arabic phrases accepts the card.
                // They are written without spaces because spaces were stripped from str.
                if (!str.contains("KINGDOMOFSAUDIARABIA") &&
                    !str.contains("MINISTRYOFINTERIOR") &&
                    !str.contains("بطاقةالهويةالوطنية") &&
                    !str.contains("وزارةالداخلية") &&
                    !str.contains("المملكةالعربيةالسعودية") &&
                    !str.contains("نسخة")
                ) {
                    cameraXState.setScanSuccessful(false)
                } else {
                    cameraXState.documentNumberData.setValue(null)
                    cameraXState.dateOfBirthData.setValue(null)
                    cameraXState.expiryDateData.setValue(null)
                    cameraXState.frontScannedData.setValue(true)
                    cameraXState.line1Data.setValue(false)
                    cameraXState.line2Data.setValue(false)
                    cameraXState.line3Data.setValue(false)
                    cameraXState.scanBackData.setValue(true)
                    cameraXState.flipCardData.setValue(true)
                    val session = AppContainer.session

                    session.frontOnly = true
                    session.uaeSelected = false
                    session.bahrainSelected = false
                    session.omanSelected = false
                    cameraXState.mrzScanData.setValue(false)
                }
            }

            else -> cameraXState.setScanSuccessful(false)
        }
        // Runs on every path, whether the card was accepted or not.
        cameraXState.setScanFinished(false)
    }

}
