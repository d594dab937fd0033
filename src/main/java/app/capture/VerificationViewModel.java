/*
 * Holds verification screen state as untyped LiveData, so readers must cast values, as
 * CaptureResultHandler does with docKey. The constructor initialises the AppServices singleton,
 * then fills the name and ID fields from the shared session. reset copies those fields again and
 * clears step, completion and docKey. The constructor and reset use setValue and must run on the
 * main thread; the last three setters use postValue, so background threads can call them.
 */
package app.capture;

import androidx.lifecycle.MutableLiveData;

import app.session.AppContainer;
import app.session.AppServices;

public final class VerificationViewModel {
    public final MutableLiveData input;

    public final MutableLiveData firstName;
    public final MutableLiveData lastName;
    public final MutableLiveData idNumber;

    public final MutableLiveData loading;

    public final MutableLiveData step;

    public final MutableLiveData nfcActive;

    public final MutableLiveData skipNfc;

    public final MutableLiveData docKey;

    public final MutableLiveData progress;

    public final MutableLiveData completed ;

    public final MutableLiveData getInput() {
        return this.input;
    }

    public final MutableLiveData getFirstName() {
        return this.firstName;
    }

    public final MutableLiveData getLastName() {
        return this.lastName;
    }

    public final MutableLiveData getIdNumber() {
        return this.idNumber;
    }

    public final MutableLiveData getStep() {
        return this.step;
    }



    public final MutableLiveData getSkipNfc() {
        return this.skipNfc;
    }

    public VerificationViewModel() {
        this.input = new MutableLiveData("");
        this.firstName = new MutableLiveData("");
        this.lastName = new MutableLiveData("");
        this.idNumber = new MutableLiveData("");
        this.loading = new MutableLiveData(false);
        this.step = new MutableLiveData(0);
        this.nfcActive = new MutableLiveData(false);
        this.skipNfc = new MutableLiveData(false);
        // Starts with no value, so getValue returns null until a key is set.
        this.docKey = new MutableLiveData();
        this.progress = new MutableLiveData(0);
        this.completed = new MutableLiveData(false);
        // init is called before the session fields are read below.
        AppServices.Companion.getInstance().init();
        firstName.setValue(AppContainer.sessionProvider.getSession().getGivenName());
        lastName.setValue(AppContainer.sessionProvider.getSession().getSurname());
        idNumber.setValue(AppContainer.sessionProvider.getSession().getDocumentNumber());
    }

    public final void reset() {
        // This only clears the flag; init is not called again here.
        AppServices.Companion.getInstance().initialized = false;
        this.firstName.setValue(AppContainer.sessionProvider.getSession().getGivenName());
        this.lastName.setValue(AppContainer.sessionProvider.getSession().getSurname());
        this.idNumber.setValue(AppContainer.sessionProvider.getSession().getDocumentNumber());
        this.completed.setValue( false);
        this.step.setValue(0);
        // Clears the key, so a later read of docKey gives null again.
        this.docKey.setValue( null);
    }

    public final void setProgress(int p) {
        // postValue delivers on the main thread later; if several posts come before then, only the
        // last value is kept.
        this.progress.postValue(p);
    }

    public final void markCompleted() {
        this.completed.postValue( true);
    }

    public final void setDocKey(String key) {
        this.docKey.postValue( key);
    }
}
