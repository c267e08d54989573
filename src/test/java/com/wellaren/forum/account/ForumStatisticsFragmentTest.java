package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.StatisticsItem;
import com.wellaren.model.forum.ForumModule;
import com.zizo.weather.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest extends ForumServerTest {

	/**
	 * Passes the module id as the ARG_MODULE_ID extra, runs the whole lifecycle through setup()
	 * and hands the activity to the base's loaded().
	 */
	private ForumStatisticsActivity launchStatistics() throws InterruptedException {
		Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", module().id);
		return loaded(Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get());
	}

	/**
	 * Each added thread has an empty posts array, so only the thread count changes; posts and
	 * active members stay as they were.
	 */
	private void addThreads(int count) throws Exception {
		JSONArray threads = server.data.getJSONArray("threads");
		for (int i = 0; i < count; i++) {
			threads.put(new JSONObject().put("title", "Thread " + i).put("posts", new JSONArray()));
		}
	}

	@Test
	public void statisticsRowOpensTheScreenWithOneRowPerCounter() throws Exception {
		// The intent is taken from the main screen's Statistics row, so the test also checks that
		// this row starts the screen with the extras it needs.
		row(launchMain().findViewById(R.id.card_forum), "Statistics").performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// With the config cleared, loading must fetch it again; the assertion after loading proves
		// it did.
		module().config = null;
		addThreads(1232);
		// Only create() and start() run here, so loading is still under way: progress shows and
		// the card and empty view are hidden.
		ActivityController<ForumStatisticsActivity> controller = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).create().start();
		ForumStatisticsActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		loaded(controller.postCreate(null).resume().visible().get());
		assertNotNull(module().config);
		View card = activity.findViewById(R.id.card_statistics_stats);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("Statistics", text(card, R.id.card_header_title));
		// The expected 1,234 means the data held 2 threads before the 1232 added, shown with a
		// grouping comma.
		assertEquals(asList("Threads 1,234", "Posts 3", "Members 3", "Members active 2", "Online 1", "Guests online 1"), rows(card));
	}

	@Test
	public void darkThemeSelectsDarkLayouts() throws Exception {
		app.metadataManager.metadata.PrimaryBgColor = "DARK";
		View card = launchStatistics().findViewById(R.id.card_statistics_stats);
		assertDark(card);
	}

	@Test
	public void refusalsUnreachableServersAndEmptyAnswersShowTheEmptyView() throws Exception {
		// With a config present the refusal comes from the statistics request itself.
		module().config = new ForumModule.Config();
		module().url = module().url.replace("/forum", "/elsewhere");
		ForumStatisticsActivity activity = launchStatistics();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
		assertEquals("No forum at /elsewhere/statistics", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		// A second JDK server on a free loopback port (port 0) always answers success with an
		// empty statistics object.
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", exchange -> {
			byte[] body = "{\"success\": true, \"statistics\": {}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		empty.start();
		module().url = "http://" + empty.getAddress().getHostString() + ":" + empty.getAddress().getPort() + "/forum";
		// First an answer with no counters, then the same server stopped: unreachable.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			// Hiding the empty view first makes the next assertion prove that this refresh showed
			// it again.
			activity.findViewById(R.id.empty).setVisibility(View.GONE);
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			loaded(activity);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
			assertNull(ShadowToast.getLatestToast());
			// After the first pass the server is stopped, so the second refresh cannot connect;
			// both cases show the empty view with no toast.
			empty.stop(0);
		}
	}

	@Test
	public void longValuesAreCutAndATapToastsTheFullValue() throws Exception {
		ForumStatisticsActivity activity = launchStatistics();
		ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
		// StatisticsCard is an inner class, so it is built through the fragment it belongs to.
		ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
		StatisticsItem item = new StatisticsItem();
		item.label = "Posts";
		// A 25-character value is cut to its first 19 characters plus "...", as the next assertion
		// shows.
		item.value = "9,223,372,036,854,775,807";
		card.items = asList(item);
		card.init();
		CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
		view.replaceCard(card);
		assertEquals(asList("Posts 9,223,372,036,854,7..."), rows(view));
		((ViewGroup) view).getChildAt(1).performClick();
		assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAndActivityResultReloadTheCardInPlace() throws Exception {
		ForumStatisticsActivity activity = launchStatistics();
		assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu(activity).findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
		CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
		Card first = view.getCard();
		int[] added = countAdded(view);
		addThreads(1);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// Two refreshes before one loaded() must still leave the new rows in the same view, with a
		// new Card in it.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		loaded(activity);
		assertEquals("Threads 3", rows(view).get(0));
		assertEquals(7, added[0]);
		assertNotSame(first, view.getCard());
		addThreads(1);
		// Request code 111 with result 0 and no data makes the fragment reload; one more thread
		// gives "Threads 4".
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
		loaded(activity);
		assertEquals("Threads 4", rows(view).get(0));
	}
}
