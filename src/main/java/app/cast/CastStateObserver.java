/*
 * Shows the overlay built by CastManager.inflateMenu on any cast state change except to no devices
 * available; before the menu is inflated, overlay is null and nothing happens.
 */
package app.cast;

import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

public class CastStateObserver implements CastStateListener {

    public final CastManager controller;

    public CastStateObserver(CastManager controller) {
        this.controller = controller;
    }

    @Override
    public void onCastStateChanged(int newState) {
        if (newState != CastState.NO_DEVICES_AVAILABLE) {
            if(controller.overlay!=null)
                controller.overlay.show();
        }
    }
}
