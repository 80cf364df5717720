package com.orhanobut.hawk;

import android.content.Context;

/**
 * Replacement for Hawk 1.x's builder. The encryption method and the log level are accepted and
 * ignored: values are stored as plain JSON and nothing is logged.
 */
public class HawkBuilder {

    public enum EncryptionMethod {
        NO_ENCRYPTION
    }

    private final Context mContext;
    private SqliteStorage mStorage;

    HawkBuilder(Context context) {
        mContext = context;
    }

    public static SqliteStorage newSqliteStorage(Context context) {
        return new SqliteStorage(context);
    }

    public HawkBuilder setEncryptionMethod(EncryptionMethod method) {
        return this;
    }

    public HawkBuilder setStorage(SqliteStorage storage) {
        mStorage = storage;
        return this;
    }

    public HawkBuilder setLogLevel(LogLevel logLevel) {
        return this;
    }

    /**
     * Without a storage set, the SQLite storage of the init context is used.
     */
    public void build() {
        Hawk.setStorage(mStorage != null ? mStorage : newSqliteStorage(mContext));
    }
}
