/*
 * Runs a selection built by SqlClauseHelper.append against an in-memory SQLite table, checking
 * both the text it produces and the rows it selects.
 */
package common.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A plain Application: these classes need nothing of MyApplication.
@RunWith(RobolectricTestRunner.class)
public class SqlClauseHelperTest {

    /** The track lists' selection: the id stays a ? argument, the minimum length is appended. */
    @Test
    public void durationClauseSelectsOnlyLongerTracksOfTheArtist() {
        // create(null) opens an in-memory database, discarded by close() at the end.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist_id INTEGER, duration INTEGER)");
        db.execSQL("INSERT INTO audio VALUES (1, 7, 20000), (2, 7, 45000), (3, 8, 90000)");
        StringBuilder selection = new StringBuilder();
        // The minimum is written into the text as a number, while artist_id stays a placeholder
        // bound below. With 7 bound, row 1 fails the minimum (20000 is not over 30000) and row 3
        // belongs to artist 8, leaving only row 2.
        SqlClauseHelper.append("artist_id=? AND duration > ", 30000, selection);
        assertEquals("artist_id=? AND duration > 30000", selection.toString());

        Cursor c = db.query("audio", new String[]{"_id"}, selection.toString(), new String[]{"7"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getLong(0));
        c.close();
        db.close();
    }
}
