/*
 * Lists the entries of a folder browser from a path array and picks one of three looks for each
 * row: a parent row, a folder or a supported file. The owner, a FolderFragment reached through
 * listener, fills paths and selectedPositions and then calls notifyDataSetChanged, as
 * HomeToggleClickListener does. The three click handlers set on each row all cast listener back to
 * that fragment. Folders on the excluded list are drawn grey.
 */
package app.music.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.music.mediastore.MusicUtils;
import app.ui.details.FolderFragment;
import common.util.SqlClauseHelper;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

public class FolderAdapter extends RecyclerView.Adapter {

  public FolderListener listener;
  /**
   * The drawable id shown in the parent row's sticky icon; callers may change it before binding.
   */
  public int unpinIcon = R.drawable.icon_unpin;
  public int tintColor = 0xFFFFFFFF;
  /**
   * Stays null until the owner assigns it, and getItemCount reports 0 while it is null.
   */
  public String[] paths = null;
  public ArrayList<Integer> selectedPositions;
  public ArrayList<String> excludedDirs;

  public FolderAdapter(Context context, String[] paths, ArrayList<Integer> selectedPositions) {
    this.selectedPositions = selectedPositions;
    // The excluded list is read only here, so folders excluded later are not drawn grey until a
    // new adapter is built.
    this.excludedDirs = MusicUtils.getExcludedDirs(context);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return new FolderViewHolder(SqlClauseHelper.inflate(viewGroup, R.layout.item_folder_list, viewGroup, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int viewIndex) {
    FolderViewHolder folderViewHolder = (FolderViewHolder) viewHolder;

    String path = paths[viewIndex];
    String fileName = null;
    try {
      // Only the last path segment is shown, e.g. /storage/music/Rock gives Rock.
      fileName = new File(path).getName();
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      folderViewHolder.title.setText(fileName);
      folderViewHolder.folderIcon.setColorFilter(this.tintColor);
      // A display name of ... marks the parent row. It gets no menu, but its sticky and home icons
      // are shown and the back-arrow drawable replaces the folder icon.
      if (fileName.equals("...")) {
        folderViewHolder.menuButton.setVisibility(View.INVISIBLE);
        folderViewHolder.stickyIcon.setVisibility(View.VISIBLE);
        folderViewHolder.homeIcon.setVisibility(View.VISIBLE);
        folderViewHolder.stickyIcon.setImageResource(unpinIcon);
        folderViewHolder.folderIcon.setImageResource(R.drawable.directory_back);
      } else {
        // Entries that FolderFragment does not treat as supported files are drawn as folders. They
        // are grey when their full path is in excludedDirs and take the tint colour otherwise.
        if (!FolderFragment.isSupportedFile(fileName)) {
          folderViewHolder.folderIcon.setImageResource(R.drawable.directory_default);
          folderViewHolder.stickyIcon.setVisibility(View.INVISIBLE);
          folderViewHolder.homeIcon.setVisibility(View.INVISIBLE);
          folderViewHolder.menuButton.setVisibility(View.VISIBLE);
          if (this.excludedDirs != null && this.excludedDirs.contains(path)) {
            folderViewHolder.folderIcon.setColorFilter(0xFF888888);
          } else {
            folderViewHolder.folderIcon.setColorFilter(this.tintColor);
          }
        } else {
          // Supported files get the small default image and keep the tint set above.
          folderViewHolder.folderIcon.setImageResource(R.drawable.def_img_small);
          folderViewHolder.stickyIcon.setVisibility(View.INVISIBLE);
          folderViewHolder.homeIcon.setVisibility(View.INVISIBLE);
          folderViewHolder.menuButton.setVisibility(View.VISIBLE);
        }
      }
      // Icons, visibility and selection are written in every branch because a recycled holder
      // keeps whatever its previous row set.
      if (this.selectedPositions != null) {
        folderViewHolder.itemView.setSelected(this.selectedPositions.contains(viewIndex));
      }
      // New handlers are attached on each bind. The menu handler reads the holder's adapter
      // position when clicked, while the other two act on the fragment as a whole.
      folderViewHolder.menuButton.setOnClickListener(
          new FolderMenuClickListener(this, folderViewHolder));
      folderViewHolder.stickyIcon.setOnClickListener(
          new HomeToggleClickListener(this));
      folderViewHolder.homeIcon.setOnClickListener(
          new MediaScanClickListener(this));
    } catch (Exception e) {
    }
  }

  @Override
  public int getItemCount() {
    try {
      return this.paths.length;
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Looks up the title and the four icons of item_folder_list once per inflated row.
   */
  public static class FolderViewHolder extends RecyclerView.ViewHolder {

    public final ImageView folderIcon;
    public final ImageView menuButton;
    public final ImageView stickyIcon;
    public final ImageView homeIcon;
    public final TextView title;

    public FolderViewHolder(View view) {
      super(view);
      this.title = view.findViewById(R.id.txt_title);
      this.menuButton = view.findViewById(R.id.img_menu);
      this.folderIcon = view.findViewById(R.id.img_folder);
      this.stickyIcon = view.findViewById(R.id.img_sticky);
      this.homeIcon = view.findViewById(R.id.img_home);
    }
  }

  public interface FolderListener {

  }
}
