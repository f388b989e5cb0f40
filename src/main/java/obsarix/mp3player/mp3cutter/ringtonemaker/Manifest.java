/*
 * Exposes one Android permission name as a string constant under a nested permission class.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker;

public final class Manifest {
    public static final class permission {

        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
