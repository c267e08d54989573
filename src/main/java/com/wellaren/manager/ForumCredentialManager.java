/*
 * Stores the two strings in the private "forum_credentials" preferences under the module id plus a
 * suffix, e.g. module 1 uses "1.userName" and "1.password"; the getters give null for a key never
 * set or since cleared.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumModule;

/** Keeps each forum module's user name and password across starts; null clears one. */
public class ForumCredentialManager {
	private final SharedPreferences preferences;

	public ForumCredentialManager(Context context) {
		preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumModule module) {
		return preferences.getString(module.id + ".userName", null);
	}

	public String getPassword(ForumModule module) {
		return preferences.getString(module.id + ".password", null);
	}

	public void setUserName(ForumModule module, String userName) {
		put(module.id + ".userName", userName);
	}

	public void setPassword(ForumModule module, String password) {
		put(module.id + ".password", password);
	}

	private void put(String key, String value) {
		// Removing the key brings back the getters' null default instead of storing a null value;
		// apply saves asynchronously.
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}
}
