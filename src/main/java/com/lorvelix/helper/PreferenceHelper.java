/*
 * Base class for typed access to one SharedPreferences file, whose name a subclass supplies
 * through filename(). Every method reopens that file in private mode through the context captured
 * at construction. Each write uses its own editor and commits synchronously. Objects are
 * Java-serialized and stored as a Base64 string, and readObject reverses this with a type check. A
 * read of the wrong type for a key throws ClassCastException from SharedPreferences.
 */
package com.lorvelix.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvelix.utils.Base64Utils;
import com.lorvelix.utils.ContextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public abstract class PreferenceHelper {

    /**
     * Taken from ContextUtils once, in the constructor. ContextUtils must therefore be ready
     * before any subclass is instantiated.
     */
    private Context context;

    public PreferenceHelper() {
        this.context = ContextUtils.getContext();
    }

    /**
     * commit() writes to disk on the calling thread and blocks until done. Each call commits
     * exactly one key.
     */
    public void write(String key, int value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.putInt(key, value);
        preferences.commit();
    }

    public void write(String key, long value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.putLong(key, value);
        preferences.commit();
    }

    public void write(String key, boolean value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.putBoolean(key, value);
        preferences.commit();
    }

    public void write(String key, String value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.putString(key, value);
        preferences.commit();
    }

    /**
     * obj must be Serializable. Otherwise the IOException is caught, the editor is never
     * committed, and any earlier value under key stays as it was.
     */
    public void write(String key, Object obj) {
        try {
            SharedPreferences.Editor preferences = context.getSharedPreferences(
                    filename(), Context.MODE_PRIVATE).edit();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            String base64 = Base64Utils.encode(baos.toByteArray());
            preferences.putString(key, base64);
            preferences.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key is read as an empty string before decoding. Any IOException or
     * ClassNotFoundException while rebuilding the object is logged and turns into null.
     */
    public Object readObject(String key, Class<?> clz) {
        try {
            String base64 = context.getSharedPreferences(
                    filename(), Context.MODE_PRIVATE)
                    .getString(key, "");
            byte[] bytes = Base64Utils.decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            final Object obj = ois.readObject();
            // Accepts the object only if it is an instance of clz.
            if (clz.isInstance(obj)) {
                return obj;
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on a caught failure, and also when the decoded object is not a clz, including a
        // stored null.
        return null;
    }

    /**
     * Defaults to 0, so a stored 0 cannot be told apart from a missing key. Use the defValue
     * overload when that matters.
     */
    public int readInt(String key) {
        return context.getSharedPreferences(
                filename(),
                Context.MODE_PRIVATE).getInt(
                key, 0);
    }

    public int readInt(String key, int defValue) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getInt(
                        key, defValue);
    }

    public long readLong(String key) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getLong(
                        key, 0);
    }

    public long readLong(String key, long defValue) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getLong(
                        key, defValue);
    }

    /**
     * Defaults to false when the key is absent.
     */
    public boolean readBoolean(String key) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    public boolean readBoolean(String key, boolean defValue) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    /**
     * Returns null when the key is absent.
     */
    public String readString(String key) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getString(key, null);
    }

    public String readString(String key, String defValue) {
        return context.getSharedPreferences(filename(), Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    public void remove(String key) {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.remove(key);
        preferences.commit();
    }

    /**
     * Removes every key in this helper's file only. Other preference files are untouched.
     */
    public void clean() {
        SharedPreferences.Editor preferences = context.getSharedPreferences(
                filename(), Context.MODE_PRIVATE).edit();
        preferences.clear();
        preferences.commit();
    }

    /**
     * Must return the same name on every call, or reads and writes will land in different files.
     */
    protected abstract String filename();
}
