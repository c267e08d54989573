/*
 * Stand-in for the forum server, which is not part of this code: a small HTTP server (the JDK's
 * own) serving one forum, at the URL that it is started on, from forum.json beside this file (its
 * config flags, members with passwords and avatar images, threads and their posts). It checks
 * passwords, keeps sessions (a "session" cookie), answers in JSON from its data and sessions,
 * refuses what it cannot serve with {"success": false, "message": ...}, and serves each member's
 * avatar from avatars/.
 *
 * Requests, under the forum's path: GET /config, POST /signin {"userName", "password"},
 * POST /signout, GET /statistics, GET /avatar/<member id>.png.
 *
 * Statistics:
 *   totalThreads  - threads in the data
 *   totalPosts    - posts in all threads
 *   totalMembers  - members in the data
 *   activeMembers - members who wrote at least one post
 *   guestOnline   - addresses that made a request without a live session in the last 15 minutes
 *   totalOnline   - live sessions (used in the last 15 minutes) plus guestOnline
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForumServer {
	static final long ONLINE_MILLIS = 15 * 60 * 1000;
	static final File DIR = new File("stubs/forumserver");

	/** The forum's data, as read from forum.json. */
	public final JSONObject data;
	private final String forumPath;
	private final HttpServer server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, Long> guestVisits = new ConcurrentHashMap<String, Long>();

	private static final class Session {
		final JSONObject member;
		volatile long seen = System.currentTimeMillis();

		Session(JSONObject member) {
			this.member = member;
		}
	}

	/** Starts serving the forum at forumUrl, such as http://127.0.0.1:8765/forum. */
	public static ForumServer start(String forumUrl) throws IOException, JSONException {
		return new ForumServer(new URL(forumUrl));
	}

	private ForumServer(URL url) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "forum.json").toPath()), StandardCharsets.UTF_8));
		forumPath = url.getPath();
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		Session session = session(exchange);
		if (session == null) {
			guestVisits.put(address, System.currentTimeMillis());
		} else {
			session.seen = System.currentTimeMillis();
		}
		try {
			if (!path.startsWith(forumPath + "/")) {
				refuse(exchange, 404, "No forum at " + path);
				return;
			}
			String request = path.substring(forumPath.length());
			if (request.equals("/config")) {
				answer(exchange, 200, ok().put("config", data.getJSONObject("config")));
			} else if (request.equals("/signin") && exchange.getRequestMethod().equals("POST")) {
				JSONObject credentials = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
				JSONObject member = member("name", credentials.optString("userName"));
				if (member == null || !member.getString("password").equals(credentials.optString("password"))) {
					refuse(exchange, 403, "Wrong user name or password");
					return;
				}
				String id = UUID.randomUUID().toString();
				sessions.put(id, new Session(member));
				guestVisits.remove(address);
				String avatarUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + forumPath + "/avatar/" + member.getLong("id") + ".png";
				JSONObject user = new JSONObject().put("userId", member.getLong("id")).put("userName", member.getString("name")).put("avatarUrl", avatarUrl);
				answer(exchange, 200, ok().put("session", id).put("user", user));
			} else if (request.equals("/signout") && exchange.getRequestMethod().equals("POST")) {
				if (session == null) {
					refuse(exchange, 403, "Not signed in");
					return;
				}
				sessions.values().remove(session);
				answer(exchange, 200, ok());
			} else if (request.equals("/statistics")) {
				answer(exchange, 200, ok().put("statistics", statistics()));
			} else if (request.matches("/avatar/\\d+\\.png")) {
				JSONObject member = member("id", request.replaceAll("\\D", ""));
				if (member == null) {
					refuse(exchange, 404, "No such member");
					return;
				}
				send(exchange, 200, "image/png", Files.readAllBytes(new File(DIR, "avatars/" + member.getString("avatar")).toPath()));
			} else {
				refuse(exchange, 404, "Cannot serve " + exchange.getRequestMethod() + " " + request);
			}
		} catch (JSONException | RuntimeException ex) {
			refuse(exchange, 400, "Bad request: " + ex.getMessage());
		}
	}

	private JSONObject statistics() throws JSONException {
		long now = System.currentTimeMillis();
		JSONArray threads = data.getJSONArray("threads");
		long posts = 0;
		Set<Long> authors = new HashSet<Long>();
		for (int i = 0; i < threads.length(); i++) {
			JSONArray threadPosts = threads.getJSONObject(i).getJSONArray("posts");
			posts += threadPosts.length();
			for (int j = 0; j < threadPosts.length(); j++) {
				authors.add(threadPosts.getJSONObject(j).getLong("author"));
			}
		}
		long live = sessions.values().stream().filter(s -> now - s.seen < ONLINE_MILLIS).count();
		long guests = guestVisits.values().stream().filter(seen -> now - seen < ONLINE_MILLIS).count();
		return new JSONObject().put("totalThreads", threads.length()).put("totalPosts", posts)
				.put("totalMembers", data.getJSONArray("members").length()).put("activeMembers", authors.size())
				.put("totalOnline", live + guests).put("guestOnline", guests);
	}

	/** The live session named by the request's "session" cookie, or null. */
	private Session session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Session session = cookie == null ? null : sessions.get(cookie.replaceFirst("^.*session=([^;]*).*$", "$1"));
		return session != null && System.currentTimeMillis() - session.seen < ONLINE_MILLIS ? session : null;
	}

	private JSONObject member(String key, String value) throws JSONException {
		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getString(key).equals(value)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static void refuse(HttpExchange exchange, int code, String message) throws IOException {
		try {
			answer(exchange, code, new JSONObject().put("success", false).put("message", message));
		} catch (JSONException ex) {
			throw new IOException(ex);
		}
	}

	private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
		send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
