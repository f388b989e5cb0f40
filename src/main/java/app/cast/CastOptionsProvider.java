/*
 * Gives the Cast framework its options: the default media receiver and no session providers beyond
 * its own.
 */
package app.cast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/** Named by the manifest's OPTIONS_PROVIDER_CLASS_NAME: CastContext.getSharedInstance needs it. */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // the default media receiver plays a plain audio URL (LocalFileServer's)
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here adds no session providers to the Cast one.
        return null;
    }
}
