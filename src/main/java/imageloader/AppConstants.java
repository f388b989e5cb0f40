package imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/** Display options for album art, built into Universal Image Loader's DisplayImageOptions. */
public class AppConstants {
    public final DisplayImageOptions options;

    public AppConstants(DisplayImageOptions options) {
        this.options = options;
    }

    public static class Builder {
        public boolean cacheInMemory;
        public boolean cacheOnDisk;
        /** Fades each image in (when no other displayer is set). */
        public boolean fadeIn;
        /** Clears the view before its next image loads. */
        public boolean resetOnRecycle;
        /** Written by the lists; the image loader has no retry setting, so it is not passed on. */
        public int retryCount;
        public Handler handler;
        private BitmapDisplayer displayer;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public Builder addTransformation(BitmapDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public Builder setBitmapConfig(Bitmap.Config config) {
            this.bitmapConfig = config;
            return this;
        }

        public AppConstants build() {
            DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                    .cacheInMemory(cacheInMemory).cacheOnDisk(cacheOnDisk)
                    .resetViewBeforeLoading(resetOnRecycle).bitmapConfig(bitmapConfig).handler(handler);
            if (displayer != null) b.displayer(displayer);
            else if (fadeIn) b.displayer(new FadeInBitmapDisplayer(300));
            return new AppConstants(b.build());
        }
    }
}
