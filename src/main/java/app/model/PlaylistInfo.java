/*
 * Immutable playlist record; the no-arg form uses -1 for id, position and count. The constructor
 * takes count before position.
 */
package app.model;

public class PlaylistInfo {

	public final long playlistId;
	public final String name;
	public final int position;
	public final int count;

	public PlaylistInfo() {
		playlistId = -1;
		name = "";
		position = -1;
		count = -1;
	}

	public PlaylistInfo(long id, String name, int count, int position) {
		playlistId = id;
		this.name = name;
		this.position = position;
		this.count = count;
	}
}
