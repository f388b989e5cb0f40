/*
 * Shows mixed search results in one list and picks each row's type from the item's class.
 * AlbumInfo, PlaylistInfo, SongInfo and String headers map to view types 99, 100, 101 and 108;
 * anything else maps to 109. Binding fills in the text and, for AlbumInfo and SongInfo rows, loads
 * album art through Universal Image Loader, then attaches the menu listener for that type, which
 * reads this adapter's activity and items. Row taps go to SearchViewHolder, which either plays an
 * album or asks the search activity to open a detail screen. The owner replaces items, and every
 * bind and click reads it by index.
 */
package app.music.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

import app.model.AlbumInfo;
import app.model.SongInfo;
import app.model.PlaylistInfo;
import app.music.mediastore.MusicUtils;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;
import obsarix.mp3player.mp3cutter.ringtonemaker.music.activity.Activity_search;

public class SearchAdapter extends RecyclerView.Adapter {
    public Activity activity;
    /**
     * Raw list of mixed types. Each element's class decides its row type, so only the four handled
     * classes bind any content.
     */
    public List items;

    public SearchAdapter(Activity activity) {
        // Starts as an empty list so the first layout shows no rows.
        this.items = Collections.emptyList();
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SearchViewHolder holder;
        // Only header rows use row_header_search; every other type, unknown ones included, uses
        // item_track.
        switch (viewType) {
            case 99:
                holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
                break;
            case 100:
                holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
                break;
            case 101:
                holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
                break;
            case 108:
                holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_search, parent, false));
                break;
            default:
                holder = new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        // The type is recomputed from the item's class so that the casts below match what
        // getItemViewType returned.
        @SuppressLint("RecyclerView") int id = getItemViewType(position);
        SearchViewHolder holder = (SearchViewHolder) h;
        switch (id) {
            case 99:
                AlbumInfo albumInfo = (AlbumInfo) this.items.get(position);
                holder.titleView.setText(albumInfo.albumName);
                holder.subtitleView.setText(albumInfo.artistName);
                ImageLoader albumArtLoader = ImageLoader.getInstance();
                // The art address appends the item's artistId to the media store album art path;
                // for example, an id of 42 gives that path followed by 42.
                String albumArtUri = new StringBuilder("content://media/external/audio/albumart/")
                        .append(albumInfo.artistId).toString();
                DisplayImageOptions.Builder albumOptions = new DisplayImageOptions.Builder();
                albumOptions.cacheInMemory(true);
                albumOptions.cacheOnDisk(true);
                // A failed load shows def_img_small. Resetting the view before loading clears art
                // left over from the row's previous item while the new image loads.
                albumOptions.showImageOnFail(R.drawable.def_img_small);
                albumOptions.resetViewBeforeLoading(true);
                // After the image request, album rows get a TrackMenuClickListener holding the
                // bind-time position, which reads the item back as an AlbumInfo.
                albumArtLoader.displayImage(albumArtUri, holder.thumbView, albumOptions.build());
                // set the listeners
                holder.menuView.setOnClickListener(new TrackMenuClickListener(
                        this, position
                ));
                break;
            case 100:
                // bind artist info
                PlaylistInfo playlistInfo = (PlaylistInfo) this.items.get(position);
                holder.titleView.setText(playlistInfo.name);
                // count is labeled with the album string and position with the tracks string. For
                // example, count 3 and position 27 give 3 plus the album string and 27 plus the
                // tracks string as the two arguments to merge_string.
                String albums = playlistInfo.count + " " + this.activity.getString(R.string.album);
                String songs = playlistInfo.position + " " + this.activity.getString(R.string.tracks);
                holder.subtitleView.setText(String.format(this.activity.getResources()
                                .getString(R.string.merge_string),
                        albums, songs));
                // Artist rows use AlbumMenuClickListener2 with the flag false, so that listener
                // reads the item as a PlaylistInfo.
                holder.menuView.setOnClickListener(new AlbumMenuClickListener2(
                        this, false, position
                ));
                break;
            case 101:
                SongInfo songInfo = (SongInfo) this.items.get(position);
                holder.titleView.setText(songInfo.title);
                // The subtitle shows the song's file path.
                holder.subtitleView.setText(songInfo.path);
                ImageLoader songArtLoader = ImageLoader.getInstance();
                // Song art is keyed by the item's trackId, the same field AlbumMenuClickListener2
                // uses as the album key for these rows.
                String songArtUri = new StringBuilder("content://media/external/audio/albumart/")
                        .append(songInfo.trackId).toString();
                DisplayImageOptions.Builder songOptions = new DisplayImageOptions.Builder();
                songOptions.cacheInMemory(true);
                songOptions.cacheOnDisk(true);
                songOptions.showImageOnFail(R.drawable.def_img_small);
                songOptions.resetViewBeforeLoading(true);
                // Song rows then get AlbumMenuClickListener2 with the flag true, so that listener
                // reads the item as a SongInfo.
                songArtLoader.displayImage(songArtUri, holder.thumbView, songOptions.build());
                // set the listeners
                holder.menuView.setOnClickListener(new AlbumMenuClickListener2(
                        this, true, position
                ));
                break;
            case 108:
                // bind header info
                String title = (String) this.items.get(position);
                // Header rows set only a title.
                holder.titleView.setText(title);
                break;
            // Unknown items bind nothing.
            case 109:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are laid out.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The null check comes first so that a null list never reaches items.get.
        if (this.items == null) return 109;
        else if (this.items.get(position) instanceof AlbumInfo) return 99;
        else if (this.items.get(position) instanceof SongInfo) return 101;
        else if (this.items.get(position) instanceof PlaylistInfo) return 100;
        else if (this.items.get(position) instanceof String) return 108;
        else return 109;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    }

    /**
     * Every row, headers included, registers itself as the item click listener; view types that
     * onClick does not list are ignored.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView thumbView;
        public ImageView menuView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.txt_title);
            this.subtitleView = itemView.findViewById(R.id.txt_subtitle);
            this.thumbView = itemView.findViewById(R.id.img_thumb);
            this.menuView = itemView.findViewById(R.id.img_menu);
            itemView.setOnClickListener(this);
        }

        public void onClick(View v) {
            // Uses the type recorded for this holder when it was bound.
            int viewType = getItemViewType();
            switch (viewType) {
                case 99:
                    // Album playback runs 100 ms later. The position is read inside the Runnable,
                    // so it is the row's position at that moment, and any exception, such as a bad
                    // cast or index, is printed instead of thrown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The album's albumId is passed as a one-element id array, with
                                // playback starting at index 0.
                                long[] ids = new long[]{((AlbumInfo) getOuter().items.get(getAdapterPosition())).albumId};
                                MusicUtils.playSongsAndOpen(activity, ids, 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 100);
                    break;
                case 100:
                    // Only an activity of the search activity type opens details; with any other
                    // activity the tap does nothing. The id sent is the PlaylistInfo's playlistId
                    // as a string, tagged with type 100.
                    if (activity instanceof Activity_search) {
                        ((Activity_search) activity).openDetailFragment(
                                String.valueOf(((PlaylistInfo) items.get(getAdapterPosition())).playlistId),
                                100
                        );
                    }
                    break;
                case 101:
                    // Song rows send their trackId as a string, tagged with type 101.
                    if (activity instanceof Activity_search) {
                        ((Activity_search) activity).openDetailFragment(
                                String.valueOf(((SongInfo) items.get(getAdapterPosition())).trackId), 101
                        );
                    }
                    break;
            }
        }

        /**
         * Gives the Runnable above a way to reach the enclosing adapter.
         */
        final SearchAdapter getOuter() {
            return SearchAdapter.this;
        }
    }
}
