/*
 * Scopes a SharedPreferences store to keys that begin with a prefix plus "_", so callers read and
 * write short names. Reads and puts forward to the wrapped store and editor with the prefix
 * prepended, while getAll keeps only matching keys and strips the prefix from them. A wrapper is
 * both a SharedPreferences and an Editor, so wrappers can nest. The iterator and list creator
 * build child wrappers with prefixes "0", "1" and so on. For example, child 2 under prefix "songs"
 * stores key "k" as "songs_2_k". Puts stay pending on the shared editor until commit or apply is
 * called.
 */
package com.garvotix.music.core.data.legacy;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SharedPreferencesWrapper  implements SharedPreferences, SharedPreferences.Editor,IData, Iterable<SharedPreferencesWrapper>{
    public static final String DIVIDER = "_";
    SharedPreferences sp;
    Editor editor;
    /**
     * Holds the prefix with the divider already appended, so every method concatenates it
     * directly; passing "a" stores "a_".
     */
    String prefix;

    public SharedPreferencesWrapper(SharedPreferences sp, Editor editor, String prefix) {
        this.sp = sp;
        this.editor = editor;
        this.prefix = prefix + DIVIDER;
    }

    @Override
    public Map<String, ?> getAll() {
        // Copies the store's map before filtering, so the loop runs over a separate map rather
        // than the one getAll returned.
        Map<String, ?> source = new HashMap(sp.getAll());

        Map<String, Object> all = new HashMap();
        Object o;

        // strip the prefix from keys and store them in the result
        for (String k : source.keySet()) {
            // skip keys that don't start with the prefix
            if (k.startsWith(prefix)) {
                o = source.get(k);
                // Example: with prefix "a_", key "a_vol" is returned as "vol", and key "b_vol" is
                // left out.
                all.put(k.substring(prefix.length()), o);
            }
        }

        return all;
    }

    @Override
    public String getString(String s, String s2) {
        return sp.getString(prefix + s, s2);
    }

    @Override
    public Set<String> getStringSet(String s, Set<String> strings) {
        return sp.getStringSet(prefix + s, strings);
    }

    @Override
    public int getInt(String s, int i) {
        return sp.getInt(prefix + s, i);
    }

    @Override
    public void setString(String key, String value) {
        putString(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        putLong(key, value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return sp.getLong(prefix + key, defaultValue);
    }

    @Override
    public void setInt(String key, int value) {
        putInt(key, value);
    }

    @Override
    public float getFloat(String s, float v) {
        return sp.getFloat(prefix + s,v);
    }

    @Override
    public boolean getBoolean(String s, boolean b) {
        return sp.getBoolean(prefix + s,b);
    }

    @Override
    public boolean contains(String s) {
        return sp.contains(prefix + s);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public Editor edit() {
        // Returns this wrapper rather than a new editor, so every edit call shares the one wrapped
        // editor and its pending changes.
        return this;
    }

    @Override
    public Editor putString(String s, String s2) {
        editor.putString(prefix + s,s2);
        return this;
    }

    @Override
    public Editor putStringSet(String s, Set<String> strings) {
        editor.putStringSet(prefix + s, strings);
        return this;
    }

    @Override
    public Editor putInt(String s, int i) {
        editor.putInt(prefix + s,i);
        return this;
    }

    @Override
    public Editor putLong(String s, long l) {
        editor.putLong(prefix + s,l);
        return this;
    }

    @Override
    public Editor putFloat(String s, float v) {
        editor.putFloat(prefix + s,v);
        return this;
    }

    @Override
    public Editor putBoolean(String s, boolean b) {
        editor.putBoolean(prefix + s,b);
        return this;
    }

    @Override
    public Editor remove(String s) {
        editor.remove(prefix + s);
        return this;
    }

    @Override
    public Editor clear() {
        // Removes only the keys under this prefix, found through getAll, and leaves every other
        // key in the store; the removals take effect on commit or apply.
        for (String k : getAll().keySet())
            remove(k);

        return this;
    }

    @Override
    public boolean commit() {
        return editor.commit();
    }

    @Override
    public void apply() {
        editor.apply();
    }

    @Override
    public Iterator<SharedPreferencesWrapper> iterator() {
        return new Iterator<SharedPreferencesWrapper>() {
            int nextIndex = 0;

            @Override
            public boolean hasNext() {
                // Is true when the child at the next index has at least one stored key, so
                // iteration ends at the first index with none. For example, stored indices 0, 1
                // and 3 yield only 0 and 1.
                return new SharedPreferencesWrapper(SharedPreferencesWrapper.this,SharedPreferencesWrapper.this,nextIndex+"").getAll().size()>0;
            }

            @Override
            public SharedPreferencesWrapper next() {
                // Does not check hasNext; each call returns the child for the current index and
                // then advances it.
                SharedPreferencesWrapper sharedPreferencesWrapper = new SharedPreferencesWrapper(SharedPreferencesWrapper.this,SharedPreferencesWrapper.this,nextIndex+"");
                nextIndex++;
                return sharedPreferencesWrapper;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove not supported!");
            }
        };
    }

    public double getDouble(String key, double def) {
        try {
            // The default is passed as its string form, so a missing key parses back to def. A
            // stored value that fails to parse is caught and also returns def; for example, "1.5"
            // gives 1.5 and "abc" gives def.
            return Double.valueOf(getString(key, "" + def));
        } catch (Exception e) {
            return def;
        }
    }

    public Editor putDouble(String s, double v){
        // Stores the double as a string, for example 0.25 becomes "0.25", which getDouble parses
        // back.
        return putString(s,""+v);
    }

    public ListCreator<SharedPreferencesWrapper> listCreator(){
        return new ListCreator<SharedPreferencesWrapper>() {
            int nextIndex = 0;

            @Override
            public SharedPreferencesWrapper next() {
                // As in the iterator, each next call returns the child for the next index starting
                // at "0", but it makes no check on whether that child holds keys.
                SharedPreferencesWrapper sharedPreferencesWrapper = new SharedPreferencesWrapper(SharedPreferencesWrapper.this,SharedPreferencesWrapper.this,nextIndex+"");
                nextIndex++;
                return sharedPreferencesWrapper;
            }
        };
    }
}
