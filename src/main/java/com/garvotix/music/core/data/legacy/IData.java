/*
 * Declares paired setters and getters for long, int and String values under string keys; each
 * getter also takes a _default value.
 */
package com.garvotix.music.core.data.legacy;

/** Typed key-value storage (SharedPreferencesWrapper, IntentData). */
public interface IData {
    void setLong(String key, long value);

    long getLong(String key, long _default);

    void setInt(String key, int value);

    int getInt(String key, int _default);

    void setString(String key, String value);

    String getString(String key, String _default);
}
