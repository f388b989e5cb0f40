/*
 * Immutable album record; the no-arg form gives ids of -1 and empty names, and the full
 * constructor discards artworkId, albumArt, count and year.
 */
package app.model;

public class AlbumInfo {

	public final long albumId;
	public final long artistId;
	public final String albumName;
	public final String artistName;

	public AlbumInfo() {
		albumId = -1;
		artistId = -1;
		albumName = "";
		artistName = "";
	}

	public AlbumInfo(long albumId, long artistId, long artworkId, String albumName, String albumArt, String artistName, int count, int year) {

		this.albumId = albumId;
		this.artistId = artistId;
		this.albumName = albumName;
		this.artistName = artistName;
	}
}
