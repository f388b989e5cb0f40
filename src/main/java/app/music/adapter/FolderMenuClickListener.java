/*
 * Shows the context menu for one folder-browser row. It casts the adapter's listener to
 * FolderFragment, maps the clicked row to an index in the fragment's files array, and picks a menu
 * by the entry's type. A folder gets the include menu when MusicUtils reports it excluded and the
 * folder menu otherwise, both handled by FileMenuListener. A file gets the file menu, handled by
 * FileMenuListener2.
 */
package app.music.adapter;

import android.view.View;
import android.widget.PopupMenu;

import app.music.mediastore.MusicUtils;
import app.ui.details.FileMenuListener;
import app.ui.details.FileMenuListener2;
import app.ui.details.FolderFragment;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class FolderMenuClickListener implements View.OnClickListener {

  public final FolderAdapter adapter;
  public final FolderAdapter.FolderViewHolder holder;

  public FolderMenuClickListener(FolderAdapter adapter, FolderAdapter.FolderViewHolder viewHolder) {
    this.adapter = adapter;
    this.holder = viewHolder;
  }

  @Override
  public void onClick(View view) {
    if (this.adapter.listener != null) {
      // The position is read at click time rather than captured at bind, so it follows rows that
      // have moved since binding.
      int adapterPosition = this.holder.getAdapterPosition();

      FolderFragment folderFragment = (FolderFragment) this.adapter.listener;
      // The parent row opens no menu, and nothing happens while the fragment has no file array.
      if (!(folderFragment.showParent && adapterPosition == 0) && folderFragment.files != null) {
        try {
          int len = folderFragment.files.length;
          if (len >= 1) {
            // The first row is the parent entry when it is shown
            int index = adapterPosition;
            // With the parent row shown, row 3 maps to files[2]; without it, row 3 maps to
            // files[3].
            if (folderFragment.showParent) {
              index--;
            }
            if (index < len) {
              if (folderFragment.files[index].isDirectory()) {
                PopupMenu folderPopupMenu = new PopupMenu(folderFragment.getContext(), view.findViewById(R.id.img_menu));
                // The same row-to-index mapping is applied again here to get the folder's path.
                String absolutePath = folderFragment.files[folderFragment.showParent ? adapterPosition - 1 : adapterPosition].getAbsolutePath();
                boolean dirExcluded = absolutePath != null && MusicUtils.isDirExcluded(folderFragment.getLifecycleActivity(), absolutePath);
                if (dirExcluded) {
                  folderPopupMenu.inflate(R.menu.music_include);
                } else {
                  folderPopupMenu.inflate(R.menu.context_music_folder_dir);
                }
                folderPopupMenu.setOnMenuItemClickListener(new FileMenuListener(folderFragment, absolutePath, dirExcluded));
                folderPopupMenu.show();
              } else {
                PopupMenu filePopupMenu = new PopupMenu(folderFragment.getContext(), view.findViewById(R.id.img_menu));
                filePopupMenu.inflate(R.menu.context_music_folder_file);
                // The file handler receives the row position itself, not the shifted files index.
                filePopupMenu.setOnMenuItemClickListener(new FileMenuListener2(folderFragment, adapterPosition));
                filePopupMenu.show();
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
