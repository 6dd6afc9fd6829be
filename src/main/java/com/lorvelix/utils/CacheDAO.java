package com.lorvelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Keeps objects across restarts as Gson JSON in a private SharedPreferences file, keyed by the
 * class name unless a key is given.
 */
public class CacheDAO {
    private static final String FILE_NAME = "cache_dao";
    private static CacheDAO sInstance;

    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    private CacheDAO() {
        mPreferences = ContextUtils.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CacheDAO getInstance() {
        if (sInstance == null) {
            sInstance = new CacheDAO();
        }
        return sInstance;
    }

    public <T> T getCache(Class<T> clazz) {
        return getCache(clazz.getName(), clazz);
    }

    /**
     * Null when nothing is stored under key or the stored JSON no longer fits clazz.
     */
    public <T> T getCache(String key, Class<T> clazz) {
        String json = mPreferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public <T> void saveCache(T t) {
        saveCache(t.getClass().getName(), t);
    }

    public <T> void saveCache(String key, T t) {
        mPreferences.edit().putString(key, mGson.toJson(t)).commit();
    }

    public <T> void removeCache(Class<T> clazz) {
        mPreferences.edit().remove(clazz.getName()).commit();
    }
}
