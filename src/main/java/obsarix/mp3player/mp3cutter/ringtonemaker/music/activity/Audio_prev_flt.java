/*
 * Handles an incoming audio URI. It first obtains overlay permission on Android M and above
 * through the system settings screen, then storage permission. After that it either starts the
 * fltser service at once or starts an AlbumIdQueryHandler query for the URI's metadata.
 * startPlayerService passes the URI and albumId to fltser as string extras and always finishes the
 * activity.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.music.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import app.audio.tasks.AlbumIdQueryHandler;

import pub.devrel.easypermissions.AfterPermissionGranted;

import obsarix.mp3player.mp3cutter.ringtonemaker.activity.PermissionActivity;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.service.fltser;

public class Audio_prev_flt extends PermissionActivity {


    /**
     * Taken from the launching intent in onCreate; a null value finishes the activity there.
     */
    public Uri dataUri;
    /**
     * -1 means no album id is known. It is sent to the service as a string.
     */
    public long albumId = -1L;
    /**
     * Token passed with every query started here.
     */
    public static final int queryToken = 0;

    /**
     * EasyPermissions calls this method again once permission request 123 is granted. It is also
     * reached from onCreate and after the overlay settings screen returns.
     */
    @AfterPermissionGranted(123)
    private void SDpermissionReq() {
        if (hasStoragePermission()) {

            if (this.dataUri == null) return;
            String scheme = dataUri.getScheme();

            // A URI without a scheme has nothing to look up, so playback starts at once.
            if (scheme == null || scheme.isEmpty()) {
                startPlayerService();
            } else {
                final AlbumIdQueryHandler queryHandler = new AlbumIdQueryHandler(this, getContentResolver());
                if (scheme.equals("content")) {
                    // MediaStore URIs fetch title, artist and the album id the handler reads.
                    // Other providers are queried with a null projection, which returns all columns.
                    if (dataUri.getAuthority().equals(MediaStore.AUTHORITY)) {
                        queryHandler.startQuery(queryToken, null, dataUri,
                                new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
                                        MediaStore.Audio.AudioColumns.ALBUM_ID},
                                null, null, null);
                    } else {
                        queryHandler.startQuery(queryToken, null, dataUri, null, null, null, null);
                    }
                } else if (scheme.equals("file")) {
                    String path = dataUri.getPath();
                    queryHandler.startQuery(queryToken, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ARTIST},
                            MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
                } else {
                    // Any other scheme has nothing to look up either: playback starts directly.
                    startPlayerService();
                }
            }
        } else {
            // Permission is requested through the inherited helper; the method runs again once it
            // is granted.
            requestStoragePermission();
        }
    }

    /**
     * Finishes even when startService throws, so the activity never stays on screen.
     */
    public final void startPlayerService() {
        try {

            Intent intent = new Intent(this, fltser.class);
            intent.setAction("video.activity_videoplayer.music.activity_videoplayer.ACTION_START");
            intent.putExtra("uri", this.dataUri.toString());
            // With no album id found this sends "-1".
            intent.putExtra("id", albumId + "");
            this.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        boolean granted = true;
        // Only the overlay settings request started in onCreate is handled here. Below Android M,
        // granted stays true.
        if (requestCode == 2084) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = Settings.canDrawOverlays(this);
            }
            if (granted) {
                SDpermissionReq();
            } else {
                finish();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        } else {
            dataUri = intent.getData();
            if (this.dataUri == null) {
                finish();
                return;
            } else {
                boolean granted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    granted = Settings.canDrawOverlays(this);
                }
                if (!granted) {
                    // Opens the overlay permission page for this package; the answer comes back in
                    // onActivityResult as request 2084.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())), 2084);
                    return;
                }


                SDpermissionReq();

            }
        }
    }
}
