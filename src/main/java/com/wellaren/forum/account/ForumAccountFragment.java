/*
 * Shows one forum module's account screen as two cards: an account card whose rows depend on
 * sign-in state, and a forum info card with people and statistics rows. When the activity is
 * created, the fragment resolves the module from its id argument, hides both cards and starts
 * LoadCardsTask. That task loads the config and signs in with stored credentials when needed, then
 * rebuilds both cards from the module's current state and rebuilds the options menu. Every row
 * carries a string key that its click listener maps to a forum activity, and all inner classes
 * share the moduleId and forumModule fields. Sign-out clears the user and the stored credentials,
 * then runs SignOutTask in the background.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zizo.weather.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject;
import it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the search view's query and close listener in
 * onCreateOptionsMenu, so submitted searches come straight back here.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Set in onCreate from the activity's application context; every later callback dereferences
	 * it, so nothing may use it before onCreate runs.
	 */
	protected ApplicationContext applicationContext;
	/**
	 * Read from the "ARG_MODULE_ID" argument and passed along as the same extra in every intent
	 * this fragment starts.
	 */
	protected long moduleId;
	/**
	 * Shared by the card adapters and both tasks, which read and write its config and user fields,
	 * so each rebuilt card reflects whatever state the last load or sign-out left.
	 */
	private ForumModule forumModule;
	/**
	 * Stays null until the options menu is built; onQueryTextSubmit collapses it after launching a
	 * search.
	 */
	protected MenuItem searchMenuItem = null;
	private SearchView searchView;
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Holds the latest load so refresh can check its status before starting another.
	 */
	private LoadCardsTask cardsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called and the search and
		// refresh items never appear.
		this.setHasOptionsMenu(true);
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the exact string "DARK" selects the dark layout; any other value gets the light
		// one. The same test picks row layouts and title colours further down.
		if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
			return inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			return inflater.inflate(R.layout.forum_account_light, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get arguments
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		forumModule = applicationContext.forumManager.getForumModule(moduleId);

		{
			// Both cards are looked up through the activity's view tree and kept hidden until the
			// first load's onPostExecute fills them, so an empty card is never shown.
			accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
			accountCard.setVisibility(View.GONE);
			forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
			forumCard.setVisibility(View.GONE);
			
			// Started only after both card views are found, because onPostExecute writes into
			// accountCard and forumCard.
			cardsTask = new LoadCardsTask();
			cardsTask.execute();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Rerun whenever the menu is invalidated, which LoadCardsTask does after each load, so
		// search visibility follows the latest sign-in state.
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);
			// Search is offered only when guests may search or a user is signed in, and only
			// inside MainActivity; in every other case the item is hidden and the icons keep their
			// defaults.
			if ((forumModule.isGuestSearchAllowed() || forumModule.isSignedIn()) && (getActivity() instanceof MainActivity)) {
				searchMenuItem.setVisible(true);
				searchView = (SearchView) searchMenuItem.getActionView();
				try {
					searchView.setIconifiedByDefault(true);
					searchView.setQueryHint(getString(R.string.search_hint));
					// Searchable info comes from the hosting activity's component. This inner try
					// logs any setup failure, so the icon colouring below still runs.
					SearchManager searchManager = (SearchManager) applicationContext.getSystemService(Context.SEARCH_SERVICE);
					if (searchManager != null) {
						SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
						searchView.setSearchableInfo(info);
					}
					searchView.setOnQueryTextListener(this);
					searchView.setOnCloseListener(this);
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}

				// ActionBarBgColor must be a string Color.parseColor accepts, or it throws and the
				// outer catch logs it. If getContrastColor returns WHITE for the bar colour, both
				// icons switch to white; for any other result they switch to black.
				int color = Color.parseColor(applicationContext.metadataManager.metadata.ActionBarBgColor);
				if (ColorUtils.getContrastColor(color) == Color.WHITE) {
					refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
					searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
				}
			} else {
				searchMenuItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A new load starts only when none exists or the last one has FINISHED, so a refresh
			// tapped mid-load is ignored. Every item, refresh included, still reaches the
			// superclass.
			if (cardsTask == null || cardsTask.status == BackgroundTask.BackgroundTaskStatus.FINISHED) {
				cardsTask = new LoadCardsTask();
				cardsTask.execute();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 reloads the cards here; any other code passes through untouched.
		if (requestCode == 111) {

			cardsTask = new LoadCardsTask();
			cardsTask.execute();
		} 
	}
	
	@Override
	public boolean onClose() {
		// Returning false leaves the SearchView to perform its own close handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query and module id go to ForumSearchActivity. Collapsing afterwards shuts the
		// expanded search view, and returning true marks the submit as handled.
		Intent intent = new Intent(applicationContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		applicationContext.startActivity(intent);
		searchMenuItem.collapseActionView();
		return true;

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// No handling on each keystroke; false lets the SearchView do its default.
		return false;
	}
	
	
	/**
	 * Runs in three steps: onPreExecute shows the progress bar, doInBackground calls
	 * loadAccountState, and onPostExecute rebuilds both cards. The Boolean result is ignored, so
	 * the cards are rebuilt from the module's current state even after a failed load.
	 */
	private class LoadCardsTask extends BackgroundTask {

		@Override
		protected void onPreExecute() {
			try {
				// getView() can be null here; the resulting exception is caught and logged rather
				// than stopping the load.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected Object doInBackground() {
			return loadAccountState();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The fragment may be detached by the time the background work ends. Returning early
			// avoids touching the activity, strings or views it no longer has.
			if (!isAdded()) return;
			{
				// A fresh adapter is built on each load so its header and rows are recomputed from
				// forumModule. setCard is used the first time and replaceCard afterwards, once the
				// view already holds a card.
				final AccountCardArrayAdapter mCardArrayAdapter = new AccountCardArrayAdapter(applicationContext);
				mCardArrayAdapter.init();
				if (accountCard.getCard() == null) {
					accountCard.setCard(mCardArrayAdapter);
				} else {
					accountCard.replaceCard(mCardArrayAdapter);
				}
				accountCard.setVisibility(View.VISIBLE);
			}
			{
				// Same rebuild as the account card, so the people row appears or disappears with
				// the latest config and sign-in state.
				final ForumInfoCardArrayAdapter mCardArrayAdapter = new ForumInfoCardArrayAdapter(applicationContext);
				mCardArrayAdapter.init();
				if (forumCard.getCard() == null) {
					forumCard.setCard(mCardArrayAdapter);
				} else {
					forumCard.replaceCard(mCardArrayAdapter);
				}
				forumCard.setVisibility(View.VISIBLE);
			}
			// The load may have signed in: rebuild the menu so that search follows the sign-in state.
			getActivity().supportInvalidateOptionsMenu();
			// fade out the progress bar once the cards are shown
			try {
				// The fade alone does not change visibility; the listener sets the bar to GONE
				// when the animation ends so it does not take up space.
				if (getView() != null) {
					final ProgressBar bar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out_fast);
					fadeOut.setAnimationListener(new ProgressBarAnimationListener(bar));
					bar.startAnimation(fadeOut);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}			
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Loads the config only when it is missing, and signs in only when no user is held. Stored
		 * credentials are handed to forumManager only if it has none already. For example, on a
		 * first open with saved credentials and no user, it runs loadConfig, setCredentials with
		 * the saved pair, then signIn; on a later refresh with a user present it does nothing. Any
		 * exception is logged and turns the result into false.
		 */
		private Boolean loadAccountState() {
			try {
				if (forumModule.config == null) {
					applicationContext.forumManager.loadConfig(moduleId);
				}
				if (forumModule.user == null) {
					if (!applicationContext.forumManager.hasCredentials()) {
						String username = applicationContext.forumCredentialManager.getUserName(forumModule);
						String password = applicationContext.forumCredentialManager.getPassword(forumModule);
						applicationContext.forumManager.setCredentials(username, password);
					}
	
					applicationContext.forumManager.signIn(moduleId);
				}
	
				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
		}
	}
	
	/**
	 * Only the end of the fade matters: it hides the progress bar it was given.
	 */
	final class ProgressBarAnimationListener implements Animation.AnimationListener {
		private ProgressBar bar;

		public ProgressBarAnimationListener(ProgressBar bar) {
			this.bar = bar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			bar.setVisibility(View.GONE);
		}

	}
    
	/**
	 * The forum info card, titled with the forum string, holds one or two rows depending on config
	 * and sign-in state.
	 */
	public class ForumInfoCardArrayAdapter extends CardWithList {
	    private List<ListObject> cards;
	    
	    public ForumInfoCardArrayAdapter(Context context) {
			super(context);
		}
	    
	    @Override
		protected CardHeader initCardHeader() {
			ForumInfoCardHeader header = new ForumInfoCardHeader(mContext);
			header.mTitle = getString(R.string.forum);
			return header;
		}

		@Override
		protected void initCard() {
			a(false);
		}
		
		@Override
	    protected List<ListObject> initChildren() {
			
			cards = new ArrayList<ListObject>();
						
			// The people row needs a loaded config, people not hidden, and either allowGuestPeople
			// exactly "1" or a signed-in user. Statistics is always added after it, so the list
			// holds either statistics alone or people then statistics.
			if (forumModule.config != null && !forumModule.isPeopleHidden()
					&& ((forumModule.config.allowGuestPeople != null && forumModule.config.allowGuestPeople.equals("1")) || forumModule.isSignedIn())) {
				{
					ForumInfoCard card = new ForumInfoCard(this);
					card.label = getString(R.string.people);
					card.key = "PEOPLE";
					card.iconResId = R.drawable.ic_group_grey600_48dp;
					cards.add(card);
				}
			}		
			{
				ForumInfoCard card = new ForumInfoCard(this);
				card.label = getString(R.string.statistics);
				card.key = "STATISTICS";
				card.iconResId = R.drawable.ic_view_list_grey600_18dp;
				cards.add(card);
			}
			
			return cards;
		}

		@Override
		public View a(ListObject cardChildItem, View view) {
			TextView labelView = (TextView) view.findViewById(R.id.row_label);
			TextView valueView = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			final ForumInfoCard card = (ForumInfoCard) cardChildItem;
			labelView.setText(card.label);
			valueView.setText(card.value);
			icon.setImageResource(card.iconResId);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}
		
		@Override
		public int getChildLayoutId() {
			// Row layout follows the same "DARK" rule as the fragment layout.
			if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
		
		/**
		 * initCardHeader sets only the title and never avatarUrl, so for this header the empty-URL
		 * branch hides the avatar view.
		 */
		public class ForumInfoCardHeader extends CardHeader {
			public String avatarUrl;

			public ForumInfoCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view) {
				if (view != null) {
					SimpleDraweeView avatarImageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (avatarImageView != null) {
						if (TextUtils.isEmpty(avatarUrl)) {
							avatarImageView.setVisibility(View.GONE);
						} else {
							try {
								// Reusing the old controller lets Fresco update the existing view.
								// Tap-to-retry is off, and any failure building the request is
								// logged instead of breaking the header.
								DraweeController avatarController = Fresco
										.newDraweeControllerBuilder()
										.setOldController(avatarImageView.getController())
										.setTapToRetryEnabled(false)
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).build();

								avatarImageView.setController(avatarController);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}

					TextView mTitleView = (TextView) view
							.findViewById(R.id.card_header_title);
					if (mTitleView != null) {
						mTitleView.setText(mTitle);
						// The title colour comes from the theme resources chosen by the same
						// "DARK" test.
						if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
							mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				}
			}

		}

	    /**
	     * One forum info row; its key picks the activity that opens on click, and a key matching
	     * no branch does nothing.
	     */
	    public class ForumInfoCard extends DefaultListObject {
	    	public String label;
			public String value;
			public int iconResId;
			public String key;
			
			public ForumInfoCard(Card parent) {
				super(parent);
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void a(ListObject item) {
						ForumInfoCard card = (ForumInfoCard) item;
						// Keys are compared with equals on card.key, so it must never be null;
						// every row built in initChildren sets one.
						if (card.key.equals("STATISTICS")) {
							Intent intent = new Intent(applicationContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} else if (card.key.equals("PEOPLE")) {
							Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} 
					}
				});
			}
	    }

	}
	
	/**
	 * The account card: its title, avatar and rows all follow forumModule's sign-in state at the
	 * moment init runs.
	 */
	public class AccountCardArrayAdapter extends CardWithList {
	    private List<ListObject> cards;
	    
	    public AccountCardArrayAdapter(Context context) {
			super(context);
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountCardHeader header = new AccountCardHeader(mContext); 
			// A signed-in user with a non-empty name gets that name and their avatar URL in the
			// header. Otherwise the header shows the generic account title and leaves the avatar
			// URL unset.
			if (forumModule.isSignedIn() && !TextUtils.isEmpty(forumModule.user.userName)) {
				header.mTitle = forumModule.user.userName;
				header.avatarUrl = forumModule.user.avatarUrl;
			} else {
				header.mTitle = getString(R.string.account);
			}
			return header;
		}

		@Override
		protected void initCard() {
			a(false);
		}
		
		@Override
	    protected List<ListObject> initChildren() {
			
			cards = new ArrayList<ListObject>();
			// When signed out, the rows are sign-in, plus sign-up if allowSignUp is exactly "1".
			// When signed in, they are messages and conversations (each only if supported), then
			// profile, then sign-out. Example: signed in, with messages supported and
			// conversations not, gives messages, profile, sign-out.
			if (!forumModule.isSignedIn()) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.sign_in);
					card.key = "SIGNIN";
					card.iconResId = R.drawable.ic_person_grey600_18dp;
					cards.add(card);
				}
			}
			if (!forumModule.isSignedIn() && forumModule.config != null && forumModule.config.allowSignUp != null
					&& forumModule.config.allowSignUp.equals("1")) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.sign_up);
					card.key = "SIGNUP";
					card.iconResId = R.drawable.ic_person_grey600_18dp;
					cards.add(card);
				}
			}
						
			if (forumModule.isSignedIn() && forumModule.isMessageSupported()) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.messages);
					card.key = "MESSAGE";
					card.iconResId = R.drawable.ic_message_grey600_18dp;
					cards.add(card);
				}
			}
			if (forumModule.isSignedIn() && forumModule.isConversationSupported()) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.conversations);
					card.key = "CONVERSATION";
					card.iconResId = R.drawable.ic_message_grey600_18dp;
					cards.add(card);
				}
			}
			if (forumModule.isSignedIn()) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.profile);
					card.key = "PROFILE";
					card.iconResId = R.drawable.ic_account_circle_grey600_48dp;
					cards.add(card);
				}
			}
			if (forumModule.isSignedIn()) {
				{
					AccountCard card = new AccountCard(this);
					card.label = getString(R.string.sign_out);
					card.key = "SIGNOUT";
					card.iconResId = R.drawable.ic_person_grey600_18dp;
					cards.add(card);
				}				
			}
			
			return cards;
		}

		@Override
		public View a(ListObject cardChildItem, View view) {
			TextView labelView = (TextView) view.findViewById(R.id.row_label);
			TextView valueView = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			final AccountCard card = (AccountCard) cardChildItem;
			labelView.setText(card.label);
			valueView.setText(card.value);
			icon.setImageResource(card.iconResId);
			icon.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}
		
		@Override
		public int getChildLayoutId() {
			if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
		
		public class AccountCardHeader extends CardHeader {
			public String avatarUrl;

			public AccountCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void a(View view) {
				if (view != null) {
					SimpleDraweeView avatarImageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (avatarImageView != null) {
						try {
							// With no avatar URL, a default avatar drawable matched to the theme
							// is loaded by resource id; otherwise the remote URL is loaded.
							// Everything sits inside the try, so a bad URL is only logged.
							if (TextUtils.isEmpty(avatarUrl)) {
								if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
									DraweeController avatarController = Fresco
											.newDraweeControllerBuilder()
											.setOldController(avatarImageView.getController())
											.setTapToRetryEnabled(false)
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.build();
									avatarImageView.setController(avatarController);
								} else {
									DraweeController avatarController = Fresco
											.newDraweeControllerBuilder()
											.setOldController(avatarImageView
													.getController())
											.setTapToRetryEnabled(false)
											.setImageRequest(ImageRequestBuilder
													.newBuilderWithResourceId(R.drawable.default_avatar_light)
													.build()).build();
									avatarImageView.setController(avatarController);
								}
							} else {

								DraweeController avatarController = Fresco
										.newDraweeControllerBuilder()
										.setOldController(avatarImageView.getController())
										.setTapToRetryEnabled(false)
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build()).build();

								avatarImageView.setController(avatarController);
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}

					TextView mTitleView = (TextView) view
							.findViewById(R.id.card_header_title);
					if (mTitleView != null) {
						mTitleView.setText(mTitle);
						if (applicationContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
							mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							mTitleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
						}
					}

				}
			}

		}

		/**
		 * One account row; the key decides what its click does.
		 */
		public class AccountCard extends DefaultListObject {
			public String label;
			public String value;
			public int iconResId;
			public String key;
			
			public AccountCard(Card parent) {
				super(parent);
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void a(ListObject item) {
						AccountCard card = (AccountCard) item;
						if (card.key.equals("MESSAGE")) {
							Intent intent = new Intent(applicationContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} else if (card.key.equals("CONVERSATION")) {
							Intent intent = new Intent(applicationContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} else if (card.key.equals("SETTINGS")) {
							Intent intent = new Intent(applicationContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} else if (card.key.equals("PEOPLE")) {
							Intent intent = new Intent(applicationContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							applicationContext.startActivity(intent);
						} else if (card.key.equals("PROFILE")) {
							// Sign-in is checked again at click time, because the user may have
							// changed since the card was built; the profile intent carries the
							// user's name and id.
							if (forumModule.isSignedIn()) {
								Intent intent = new Intent(applicationContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", forumModule.user.userName);
								intent.putExtra("ARG_USER_ID", forumModule.user.userId);
								applicationContext.startActivity(intent);
							}
						} else if (card.key.equals("SIGNIN")) {
							// Sign-in and sign-up start through the hosting activity with request
							// codes 3 and 7, so their results arrive at the activity's
							// onActivityResult.
							Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 3);
						} else if (card.key.equals("SIGNUP")) {
							Intent intent = new Intent(applicationContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (card.key.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; choosing no just closes the
							// dialog.
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getString(R.string.sign_out_prompt))
							.setPositiveButton(
									getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Clears the module's user and the stored user name
											// and password, starts SignOutTask in the background,
											// then asks the host to refresh navigation. The cast
											// requires the host to be a MainActivity.
											forumModule.user = null;
											applicationContext.forumCredentialManager
													.setUserName(forumModule, null);
											applicationContext.forumCredentialManager
													.setPassword(forumModule, null);
											new SignOutTask().execute();
											((MainActivity) getActivity()).refreshNavigation();
										}
									})
							.setNegativeButton(
									getString(R.string.no),
									null).show();												
						}
					}
				});
			}			
		}
	}
		
	/**
	 * Performs the forum sign-out off the UI thread, then drops the user name and password
	 * forumManager holds.
	 */
	private class SignOutTask extends BackgroundTask {
		private boolean succeeded;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			// The credential fields are cleared only after signOut returns, so that call runs with
			// them still set; its result is kept in succeeded.
			succeeded = applicationContext.forumManager.signOut(moduleId);
			applicationContext.forumManager.userName = null;
			applicationContext.forumManager.password = null;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				isAdded();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

		}

		@Override
		protected void onCancelled() {
		}
	}
	
}
