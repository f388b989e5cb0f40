package app.ui.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dragsort.listener.DragStartListener;
import app.dragsort.listener.ItemMoveCallback;
import app.playlist.PlaylistHelper;
import app.playlist.model.Playlist;
import obsarix.mp3player.mp3cutter.ringtonemaker.R;

/**
 * The playlists screen (MainActivity's "playlists" item): a fixed "recently added" row, then the
 * user playlists; a tap opens this screen again on one playlist's tracks (EXTRA_PLAYLIST_ID).
 * Both lists reorder by drag, and "playslschnged" reloads them.
 */
public class PlaylistActivity extends AppCompatActivity implements DragStartListener {

    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_PLAYLIST_NAME = "playlist_name";

    public RecyclerView recyclerView;
    public ItemTouchHelper touchHelper;
    public PlaylistAdapter playlistAdapter;
    public TrackDragAdapter trackAdapter;
    public long playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_playlists);
        recyclerView = findViewById(R.id.rv_playlists);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        playlistId = getIntent().getLongExtra(EXTRA_PLAYLIST_ID, -1);
        if (playlistId == -1) {
            setTitle(R.string.pl_playlists);
            playlistAdapter = new PlaylistAdapter(this, this);
            recyclerView.setAdapter(playlistAdapter);
            touchHelper = new ItemTouchHelper(new ItemMoveCallback(playlistAdapter));
            recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = recyclerView.getChildAdapterPosition(v);
                            if (position != RecyclerView.NO_POSITION)
                                openPlaylist(playlistAdapter.playlists.get(position));
                        }
                    });
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            });
        } else {
            setTitle(getIntent().getStringExtra(EXTRA_PLAYLIST_NAME));
            trackAdapter = new TrackDragAdapter(this, this);
            recyclerView.setAdapter(trackAdapter);
            touchHelper = new ItemTouchHelper(new ItemMoveCallback(trackAdapter));
        }
        // "Recently added" is a MediaStore list: it has no stored order to drag.
        if (playlistId != PlaylistHelper.RECENT_ID)
            touchHelper.attachToRecyclerView(recyclerView);
    }

    public void openPlaylist(Playlist playlist) {
        startActivity(new Intent(this, PlaylistActivity.class)
                .putExtra(EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(EXTRA_PLAYLIST_NAME, playlist.name));
    }

    public void load() {
        if (playlistAdapter != null) {
            // Row 0 is the fixed "recently added" entry, which has no menu in PlaylistAdapter.
            playlistAdapter.playlists = PlaylistHelper.getPlaylists(this);
            playlistAdapter.playlists.add(0, PlaylistHelper.getRecentlyAdded(this));
            playlistAdapter.notifyDataSetChanged();
        } else {
            trackAdapter.tracks = PlaylistHelper.getTracks(this, playlistId);
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        load();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if (PlaylistHelper.CHANGED.equals(event))
            load();
    }

    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }
}
