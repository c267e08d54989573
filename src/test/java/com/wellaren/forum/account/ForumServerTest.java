/*
 * Base for the Robolectric screen tests: before each test it takes the app object and starts a
 * ForumServer listening at the forum module's URL from the settings, and stops it afterwards, so
 * ForumService's requests reach it. The static helpers let tests wait on the main looper, read a
 * card as text rows or find a row by label, reach the action bar's menu and count the views a card
 * gains. storeCredentials writes to the app's ForumCredentialManager, not to ForumService.
 */
package com.wellaren.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.zizo.weather.R;

import forumserver.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the forum server stand-in on the settings' address; helpers to drive and read the screens. */
public abstract class ForumServerTest {
	protected ApplicationContext app;
	protected ForumServer server;

	@Before
	public void startServer() throws Exception {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// The URL comes from the settings' forum module, the same one ForumService sends its
		// requests to.
		server = ForumServer.start(module().url);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected ForumModule module() {
		return app.metadataManager.metadata.forumModule;
	}

	protected void storeCredentials(String userName, String password) {
		app.forumCredentialManager.setUserName(module(), userName);
		app.forumCredentialManager.setPassword(module(), password);
	}

	protected MainActivity launchMain() throws InterruptedException {
		// setup() runs create through visible; loaded then waits for the background load.
		return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** Runs the main looper until the activity's progress bar is gone. */
	protected static <A extends Activity> A loaded(A activity) throws InterruptedException {
		idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		return activity;
	}

	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Each pass sleeps 10 ms of real time, letting background threads progress, then runs 50
		// ms of main-looper time; 1000 passes allow about 10 s of real and 50 s of looper time.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked once more, so a condition still false after the last pass fails the test.
		assertTrue(done.getAsBoolean());
	}

	/** Each row of a card as "label value". */
	protected static List<String> rows(View card) {
		List<String> rows = new ArrayList<String>();
		ViewGroup group = (ViewGroup) card;
		// Child 0 is skipped as the header. A row with an empty value gives e.g. "Sign in" plus "
		// " plus "", which trims to "Sign in".
		for (int i = 1; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			rows.add((text(row, R.id.row_label) + " " + text(row, R.id.row_value)).trim());
		}
		return rows;
	}

	/** A card built from the dark layouts: white title and row labels. */
	protected static void assertDark(View card) {
		assertEquals(Color.WHITE, ((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) card.findViewById(R.id.row_label)).getCurrentTextColor());
	}

	protected static View row(View card, String label) {
		ViewGroup group = (ViewGroup) card;
		for (int i = 1; i < group.getChildCount(); i++) {
			if (text(group.getChildAt(i), R.id.row_label).equals(label)) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + label);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	/** Counts the views added to a card view from now on: a card's header and rows. */
	protected static int[] countAdded(View card) {
		// An array, so the anonymous listener can change the count the caller holds; removals are
		// not counted.
		int[] added = {0};
		((ViewGroup) card).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				added[0]++;
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		return added;
	}
}
