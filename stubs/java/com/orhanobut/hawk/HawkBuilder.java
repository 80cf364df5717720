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

    private SqliteStorage mStorage;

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

    public void build() {
        Hawk.setStorage(mStorage);
    }
}
