/*
 * Id and name are fixed at creation; the track count is filled in later.
 */
package app.common;

/** A genre row of the genres tab. */
public class Genre {
    public final long id;
    public final String name;
    public int trackCount;

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
