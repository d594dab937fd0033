/*
 * getSession returns the container in AppContainer.instance and creates it on the first call.
 */
package app.session;

public final class SessionProvider {
    public SessionProvider() {
    }

    // Lazily creates the shared container using double-checked locking
    public final AppContainer getSession() {
        AppContainer session;
        if ((session = AppContainer.instance) == null) {
            synchronized (this) {
                if ((session = AppContainer.instance) == null) {
                    // Sets the static field and the local together, so the new container is both
                    // stored and returned.
                    AppContainer.instance = session = new AppContainer();
                }
            }
        }
        return session;
    }
}
