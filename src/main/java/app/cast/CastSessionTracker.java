/*
 * Carries no state or behaviour: the constructor ignores its listener and Listener declares no
 * methods.
 */
package app.cast;

public class CastSessionTracker {

    public CastSessionTracker(Listener listener) {
    }

    public interface Listener {

    }

}
