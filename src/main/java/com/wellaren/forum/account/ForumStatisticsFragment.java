/*
 * Shows a forum module's statistics in a card list, loading them off the main thread and reloading
 * on demand. onActivityCreated reads the module id, hides both the card and the empty view, and
 * starts a LoadStatisticsTask; the refresh menu item and onActivityResult start new tasks. The
 * task fetches statistics through the shared ForumService, turns each non-null counter into a
 * StatisticsItem, hands the list to a StatisticsCard and fades out the spinner. StatisticsCard
 * builds one StatisticsRow per item and picks dark or light row layouts from the theme, as the
 * fragment layout does.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.StatisticsItem;
import com.wellaren.model.forum.ForumModule;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.service.ForumService;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zizo.weather.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class ForumStatisticsFragment extends Fragment {

	/**
	 * The most recent load; refresh replaces it only once it has reached FINISHED, so taps during
	 * a load do not stack tasks.
	 */
	private LoadStatisticsTask task;
	private TextView emptyView;
	private CardViewNative statisticsCard;

	/**
	 * Set from the activity in onCreate; every later step reads the theme config and forumService
	 * through it, so it must exist before onCreateView runs.
	 */
	protected ApplicationContext appContext;

	private ForumModule forumModule;

	protected long moduleId;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this onCreateOptionsMenu is not called and the refresh item never appears.
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = null;
		// Only the exact value "DARK" selects the dark layout; any other value falls to the light
		// one.
		if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
			layout = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			layout = inflater.inflate(R.layout.forum_statistics_light, null);
		}

		return layout;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The id keys both the module lookup and every service call the task makes.
		moduleId = getArguments().getLong("ARG_MODULE_ID");

		forumModule = appContext.forumManager.getForumModule(moduleId);

		// These views are looked up through the activity rather than this fragment's view, so they
		// must already be attached to the activity's hierarchy at this point.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		// Both start hidden so only the spinner shows until onPostExecute chooses between the card
		// and the empty message.
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		task = new LoadStatisticsTask();
		task.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
			// parseColor throws on a malformed config colour; the catch logs it and the item keeps
			// the icon from the menu resource.
			int backgroundColor = Color.parseColor(appContext.metadataManager.metadata.ActionBarBgColor);
			// A white contrast colour means a dark bar, so the white icon is used; otherwise the
			// black one.
			if (ColorUtils.getContrastColor(backgroundColor) == Color.WHITE) {
				item.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				item.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A null or finished task allows a new load; while one is pending or running the tap
			// does nothing.
			if (task == null || task.status == BackgroundTask.BackgroundTaskStatus.FINISHED) {
				task = new LoadStatisticsTask();
				task.execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 reloads regardless of resultCode and of whether a load is already
		// running.
		if (requestCode == 111) {
			task = new LoadStatisticsTask();
			task.execute();
		}
	}

	/**
	 * Runs loadStatistics in the background and applies its result on the UI thread; the result is
	 * null when loading threw.
	 */
	private final class LoadStatisticsTask extends BackgroundTask {

		@Override
		protected final void onPostExecute(Object result) {
			// The task can finish after the fragment is detached; returning here avoids getString
			// and view access with no activity.
			if (!isAdded()) {
				return;
			}

			ForumService.Result<ForumStatistics> statistics = (ForumService.Result<ForumStatistics>) result;
			// Both the success flag and the data must be present; anything else shows the empty
			// view, plus the server message if there is one.
			if (statistics != null && statistics.success && statistics.data != null) {
				// A default-locale DecimalFormat groups digits, so 1234567 becomes "1,234,567" in
				// an English locale.
				DecimalFormat df = new DecimalFormat();
				List<StatisticsItem> items = new ArrayList<StatisticsItem>();
				// A null counter is left out rather than shown as zero, so the card lists only the
				// values that were returned.
				if (statistics.data.totalThreads != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = df.format(statistics.data.totalThreads);
					items.add(item);
				}
				if (statistics.data.totalPosts != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = df.format(statistics.data.totalPosts);
					items.add(item);
				}
				if (statistics.data.totalMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = df.format(statistics.data.totalMembers);
					items.add(item);
				}
				if (statistics.data.activeMembers != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = df.format(statistics.data.activeMembers);
					items.add(item);
				}
				if (statistics.data.totalOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = df.format(statistics.data.totalOnline);
					items.add(item);
				}
				if (statistics.data.guestOnline != null) {
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = df.format(statistics.data.guestOnline);
					items.add(item);
				}

				// If all six counters are null this is handled like a failure: the empty view
				// shows, with no toast.
				if (items.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.items = items;
					card.init();

					// The first load sets the card on the view; later loads pass the new card to
					// replaceCard(card) on the existing view instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.replaceCard(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

			} else {
				// Not found msg
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// Message
				if (statistics != null && statistics.message != null && statistics.message.length() > 0) {
					Toast.makeText(getActivity(), statistics.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// getView is null once the view is destroyed; the spinner stays visible during the
				// fade and FadeOutListener hides it at the end.
				if (getView() != null) {
					final ProgressBar progressSpin = (ProgressBar) getView().findViewById(R.id.progress);
					final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new FadeOutListener(progressSpin));
					progressSpin.startAnimation(anim);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

		}

		@Override
		protected final Object doInBackground() {
			return loadStatistics();
		}

		@Override
		protected final void onCancelled() {
		}

		private ForumService.Result<ForumStatistics> loadStatistics() {
			ForumService.Result<ForumStatistics> result = null;
			try {
				// A module without config gets it loaded before statistics are requested; any
				// exception is logged and leaves result null.
				if (forumModule.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				result = appContext.forumManager.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return result;
		}

		@Override
		protected final void onPreExecute() {
			try {
				// Makes the spinner visible again on refresh, since FadeOutListener set it to GONE
				// after the previous load; a null view throws and is only logged.
				ProgressBar spin = (ProgressBar) getView().findViewById(R.id.progress);
				spin.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * View animations do not keep their final state, so without this the faded bar would snap back
	 * to visible when the animation ends.
	 */
	final class FadeOutListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
	}

	public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		/**
		 * Assigned by onPostExecute before the card is built; initChildren() iterates it, so it must be
		 * non-null by then.
		 */
		List<StatisticsItem> items;

		private List<ListObject> rows;

		public StatisticsCard(Context context) {
			super(context);

		}

		@Override
		protected final it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
			// The header gets the statistics title; imageUrl is never set here, so its icon ends
			// up hidden.
			StatisticsHeader header = new StatisticsHeader(mContext);
			header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
			return header;
		}

		@Override
		protected final void initCard() {
			a(false);
		}


		@Override
		protected final List<ListObject> initChildren() {

			// Rebuilt from items on every call, so the rows always match the current list.
			rows = new ArrayList<ListObject>();


			for (StatisticsItem item : items) {

				StatisticsRow row = new StatisticsRow(this);

				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;

				rows.add(row);

			}

			return rows;
		}

		public final class StatisticsRow extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(it.gmariotti.cardslib.library.internal.Card parentCard) {
				super(parentCard);
				// Tapping a row shows its full value in a long toast, which recovers text that the
				// row view cut short.
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void a(ListObject item) {
						StatisticsRow row = (StatisticsRow) item;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		@Override
		public final View a(it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject cardChildItem, View view) {

			TextView label = (TextView) view.findViewById(R.id.row_label);
			TextView value = (TextView) view.findViewById(R.id.row_value);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			final StatisticsRow row = (StatisticsRow) cardChildItem;

			label.setText(row.label);
			// Values over 20 characters are cut to the first 19 plus "...", so a 25-character
			// value shows as 22 characters.
			if (row.value.length() > 20) {
				value.setText(row.value.substring(0, 19) + "...");
			} else {
				value.setText(row.value);
			}
			icon.setImageResource(row.iconRes);

			// Every icon gets the same fixed, partly transparent tint, whatever the theme.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		@Override
		public final int getChildLayoutId() {
			int layoutId;
			// Row layout follows the same DARK check as the fragment layout.
			if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
				layoutId = R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				layoutId = R.layout.forum_statistics_cardwithlist_item_light;
			}

			return layoutId;
		}

		public final class StatisticsHeader extends it.gmariotti.cardslib.library.internal.CardHeader {

			public String imageUrl;

			public StatisticsHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(View view) {
				if (view != null) {

					SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (imageView != null) {
						// A null or empty imageUrl hides the icon; otherwise an image request is
						// built from the parsed URL, reusing the current controller, and any
						// failure is only logged.
						if (TextUtils.isEmpty(imageUrl)) {
							imageView.setVisibility(View.GONE);	
						} else {
							try {
								imageView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
										.setTapToRetryEnabled(false)
										.setOldController(imageView.getController())
										.build());
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}
					}

					TextView textViewTitle = (TextView) view.findViewById(R.id.card_header_title);
					if (textViewTitle != null) {
						textViewTitle.setText(mTitle);
						// Title colour follows the theme so it stays readable on a dark or light
						// card.
						if (appContext.metadataManager.metadata.PrimaryBgColor.equals("DARK")) {
							textViewTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							textViewTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}
	}

}
