/*
 * Serves boolean, long and double settings from Firebase Remote Config when its is_server_param
 * value is true. Otherwise it reads them from a string cache backed by SharedPreferences, then
 * from the supplied defaults, and finally returns false or 0. fetch activates fetched remote
 * values and copies every key into the cache and preferences, and setDefaults reloads the cache
 * from preferences. setConfig and setDefaults work in either order, since each passes the defaults
 * on once both exist, but fetch needs setConfig to have run first.
 */
package com.torderen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.GameHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to encapsulate settings retrieved from Firebase's remote config or a local cache when unavailable
 */
public class RemoteConfigStore implements GameHost.ValueReader {

	private FirebaseRemoteConfig firebaseConfig;
	private Map<String, String> cachedStrings;
	private Map<String, Object> defaults;
	private SharedPreferences prefs;

	/**
	 * Replaces the whole in-memory cache with every non-null preference converted with toString,
	 * skipping null or empty keys.
	 */
	private void loadCachedValues(GameHost gameHost) {
		if (prefs == null)
			prefs = gameHost.getActivity().getSharedPreferences("remoteConfigPrefs", Context.MODE_PRIVATE);
		Map<String, String> cachedValues = new HashMap<>();
		Map<String, ?> sharedPrefsValues = prefs.getAll();
		for (Map.Entry<String,?> entry : sharedPrefsValues.entrySet()) {
			if (entry.getKey() == null || entry.getKey().length() <= 0 || entry.getValue() == null)
				continue;
			cachedValues.put(entry.getKey(), entry.getValue().toString());
		}
		cachedStrings = cachedValues;
	}

	private void saveCachedValues(GameHost gameHost) {
		if (prefs == null)
			prefs = gameHost.getActivity().getSharedPreferences("remoteConfigPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Empty values are removed from preferences instead of stored, and keys missing from
		// cachedStrings stay untouched. apply writes asynchronously.
		for (Map.Entry<String,String> entry : cachedStrings.entrySet()) {
			if(entry.getKey() == null || entry.getKey().length() == 0)
				continue;
			if(entry.getValue() == null || entry.getValue().length() == 0) {
				editor.remove(entry.getKey());
			} else {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.apply();
	}

	@Override
	public boolean getBoolean(String key) {
		if (firebaseConfig != null && firebaseConfig.getBoolean("is_server_param"))
			return firebaseConfig.getBoolean(key);
		if (cachedStrings != null && cachedStrings.containsKey(key)) {
			try {
				// parseBoolean never throws and returns false for anything but "true", ignoring
				// case, so a cached key always decides the result and defaults are never reached.
				return Boolean.parseBoolean(cachedStrings.get(key));
			} catch (Exception e) {
				//ignore
			}
		}
		if (defaults != null && defaults.containsKey(key)) {
			try {
				return Boolean.parseBoolean(defaults.get(key).toString());
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Override
	public long getLong(String key) {
		if (firebaseConfig != null && firebaseConfig.getBoolean("is_server_param"))
			return firebaseConfig.getLong(key);
		if (cachedStrings != null && cachedStrings.containsKey(key)) {
			try {
				// A cached value that isn't a valid long falls through to defaults, e.g. "12.5"
				// fails here and the default is used.
				return Long.parseLong(cachedStrings.get(key));
			} catch (Exception e) {
				//ignore
			}
		}
		if (defaults != null && defaults.containsKey(key)) {
			try {
				// A key mapped to null makes toString throw, which is caught and returns 0.
				return Long.parseLong(defaults.get(key).toString());
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public double getDouble(String key) {
		if (firebaseConfig != null && firebaseConfig.getBoolean("is_server_param"))
			return firebaseConfig.getDouble(key);
		if (cachedStrings != null && cachedStrings.containsKey(key)) {
			try {
				return Double.parseDouble(cachedStrings.get(key));
			} catch (Exception e) {
				//ignore
			}
		}
		if (defaults != null && defaults.containsKey(key)) {
			try {
				return Double.parseDouble(defaults.get(key).toString());
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public void fetch(GameHost gameHost) {
		// Activates the last fetched values before they are read below.
		firebaseConfig.activateFetched();
		// copy all current remote values and store them as the local cache
		Set<String> keys = firebaseConfig.getKeysByPrefix("");
		Map<String,String> cacheCopy = new HashMap<>();
		for (String key: keys) {
			cacheCopy.put(key, firebaseConfig.getString(key));
		}
		this.cachedStrings = cacheCopy;
		saveCachedValues(gameHost);
	}

	public FirebaseRemoteConfig getConfig() {
		return firebaseConfig;
	}

	public void setDefaults(Map<String, Object> defaults, GameHost host) {
		this.defaults = defaults;
		if (firebaseConfig != null)
			firebaseConfig.setDefaults(defaults);
		// The cache is loaded only here and in fetch, so until one of them has run the getters
		// skip it.
		loadCachedValues(host);
	}

	public void setConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
		this.firebaseConfig = firebaseRemoteConfig;
		if (defaults != null)
			firebaseRemoteConfig.setDefaults(defaults);
	}

}
