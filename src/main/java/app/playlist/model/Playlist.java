package app.playlist.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A user playlist row; position orders the playlists list.
 */
@Entity(tableName = "playlists")
public class Playlist {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public String name;

    public int position;

    // Counted when the list is loaded (PlaylistHelper.getPlaylists), not stored.
    @Ignore
    public int trackCount;
}
