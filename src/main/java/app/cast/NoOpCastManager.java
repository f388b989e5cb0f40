/*
 * Returned by CastManager.create without Play Services; the no-arg constructor registers nothing,
 * and these calls do nothing.
 */
package app.cast;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NoOpCastManager extends CastManager {

    @Override
    public void inflateMenu(@NonNull final Menu menu) {}

    @Override
    public void showMiniController() {}

    @Override
    public void setCallback(@Nullable MiniControllerCallback callback) {}
}
