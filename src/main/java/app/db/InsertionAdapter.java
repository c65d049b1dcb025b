package app.db;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class InsertionAdapter<T> extends SharedStatement {
    public InsertionAdapter(h_2 database) {
        super(database);
    }

    protected abstract void bind(SqlStatement statement, T entity);

    /**
     * The statement is released in the finally block, so it goes back even when bind or
     * executeInsert throws.
     */
    public final void insert(T entity) {
        SqlStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }
}
