package app.db;

import androidx.room.RoomDatabase;

/** A Room database of one table, app (name, uid, weight, icon), for the tests. */
public abstract class TestDb extends RoomDatabase {
}
