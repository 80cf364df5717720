package com.orhanobut.hawk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Replacement for the Hawk 1.x key-value store, with the members the app calls. Values are kept
 * as Gson JSON in SQLite together with their class name, and for a non-empty collection the class
 * of its first element ("java.util.LinkedList<a.b.Item>"), so lists and playlists come back as the
 * classes that were put. Nothing is encrypted and nothing is logged (see HawkBuilder).
 */
public final class Hawk {

    private static final Gson GSON = new Gson();
    private static SqliteStorage sStorage;

    private Hawk() {
    }

    public static HawkBuilder init(Context context) {
        return new HawkBuilder();
    }

    static void setStorage(SqliteStorage storage) {
        sStorage = storage;
    }

    public static <T> void put(String key, T value) {
        String type = value.getClass().getName();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    type += "<" + item.getClass().getName() + ">";
                    break;
                }
            }
        }
        sStorage.put(key, type, GSON.toJson(value));
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static <T> T get(String key) {
        return get(key, null);
    }

    public static <T> T get(String key, T defaultValue) {
        String[] stored = sStorage.get(key);
        if (stored == null) {
            return defaultValue;
        }
        return GSON.fromJson(stored[1], toType(stored[0]));
    }

    private static Type toType(String name) {
        try {
            int open = name.indexOf('<');
            if (open < 0) {
                return Class.forName(name);
            }
            return TypeToken.getParameterized(Class.forName(name.substring(0, open)),
                    Class.forName(name.substring(open + 1, name.length() - 1))).getType();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Stored type not found: " + name, e);
        }
    }
}
