/*
 * Keeps the current document's number and dates in one shared object from Provider, while the
 * issuing state and nationality are read from the session on each call rather than stored. The
 * fields are public and also have setters, so callers may use either.
 */
package app.session;

/**
 * The scanned document's key data: the number and the birth and expiry dates that the MRZ scan
 * sets, with the issuing state and nationality that the session read from the MRZ.
 */
public final class DocumentInfo {
    public static final Provider provider = new Provider();

    public String documentNumber;
    public String dateOfBirth;
    public String expiryDate;
    public String displayName;

    /**
     * Reads the session's value at call time, which stays null until the MRZ scan sets the issuing
     * country.
     */
    public String getIssuingState() {return AppContainer.getSession().getIssuingCountry();}
    public String getNationality() {return AppContainer.getSession().getNationality();}
    public void setDocumentNumber(String documentNumber) {this.documentNumber = documentNumber;}
    public void setDateOfBirth(String dateOfBirth) {this.dateOfBirth = dateOfBirth;}
    public void setExpiryDate(String expiryDate) {this.expiryDate = expiryDate;}

    /** Holds the document being verified now. */
    public static final class Provider {
        /**
         * Created together with the Provider, so current() always returns this same object.
         */
        private final DocumentInfo current = new DocumentInfo();

        public DocumentInfo current() {return current;}
    }
}
