package imageloader;

import android.content.SharedPreferences;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Shows album art through Universal Image Loader. */
public class AlbumArtLoader {
    private static final AlbumArtLoader instance = new AlbumArtLoader();

    public static AlbumArtLoader getInstance() {
        return instance;
    }

    public void display(String uri, ImageView view, AppConstants options) {
        ImageLoader.getInstance().displayImage(uri, view, options.options);
    }

    /**
     * Shows the album's art: the art the user picked in the tag editor (pref "URI/<albumId>") if
     * there is one, else uri, with the image loader's default options.
     */
    public void displayAlbumArt(SharedPreferences prefs, long albumId, String uri, ImageView view) {
        displayAlbumArt(prefs, albumId, uri, view, null);
    }

    /** The same with the given options (null: the loader's defaults). */
    public void displayAlbumArt(SharedPreferences prefs, long albumId, String uri, ImageView view,
                                DisplayImageOptions options) {
        String custom = prefs == null ? null : prefs.getString("URI/" + albumId, null);
        ImageLoader.getInstance().displayImage(custom != null ? custom : uri, view, options);
    }
}
