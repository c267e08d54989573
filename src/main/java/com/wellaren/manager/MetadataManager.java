package com.wellaren.manager;

import android.content.Context;

import com.wellaren.model.forum.ForumModule;
import com.zizo.weather.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/** Reads the app's settings (res/raw/settings.json): theme colours and the forum module. */
public class MetadataManager {
	public final Metadata metadata = new Metadata();

	public static class Metadata {
		/** "DARK" selects the dark layouts; any other value the light ones. */
		public String PrimaryBgColor;
		/** The action bar colour, #RRGGBB. */
		public String ActionBarBgColor;
		public ForumModule forumModule;
	}

	public MetadataManager(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
			JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			metadata.PrimaryBgColor = settings.getString("PrimaryBgColor");
			metadata.ActionBarBgColor = settings.getString("ActionBarBgColor");
			JSONObject forum = settings.getJSONObject("forum");
			metadata.forumModule = new ForumModule(forum.getLong("id"), forum.getString("url"), forum.getBoolean("hidePeople"));
		} catch (IOException | JSONException ex) {
			throw new IllegalStateException("Unreadable settings", ex);
		}
	}
}
