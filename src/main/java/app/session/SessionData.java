/*
 * Mutable holder for one session's document fields and photo. Each setter only assigns its field,
 * with no checks, and the fields are public, so they can also be written directly.
 */
package app.session;

import android.graphics.Bitmap;

public final class SessionData {
    public Bitmap photo;
    public String documentId;
    public String name;
    public String nationality;
    public String birthDate;
    public String expiryDate;
    public String sessionId;
    public final void setSessionId(String sessionId) {this.sessionId = sessionId;}
    public final void setDocumentId(String documentId) {this.documentId = documentId;}
    public final void setName(String name) {this.name = name;}
    public final void setBirthDate(String birthDate) {this.birthDate = birthDate;}
    public final void setExpiryDate(String expiryDate) {this.expiryDate = expiryDate;}
    public final void setNationality(String nationality) {this.nationality = nationality;}
    /**
     * Keeps the Bitmap reference as given.
     */
    public final void setPhoto(Bitmap photo) {this.photo = photo;}
}
