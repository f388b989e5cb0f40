/*
 * Plain carrier of one tag write: callers fill every field through the constructor, and writeTags
 * reads them one by one.
 */
package app.audio.player.core.model;

import java.io.File;

/**
 * What to write into one audio file's tag (ActivityHelper.writeTags): the text fields of the tag
 * editor's save, or the artwork of its album-art change. Null text fields are left as they are.
 */
public class EditRequest {
    public String artist;
    public String album;
    public String title;
    /** Image to embed as the album art; null keeps the file's art. */
    public File artwork;
    /**
     * Path of the audio file that is read, changed and committed back.
     */
    public String filePath;
    /** Album id of the song (-1 when the save does not touch the art). */
    public long albumId;
    /**
     * Written only when above 0; 0 or a negative value leaves the file's track number as it is.
     */
    public int track;
    /**
     * Same rule as track: only a positive year is written.
     */
    public int year;
    /**
     * Null keeps the tag's composer, and an empty string clears it.
     */
    public String composer;

    /** The last argument is null at every caller and is not kept. */
    public EditRequest(String artist, String album, String title, File artwork, String filePath,
                       long albumId, int track, int year, String composer, String unused) {
        this.artist = artist;
        this.album = album;
        this.title = title;
        this.artwork = artwork;
        this.filePath = filePath;
        this.albumId = albumId;
        this.track = track;
        this.year = year;
        this.composer = composer;
    }
}
