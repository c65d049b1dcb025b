/*
 * Pools reusable query objects that record bound arguments and replay them onto a real program.
 * obtain reuses the smallest pooled instance whose capacity fits the argument count, or builds a
 * new one, and sets its SQL and count. The bind methods store values per index, bindTo copies them
 * out, and release returns the instance, keyed by capacity, then trims the pool. obtain and
 * release touch the pool only under its lock.
 */
package app.db;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class PooledQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity; put replaces any instance already held under the same key, so the pool
     * keeps one object per capacity.
     */
    static final TreeMap<Integer, PooledQuery> queryPool = new TreeMap<Integer, PooledQuery>();
    private volatile String query;
    final double[] doubleValues;
    // Per-argument bind type: 1 null, 2 long, 3 double, 4 string, 5 blob
    private final int[] bindTypes;
    final byte[][] blobValues;
    final long[] longValues;
    final int capacity;
    final String[] stringValues;
    int argCount;

    private PooledQuery(int capacity) {
        this.capacity = capacity;
        // Arrays get capacity + 1 slots because bind indices are 1-based; index 0 is never used,
        // so valid indices run from 1 to capacity.
        int size = capacity + 1;
        this.bindTypes = new int[size];
        this.longValues = new long[size];
        this.doubleValues = new double[size];
        this.stringValues = new String[size];
        this.blobValues = new byte[size][];
    }

    public static PooledQuery obtain(String query, int argCount) {
        TreeMap<Integer, PooledQuery> treeMap = queryPool;
        synchronized (treeMap) {
            // Example: a pool holding capacities 2 and 5 gives the 5 for argCount 3; argCount 6
            // finds nothing and falls through to a new instance sized exactly 6.
            Map.Entry<Integer, PooledQuery> ceilingEntry = treeMap.ceilingEntry(argCount);
            if (ceilingEntry != null) {
                // Taken out of the pool, so the instance stays out until release puts it back.
                treeMap.remove(ceilingEntry.getKey());
                PooledQuery value = ceilingEntry.getValue();
                value.bind(query, argCount);
                return value;
            }
        }
        PooledQuery pooledQuery = new PooledQuery(argCount);
        pooledQuery.bind(query, argCount);
        return pooledQuery;
    }

    // Once the pool holds more than 15 entries, drop the largest ones until 10 remain.
    private static void trimPool() {
        TreeMap<Integer, PooledQuery> treeMap = queryPool;
        if (treeMap.size() > 15) {
            // Example: 16 entries gives 6 removals from the descending key set, leaving the 10
            // smallest capacities.
            int size = treeMap.size() - 10;
            Iterator<Integer> descendingIterator = treeMap.descendingKeySet().iterator();
            while (true) {
                int remaining = size - 1;
                if (size <= 0) {
                    return;
                }
                descendingIterator.next();
                descendingIterator.remove();
                size = remaining;
            }
        }
    }

    @Override
    public String getSql() {
        return this.query;
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        for (int index = 1; index <= this.argCount; index++) {
            // Type 0, the array default for a slot never bound, matches no branch, so nothing is
            // bound at that index.
            int type = this.bindTypes[index];
            if (type == 1) {
                program.bindNull(index);
            } else if (type == 2) {
                program.bindLong(index, this.longValues[index]);
            } else if (type == 3) {
                program.bindDouble(index, this.doubleValues[index]);
            } else if (type == 4) {
                program.bindString(index, this.stringValues[index]);
            } else if (type == 5) {
                program.bindBlob(index, this.blobValues[index]);
            }
        }
    }

    @Override
    public void close() {
    }

    /**
     * Earlier argument values are not reset here, so indices up to argCount need a fresh bind or
     * clearBindings before bindTo.
     */
    void bind(String query, int argCount) {
        this.query = query;
        this.argCount = argCount;
    }

    @Override
    public void bindString(int index, String value) {
        this.bindTypes[index] = 4;
        this.stringValues[index] = value;
    }

    @Override
    public void bindLong(int index, long value) {
        this.bindTypes[index] = 2;
        this.longValues[index] = value;
    }

    public void release() {
        TreeMap<Integer, PooledQuery> treeMap = queryPool;
        synchronized (treeMap) {
            treeMap.put(Integer.valueOf(this.capacity), this);
            // trimPool takes no lock of its own and relies on this synchronized block.
            trimPool();
        }
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.bindTypes[index] = 5;
        this.blobValues[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.bindTypes[index] = 1;
    }

    @Override
    public void clearBindings() {
        // Every type becomes null; long and double values stay in place but are not read while
        // their type is 1.
        Arrays.fill(this.bindTypes, 1);
        Arrays.fill(this.stringValues, null);
        Arrays.fill(this.blobValues, null);
    }

    @Override
    public void bindDouble(int index, double value) {
        this.bindTypes[index] = 3;
        this.doubleValues[index] = value;
    }
}
