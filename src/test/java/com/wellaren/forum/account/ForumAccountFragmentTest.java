/*
 * Robolectric tests of the account screen that MainActivity opens, run against the ForumServer
 * that ForumServerTest starts. Each test sets the server's config flags, stored credentials or
 * settings metadata, launches MainActivity and reads the account and forum cards, the menu and the
 * intents started. Changes made after launch show only after a reload, which these tests trigger
 * with the refresh item, onActivityResult with code 111 or a sign-out answer, followed by a wait
 * for loading to end.
 */
package com.wellaren.forum.account;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumStatistics;
import com.zizo.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest extends ForumServerTest {

	/**
	 * Asks Fresco's bitmap memory cache, so a test can wait until the image was decoded for
	 * display.
	 */
	private static boolean cached(ImageRequestBuilder image) {
		return Fresco.getImagePipeline().isInBitmapMemoryCache(image.build());
	}

	@Test
	public void openingShowsProgressThenBothCards() throws Exception {
		// Only create and start run, so the state before loading ends is checked: both cards
		// hidden, progress shown.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
		MainActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.card_account).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.card_forum).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
		// The rest of the lifecycle runs here, and loaded waits for the progress bar to go.
		loaded(controller.postCreate(null).resume().visible().get());
		View account = activity.findViewById(R.id.card_account);
		assertEquals(View.VISIBLE, account.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.card_forum).getVisibility());
		assertEquals("Account", text(account, R.id.card_header_title));
		// Signed out under the server's default config, the rows have empty values and read as
		// labels only.
		assertEquals(asList("Sign in", "Sign up"), rows(account));
		assertEquals(asList("Statistics"), rows(activity.findViewById(R.id.card_forum)));
		idleUntil(() -> cached(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)));
	}

	@Test
	public void darkThemeSelectsDarkLayouts() throws Exception {
		// Set before launch so the cards are built with the dark layouts.
		app.metadataManager.metadata.PrimaryBgColor = "DARK";
		View account = launchMain().findViewById(R.id.card_account);
		assertDark(account);
		idleUntil(() -> cached(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark)));
	}

	@Test
	public void signedInShowsUserAvatarAndMemberRows() throws Exception {
		// Stored before launch, so the first load signs in; a member also sees People, which the
		// guest in the first test did not.
		storeCredentials("alice", "wonderland");
		MainActivity activity = launchMain();
		View account = activity.findViewById(R.id.card_account);
		assertEquals("alice", text(account, R.id.card_header_title));
		assertEquals(asList("Messages", "Profile", "Sign out"), rows(account));
		assertEquals(asList("People", "Statistics"), rows(activity.findViewById(R.id.card_forum)));
		// The avatar URL is the one the server returned on sign-in.
		Uri avatar = Uri.parse(module().user.avatarUrl);
		idleUntil(() -> cached(ImageRequestBuilder.newBuilderWithSource(avatar)));
	}

	@Test
	public void wrongPasswordStaysSignedOutAndSignUpFollowsConfig() throws Exception {
		// The server refuses this password, so the header keeps its signed-out title; with
		// allowSignUp "0" the Sign up row is gone too.
		storeCredentials("alice", "wrong");
		server.data.getJSONObject("config").put("allowSignUp", "0");
		View account = launchMain().findViewById(R.id.card_account);
		assertEquals("Account", text(account, R.id.card_header_title));
		assertEquals(asList("Sign in"), rows(account));
	}

	@Test
	public void peopleRowFollowsGuestFlagAndHiddenSetting() throws Exception {
		server.data.getJSONObject("config").put("allowGuestPeople", "1");
		MainActivity activity = launchMain();
		assertEquals(asList("People", "Statistics"), rows(activity.findViewById(R.id.card_forum)));
		// Set on the module directly; after the refresh the hidden setting wins over the guest
		// flag.
		module().peopleHidden = true;
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		loaded(activity);
		assertEquals(asList("Statistics"), rows(activity.findViewById(R.id.card_forum)));
	}

	@Test
	public void refreshReloadsBothCardsAndIgnoresTapsWhileLoading() throws Exception {
		MainActivity activity = launchMain();
		// Counting starts after the first load. The second click comes while the first refresh is
		// still loading and is ignored: one rebuild of the signed-in card adds a header and three
		// rows, 4 views, while two rebuilds would add 8.
		int[] added = countAdded(activity.findViewById(R.id.card_account));
		storeCredentials("alice", "wonderland");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		loaded(activity);
		assertEquals(asList("Messages", "Profile", "Sign out"), rows(activity.findViewById(R.id.card_account)));
		assertEquals(4, added[0]);
	}

	@Test
	public void activityResult111ReloadsBothCards() throws Exception {
		MainActivity activity = launchMain();
		storeCredentials("alice", "wonderland");
		// Called directly on the fragment with result code 0, Activity.RESULT_CANCELED, yet both
		// cards reload.
		activity.getSupportFragmentManager().getFragments().get(0).onActivityResult(111, 0, null);
		loaded(activity);
		assertEquals(asList("Messages", "Profile", "Sign out"), rows(activity.findViewById(R.id.card_account)));
		assertEquals(asList("People", "Statistics"), rows(activity.findViewById(R.id.card_forum)));
	}

	@Test
	public void menuSearchFollowsSignInAndIconsContrastTheActionBar() throws Exception {
		MainActivity activity = launchMain();
		// Signed out under the default config, search is hidden.
		assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());
		// By the weights in ColorUtils.getContrastColor this yellow scores (255*299 + 235*587 +
		// 59*114) / 1000 = 220, not below 128, which gives black; the test expects the black icons
		// after the refresh.
		app.metadataManager.metadata.ActionBarBgColor = "#FFEB3B";
		storeCredentials("alice", "wonderland");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		loaded(activity);
		MenuItem search = menu(activity).findItem(R.id.menu_search);
		assertTrue(search.isVisible());
		assertEquals(R.drawable.ic_search_black_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu(activity).findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
	}

	@Test
	public void malformedActionBarColourIsLoggedAndMenuStillWorks() throws Exception {
		// Color.parseColor rejects this string; MainActivity.show catches the exception, logs it
		// under the tag "ErrorLogger" and still adds the fragment.
		app.metadataManager.metadata.ActionBarBgColor = "#XYZ";
		server.data.getJSONObject("config").put("allowGuestSearch", "1");
		MainActivity activity = launchMain();
		assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
		assertTrue(menu(activity).findItem(R.id.menu_search).isVisible());
		storeCredentials("alice", "wonderland");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		loaded(activity);
		assertEquals("alice", text(activity.findViewById(R.id.card_account), R.id.card_header_title));
	}

	@Test
	public void submittingASearchOpensTheSearchScreenAndCollapses() throws Exception {
		storeCredentials("alice", "wonderland");
		MainActivity activity = launchMain();
		MenuItem search = menu(activity).findItem(R.id.menu_search);
		// With the settings' own action bar colour the test expects the white icon.
		assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("rain", true);
		// The search screen is read from the app's shadow, not the activity's, as it is started
		// through the application context.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		assertEquals("rain", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertFalse(search.isActionViewExpanded());
	}

	/**
	 * Clicks a row and takes the intent the app started; every such intent must carry module id 1.
	 */
	private Intent tap(View card, String label) {
		row(card, label).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		return intent;
	}

	@Test
	public void rowTapsOpenTheirScreens() throws Exception {
		// With conversations "1" the signed-in account card gains a Conversations row.
		server.data.getJSONObject("config").put("conversations", "1");
		storeCredentials("alice", "wonderland");
		MainActivity activity = launchMain();
		View forum = activity.findViewById(R.id.card_forum);
		View account = activity.findViewById(R.id.card_account);
		assertEquals(ForumStatisticsActivity.class.getName(), tap(forum, "Statistics").getComponent().getClassName());
		assertEquals(ForumPeopleActivity.class.getName(), tap(forum, "People").getComponent().getClassName());
		assertEquals(ForumMessageActivity.class.getName(), tap(account, "Messages").getComponent().getClassName());
		assertEquals(ForumConversationActivity.class.getName(), tap(account, "Conversations").getComponent().getClassName());
		Intent profile = tap(account, "Profile");
		assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile extras carry the signed-in user's name and id as the server returned them.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
	}

	@Test
	public void signInAndSignUpOpenForResult() throws Exception {
		MainActivity activity = launchMain();
		View account = activity.findViewById(R.id.card_account);
		row(account, "Sign in").performClick();
		IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, signIn.requestCode);
		assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		row(account, "Sign up").performClick();
		IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, signUp.requestCode);
		assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
	}

	/**
	 * Idling the main looper runs the work the button's handler posted.
	 */
	private static void answerDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signOutYesEndsTheSessionAndNoKeepsIt() throws Exception {
		storeCredentials("alice", "wonderland");
		MainActivity activity = launchMain();
		row(activity.findViewById(R.id.card_account), "Sign out").performClick();
		// The negative button leaves the user and the stored credentials in place.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(module().isSignedIn());
		assertEquals("alice", app.forumCredentialManager.getUserName(module()));
		row(activity.findViewById(R.id.card_account), "Sign out").performClick();
		// After the positive button the module's user and the stored credentials are cleared once
		// the looper has idled, while ForumService's credentials and the search item change later,
		// hence the waits.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(module().user);
		assertNull(app.forumCredentialManager.getUserName(module()));
		assertNull(app.forumCredentialManager.getPassword(module()));
		idleUntil(() -> app.forumManager.userName == null && app.forumManager.password == null);
		idleUntil(() -> !menu(activity).findItem(R.id.menu_search).isVisible());
		// Called directly after sign-out, when ForumService no longer holds the module's session;
		// the test expects the server to count only guests online.
		ForumStatistics statistics = app.forumManager.getStatistics(module().id).data;
		assertEquals(statistics.guestOnline, statistics.totalOnline);
	}
}
