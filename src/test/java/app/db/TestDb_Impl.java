/*
 * Supplies TestDb's open helper and invalidation tracker. The helper creates the app table on
 * first open at schema version 1, the tracker watches that one table, and clearAllTables empties
 * it.
 */
package app.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** What Room's annotation processor would write for TestDb; Room finds it by this name. */
public class TestDb_Impl extends TestDb {
    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        // The column names and types must match what DbTest inserts and reads
                        // back.
                        db.execSQL("CREATE TABLE app (name TEXT, uid INTEGER, weight REAL, icon BLOB)");
                    }

                    @Override
                    public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Names the one table so the tracker can report changes to it.
        return new InvalidationTracker(this, "app");
    }

    @Override
    public void clearAllTables() {
        // DELETE rather than DROP keeps the table, so later queries still find it.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM app");
    }
}
