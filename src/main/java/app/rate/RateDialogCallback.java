package app.rate;

/**
 * Listener of the rate dialog's buttons.
 * */
public interface RateDialogCallback {
}
