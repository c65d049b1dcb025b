/*
 * Robolectric tests of InsertionAdapter and PooledQuery against an in-memory Room database built
 * from TestDb. One test inserts two rows through an adapter that supplies its own SQL and binding.
 * The others check how the static query pool behaves. A released PooledQuery serves a later,
 * smaller request and binds only that request's arguments. After sixteen releases of capacities 1
 * to 16, the pool holds ten entries whose largest key is 10.
 */
package app.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    /**
     * allowMainThreadQueries is needed because these tests query on the test's own thread, which
     * Room otherwise refuses.
     */
    private final TestDb db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), TestDb.class)
            .allowMainThreadQueries().build();

    @Test
    public void theInsertionAdapterInsertsEveryEntity() {
        InsertionAdapter<Object[]> adapter = new InsertionAdapter<Object[]>(db) {
            @Override
            protected String createQuery() {
                return "INSERT INTO app (name, uid) VALUES (?, ?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object[] app) {
                statement.bindString(1, (String) app[0]);
                // The Integer is unboxed and widened to long; an element of another type would
                // throw ClassCastException.
                statement.bindLong(2, (Integer) app[1]);
            }
        };
        adapter.insert(new Object[]{"mail", 10101});
        adapter.insert(new Object[]{"game", 10102});

        // ORDER BY uid makes the check independent of insertion order, since 10101 sorts before
        // 10102.
        Cursor cursor = db.query("SELECT name, uid FROM app ORDER BY uid", null);
        assertTrue(cursor.moveToNext());
        assertEquals("mail", cursor.getString(0));
        assertEquals(10101, cursor.getInt(1));
        assertTrue(cursor.moveToNext());
        assertEquals("game", cursor.getString(0));
        assertFalse(cursor.moveToNext());
    }

    @Test
    public void aPooledQueryBindsEveryTypeAndOnlyItsOwnArguments() {
        // queryPool is static, so it is cleared to stop queries released by other tests from being
        // handed out here.
        PooledQuery.queryPool.clear();
        PooledQuery query = PooledQuery.obtain("SELECT ?, ?, ?, ?, ?", 5);
        query.bindLong(1, 10101);
        query.bindString(2, "mail");
        query.bindDouble(3, 1.5);
        query.bindBlob(4, new byte[]{1, 2});
        query.bindNull(5);
        Cursor cursor = db.query(query);
        assertTrue(cursor.moveToFirst());
        assertEquals(10101, cursor.getLong(0));
        assertEquals("mail", cursor.getString(1));
        assertEquals(1.5, cursor.getDouble(2), 0);
        assertArrayEquals(new byte[]{1, 2}, cursor.getBlob(3));
        assertTrue(cursor.isNull(4));
        // Releasing returns the query to the pool, which is what lets the obtain below hand it
        // back.
        query.release();

        // The released query serves a smaller one, and binds only that one's arguments.
        PooledQuery again = PooledQuery.obtain("SELECT ?, ?", 2);
        // A query obtained with capacity 5 serves this request for 2 arguments.
        assertSame(query, again);
        again.bindString(1, "game");
        cursor = db.query(again);
        assertTrue(cursor.moveToFirst());
        assertEquals("game", cursor.getString(0));
        // Two columns, not five, shows that the five binds from the first use are not carried into
        // the second query.
        assertEquals(2, cursor.getColumnCount());
        // again has not been released, so the pool is empty and obtain must build a new query.
        assertNotSame(again, PooledQuery.obtain("SELECT ?", 1));
    }

    @Test
    public void thePoolKeepsTheTenSmallestOncePastFifteen() {
        PooledQuery.queryPool.clear();
        // Each query is released right after it is obtained, so each capacity from 1 to 16 goes
        // through the pool once.
        for (int capacity = 1; capacity <= 16; capacity++) {
            PooledQuery.obtain("SELECT 1", capacity).release();
        }
        assertEquals(10, PooledQuery.queryPool.size());
        // lastKey is the largest key of the sorted pool; 10 means the ten smallest capacities were
        // kept and 11 to 16 were dropped.
        assertEquals(10, (int) PooledQuery.queryPool.lastKey());
    }
}
