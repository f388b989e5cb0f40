/*
 * Toggles the folder browser's saved home folder, stored under the STICKDPATH preference. If the
 * current folder is already the saved one, the key is reset to --. Otherwise the current folder is
 * saved and a toast is shown. In both cases the fragment's adapter is given fresh display names
 * and selection, then redrawn.
 */
package app.music.adapter;

import android.view.View;
import android.widget.Toast;

import app.ui.details.FolderFragment;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class HomeToggleClickListener implements View.OnClickListener {

  public final FolderAdapter adapter;

  public HomeToggleClickListener(FolderAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View v) {
    if (this.adapter.listener != null) {
      FolderFragment ff = (FolderFragment) this.adapter.listener;
      if (ff.prefs != null) {
        // -- is both the default when nothing is saved and the value written to clear the key. An
        // absolute path never equals it, so a cleared key matches no folder.
        if (ff.currentDir.getAbsolutePath().equals(
            ff.prefs.getString("STICKDPATH", "--"))) {
          ff.prefs.edit().putString("STICKDPATH", "--").commit();
        } else {
          ff.prefs.edit().putString("STICKDPATH",
              ff.currentDir.getAbsolutePath()).apply();
          Toast.makeText(ff.getLifecycleActivity(), R.string.home_dir_set, Toast.LENGTH_LONG)
              .show();
        }
        // The display names and selection are taken again from the fragment so the list shows the
        // new home state.
        FolderAdapter folderAdapter = ff.adapter;
        if (folderAdapter != null) {
          folderAdapter.paths = ff.getDisplayNames();
          folderAdapter.selectedPositions = ff.selectedPositions;
          folderAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
