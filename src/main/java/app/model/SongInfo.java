/*
 * Immutable track record; the constructor stores albumId as trackId and albumName as title,
 * ignoring the other arguments.
 */
package app.model;

public class SongInfo {

	public final long trackId;
	public final String title;
	public final String path;

	public SongInfo() {
		trackId = -1;
		title = "";
		path = "";
	}

	public SongInfo(long albumId, String albumName, String path, long artistId, int count, int year) {

		trackId =  albumId;
		title = albumName;
		this.path = path;
	}
}
