/*
 * Defines the Room queries for playlists and tracks. Order in both tables comes from position
 * columns, not ids. A caller appends at getLast…Position() + 1, rewrites positions after a drag,
 * and removes a playlist with deletePlaylist plus deleteTracks.
 */
package obsarix.mp3player.mp3cutter.ringtonemaker.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import app.playlist.model.Playlist;
import app.playlist.model.Track;

@Dao
public interface PlaylistDao {

    @Insert
    long insert(Playlist playlist);

    @Insert
    void insert(List<Track> tracks);

    @Delete
    void delete(Track track);

    @Query("SELECT * FROM playlists ORDER BY position")
    List<Playlist> getPlaylists();

    @Query("SELECT * FROM tracks WHERE playlistId = :playlistId ORDER BY position")
    List<Track> getTracks(long playlistId);

    @Query("SELECT COUNT(*) FROM tracks WHERE playlistId = :playlistId")
    int getTrackCount(long playlistId);

    /**
     * Audio ids in play order, for handing a playlist to the player.
     */
    @Query("SELECT audioId FROM tracks WHERE playlistId = :playlistId ORDER BY position")
    List<Long> getAudioIds(long playlistId);

    /**
     * COALESCE gives -1 for an empty playlist, so the first appended track gets position 0.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM tracks WHERE playlistId = :playlistId")
    int getLastTrackPosition(long playlistId);

    /**
     * Same rule for playlists: -1 when there are none, so the first gets 0.
     */
    @Query("SELECT COALESCE(MAX(position), -1) FROM playlists")
    int getLastPlaylistPosition();

    @Query("UPDATE playlists SET position = :position WHERE id = :id")
    void updatePlaylistPosition(long id, int position);

    @Query("UPDATE tracks SET position = :position WHERE id = :id")
    void updateTrackPosition(long id, int position);

    @Query("UPDATE playlists SET name = :name WHERE id = :id")
    void renamePlaylist(long id, String name);

    @Query("DELETE FROM playlists WHERE id = :id")
    void deletePlaylist(long id);

    @Query("DELETE FROM tracks WHERE playlistId = :playlistId")
    void deleteTracks(long playlistId);
}
