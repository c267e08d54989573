/*
 * Sends each request to the module's URL plus a path and parses the JSON reply whatever the HTTP
 * status. signIn posts the in-memory credentials and, on success, keeps the session and the user;
 * every later request to that module sends the session as a cookie until signOut drops it.
 * loadConfig fills the module's config, and getStatistics wraps the reply in a Result instead of
 * throwing on a refusal.
 */
package com.wellaren.service;

import android.text.TextUtils;

import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks HTTP to each module's forum server, which answers in JSON: {"success": true, ...} or
 * {"success": false, "message": "..."}. Holds the credentials in memory and the server's session
 * of each module.
 */
public class ForumService {
	/**
	 * One user name and password serve every module; signIn reads them at call time.
	 */
	public String userName;
	public String password;
	private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
	/**
	 * Module id to session token, written by signIn, read by request and cleared by signOut.
	 */
	private final Map<Long, String> sessions = new ConcurrentHashMap<Long, String>();

	public static class Result<T> {
		public boolean success;
		public T data;
		public String message;
	}

	/**
	 * Modules are keyed by id, so a later module with the same id replaces an earlier one.
	 */
	public ForumService(ForumModule... forumModules) {
		for (ForumModule module : forumModules) {
			modules.put(module.id, module);
		}
	}

	public ForumModule getForumModule(long moduleId) {
		return modules.get(moduleId);
	}

	public void setCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public boolean hasCredentials() {
		// TextUtils.isEmpty treats null and an empty string alike, so both fields must be
		// non-empty.
		return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
	}

	/** Reads the forum's config into the module; a refusal or an unreachable server throws. */
	public void loadConfig(long moduleId) throws IOException, JSONException {
		ForumModule module = getForumModule(moduleId);
		JSONObject answer = request(module, "/config", null);
		if (!answer.optBoolean("success")) {
			throw new IOException(answer.optString("message"));
		}
		JSONObject json = answer.getJSONObject("config");
		ForumModule.Config config = new ForumModule.Config();
		// A flag the server omits stays null, which the module's checks treat as off because they
		// compare with "1".
		config.allowGuestPeople = json.optString("allowGuestPeople", null);
		config.allowSignUp = json.optString("allowSignUp", null);
		config.allowGuestSearch = json.optString("allowGuestSearch", null);
		config.messages = json.optString("messages", null);
		config.conversations = json.optString("conversations", null);
		// The config is swapped in only after every field is read.
		module.config = config;
	}

	/** Signs in with the credentials, if any; the module's user is set only when the server agrees. */
	public void signIn(long moduleId) throws IOException, JSONException {
		// Without credentials nothing is sent and the module's user keeps its value.
		if (!hasCredentials()) {
			return;
		}
		ForumModule module = getForumModule(moduleId);
		JSONObject credentials = new JSONObject().put("userName", userName).put("password", password);
		JSONObject answer = request(module, "/signin", credentials);
		// A refusal throws nothing and leaves the module's user as it was.
		if (answer.optBoolean("success")) {
			sessions.put(moduleId, answer.getString("session"));
			JSONObject json = answer.getJSONObject("user");
			ForumModule.User user = new ForumModule.User();
			user.userId = json.getLong("userId");
			user.userName = json.getString("userName");
			user.avatarUrl = json.optString("avatarUrl", null);
			module.user = user;
		}
	}

	/** Ends the module's session on the server; true when the server agreed. */
	public boolean signOut(long moduleId) {
		try {
			// The && skips the request when there is no session. The session is removed only in
			// finally, after the request has carried it as a cookie, and it is removed also when
			// the server refuses or the call fails.
			return sessions.containsKey(moduleId)
					&& request(getForumModule(moduleId), "/signout", new JSONObject()).optBoolean("success");
		} catch (IOException | JSONException ex) {
			ErrorLogger.log(ex);
			return false;
		} finally {
			sessions.remove(moduleId);
		}
	}

	/** The forum's counters; a refusal gives success false with the server's message. */
	public Result<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
		JSONObject answer = request(getForumModule(moduleId), "/statistics", null);
		Result<ForumStatistics> result = new Result<ForumStatistics>();
		result.success = answer.optBoolean("success");
		result.message = answer.optString("message", null);
		JSONObject json = answer.optJSONObject("statistics");
		if (json != null) {
			ForumStatistics statistics = new ForumStatistics();
			statistics.totalThreads = counter(json, "totalThreads");
			statistics.totalPosts = counter(json, "totalPosts");
			statistics.totalMembers = counter(json, "totalMembers");
			statistics.activeMembers = counter(json, "activeMembers");
			statistics.totalOnline = counter(json, "totalOnline");
			statistics.guestOnline = counter(json, "guestOnline");
			result.data = statistics;
		}
		return result;
	}

	private static Long counter(JSONObject json, String name) throws JSONException {
		// A missing counter becomes null rather than 0, e.g. an answer without guestOnline leaves
		// that field null.
		return json.has(name) ? json.getLong(name) : null;
	}

	/** GETs path, or POSTs body when there is one, with the module's session; returns the JSON answer. */
	private JSONObject request(ForumModule module, String path, JSONObject body) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(module.url + path).openConnection();
		String session = sessions.get(module.id);
		if (session != null) {
			connection.setRequestProperty("Cookie", "session=" + session);
		}
		if (body != null) {
			// Enabling output and writing the body makes HttpURLConnection send a POST; without a
			// body it stays a GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// Codes from 400 up read the error stream, so a server's JSON refusal is still parsed
		// instead of getInputStream throwing.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}
}
