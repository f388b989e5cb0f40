package app.playlist.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One song in a user playlist: audioId is the MediaStore id, position orders the playlist.
 */
@Entity(tableName = "tracks", indices = {@Index("playlistId")})
public class Track {

    @PrimaryKey(autoGenerate = true)
    public long id;

    public long playlistId;

    public long audioId;

    public String title;

    // Milliseconds, as MediaStore gives it.
    public long duration;

    public long albumId;

    public int position;
}
