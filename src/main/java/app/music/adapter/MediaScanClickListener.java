/*
 * Resets the folder browser to the external storage root, asks the system media scanner to scan
 * the public Music directory, then clears the fragment's cache and reloads its file list. The
 * broadcast is wrapped in a try block, so a failure to send it still lets the reload run.
 */
package app.music.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import app.ui.details.FolderFragment;

public class MediaScanClickListener implements View.OnClickListener {

  public final FolderAdapter adapter;

  public MediaScanClickListener(FolderAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View v) {
    if (this.adapter.listener != null) {
      FolderFragment ff = (FolderFragment) this.adapter.listener;

      // Set before reloadFiles so that the reload lists the storage root.
      ff.currentDir = Environment.getExternalStorageDirectory();
      try {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC)));
        ff.getLifecycleActivity().sendBroadcast(intent);

      } catch (Exception e) {
        e.printStackTrace();
      }

      ff.clearCache();
      ff.reloadFiles();
    }
  }
}
