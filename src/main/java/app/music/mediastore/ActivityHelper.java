package app.music.mediastore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** Helpers shared by the screens. */
public class ActivityHelper {

    /** The image loader's default options (MyApplication), cached in memory and on disk. */
    public static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();
}
