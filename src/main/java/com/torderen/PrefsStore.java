/*
 * Caches typed values read from SharedPreferences and batches writes. Each getter reads a key from
 * storage once and afterwards serves the cached value. Setters update the cache and write through
 * an editor that is either applied at once or kept as pendingEditor, so deferred writes share one
 * editor until a committing write or flush applies them. Level JSON has its own cache under keys
 * prefixed LevelJson_. The constructor allows only one instance for the process.
 */
package com.torderen;

import android.content.SharedPreferences;

import java.util.HashMap;

public abstract class PrefsStore {
    /**
     * Set by the first construction. Any later construction throws.
     */
    private static PrefsStore instance;

    private final SharedPreferences prefs;
    /**
     * Editor that holds deferred writes, or null when nothing is pending; getEditor hands it to
     * the next write so changes accumulate.
     */
    private volatile SharedPreferences.Editor pendingEditor;
    private final HashMap<String, Boolean> boolCache;
    private final HashMap<String, Integer> intCache;
    private final HashMap<String, Long> longCache;
    private final HashMap<String, String> stringCache;
    private volatile HashMap<String, String> levelJsonCache = new HashMap<String, String>();

    public PrefsStore(SharedPreferences prefs) {
        if (instance != null) {
            throw new IllegalStateException("This must be implemented as singleton (create use get() and initIfNeedeAndGet(Context) in extending class).");
        }
        instance = this;
        this.prefs = prefs;
        boolCache = new HashMap<String, Boolean>();
        intCache = new HashMap<String, Integer>();
        longCache = new HashMap<String, Long>();
        stringCache = new HashMap<String, String>();
    }

    /**
     * With commit true, apply writes the editor out in the background and clears the pending
     * editor, including any earlier deferred changes it held. With commit false, the editor is
     * kept for later writes.
     */
    private synchronized void applyOrDefer(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.apply();
            pendingEditor = null;
        } else {
            pendingEditor = editor;
        }
    }

    private synchronized SharedPreferences.Editor getEditor() {
        return pendingEditor != null ? pendingEditor : prefs.edit();
    }

    private synchronized void writeBoolean(String key, Boolean value, boolean commit) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putBoolean(key, value);
        }
        applyOrDefer(editor, commit);
    }

    private synchronized void writeInt(String key, Integer value, boolean commit) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        applyOrDefer(editor, commit);
    }

    private synchronized void writeLong(String key, Long value, boolean commit) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value);
        }
        applyOrDefer(editor, commit);
    }

    private synchronized void writeString(String key, String value, boolean commit) {
        SharedPreferences.Editor editor = getEditor();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        applyOrDefer(editor, commit);
    }

    public synchronized void flush() {
        if (pendingEditor != null) {
            pendingEditor.apply();
            pendingEditor = null;
        }
    }

    /**
     * Asks storage directly, so a deferred write that has not been applied yet is not seen here.
     */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * The default is cached as if it were stored. After getBoolean(k, true) on a missing key,
     * getBoolean(k, false) still returns true until k is set.
     */
    public boolean getBoolean(String key, boolean defValue) {
        if (!boolCache.containsKey(key)) {
            boolCache.put(key, prefs.getBoolean(key, defValue));
        }
        return boolCache.get(key);
    }

    public int getInt(String key, int defValue) {
        if (!intCache.containsKey(key)) {
            intCache.put(key, prefs.getInt(key, defValue));
        }
        return intCache.get(key);
    }

    public long getLong(String key, long defValue) {
        if (!longCache.containsKey(key)) {
            longCache.put(key, prefs.getLong(key, defValue));
        }
        return longCache.get(key);
    }

    public String getString(String key, String defValue) {
        if (!stringCache.containsKey(key)) {
            stringCache.put(key, prefs.getString(key, defValue));
        }
        return stringCache.get(key);
    }

    /**
     * For a missing level, null is cached and containsKey then stays true, so storage is not read
     * again until setLevelJson or clearLevelJson changes the entry.
     */
    public String getLevelJson(String levelName) {
        String finalKey = "LevelJson_" + levelName;
        if (!levelJsonCache.containsKey(finalKey)) {
            levelJsonCache.put(finalKey, prefs.getString(finalKey, null));
        }
        return levelJsonCache.get(finalKey);
    }

    public synchronized void clearLevelJson(String levelName) {
        String finalKey = "LevelJson_" + levelName;
        // Caches null rather than removing the entry, and deletes the stored key at once.
        levelJsonCache.put(finalKey, null);
        writeString(finalKey, null, true);
    }

    public void setBoolean(String key, Boolean value) {
        // Applies immediately, which also flushes any deferred writes sharing the pending editor.
        setBooleanWithCommit(key, value, true);
    }

    public void setBooleanWithCommit(String key, Boolean value, boolean doCommit) {
        // A null value drops the key from both the cache and storage, so the next get returns its
        // default.
        if (value == null) {
            boolCache.remove(key);
        } else {
            boolCache.put(key, value);
        }
        writeBoolean(key, value, doCommit);
    }

    public void setInt(String key, Integer value) {
        setIntWithCommit(key, value, true);
    }

    public void setIntWithCommit(String key, Integer value, boolean doCommit) {
        if (value == null) {
            intCache.remove(key);
        } else {
            intCache.put(key, value);
        }
        writeInt(key, value, doCommit);
    }

    public void setLong(String key, Long value) {
        setLongWithCommit(key, value, true);
    }

    public void setLongWithCommit(String key, Long value, boolean doCommit) {
        if (value == null) {
            longCache.remove(key);
        } else {
            longCache.put(key, value);
        }
        writeLong(key, value, doCommit);
    }

    public void setString(String key, String value) {
        setStringWithCommit(key, value, true);
    }

    public void setStringWithCommit(String key, String value, boolean doCommit) {
        if (value == null) {
            stringCache.remove(key);
        } else {
            stringCache.put(key, value);
        }
        writeString(key, value, doCommit);
    }

    /**
     * Updates the cache first, then writes or defers according to doCommit.
     */
    public synchronized void setLevelJson(String levelName, String value, boolean doCommit) {
        String finalKey = "LevelJson_" + levelName;
        levelJsonCache.put(finalKey, value);
        writeString(finalKey, value, doCommit);
    }
}
