/*
 * Both fields are final and set only by the constructor.
 */
package app.music.model;

/** Songs to play and the position to start at (-1: the file is not in the media store yet). */
public class MediaTarget {
    public final long[] ids;
    public final int position;

    public MediaTarget(long[] ids, int position) {
        this.ids = ids;
        this.position = position;
    }
}
