/*
 * Shows a paged list of forum topics for one forum module, and in Subscribed mode also the
 * subscribed forums, inside a host activity that must implement OnTopicSelectedListener.
 * onActivityCreated reads the arguments and builds the list with an optional spacer header and a
 * loading footer. It then starts a LoadTopicsTask, and scrolling to the last row starts the next
 * one once the previous task has finished. Each task fetches page page+1 according to displayMode,
 * and its onPostExecute turns Topic and Forum objects into ForumListItem rows for the single
 * shared TopicAdapter, advances page and removes the footer after a short page. Refresh,
 * swipe-to-refresh and a new-topic result all reset page to -1 and reload. A click on a topic row
 * goes to the host through the listener, and a click on a forum row replaces a fragment in the
 * parent fragment's child fragment manager.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.jigneshram.eshikshan.updates.R;

import lib.core.constants.Constants;
import lib.core.data.model.Forum;
import lib.core.data.model.ForumListItem;
import lib.core.data.model.ForumModule;
import lib.core.data.model.Topic;
import lib.core.forum.ForumApi;
import lib.core.helper.ColorHelper;
import lib.core.helper.DateHelper;
import lib.core.helper.DisplayHelper;
import lib.core.helper.ExceptionLogger;
import lib.core.util.BackgroundTask;
import lib.core.util.ColorAdjuster;
import lib.core.util.MenuItemTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Registers itself as the search view's query and close listener, the swipe layout's refresh
 * listener and the observable list's scroll callbacks, so all of these events arrive on this one
 * instance.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Contract for the host activity: onAttach casts the activity to it, and openTopic calls it
	 * with the selected row's module, forum and topic ids.
	 */
	public interface OnTopicSelectedListener {
		void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Read from ARG_MODULE_ID in onActivityCreated; Bundle.getLong gives 0 when the key is absent.
	 */
	public long moduleId;
	public String searchQuery;
	public String userId;
	public String userName;
	/**
	 * Stays null unless the arguments contain ARG_FORUM_ID, and is passed as is to the topic
	 * queries and the new-topic screen.
	 */
	public String forumId;
	/**
	 * Chooses which forumManager query LoadTopicsTask runs; only Browse shows the new-topic menu
	 * item and the floating button.
	 */
	public Constants.DisplayMode displayMode;
	public FloatingActionButton fab;
	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public ForumModule forumModule;

	public SearchView searchView;
	public MenuItem searchItem = null;

	public ObservableListView listView;
	public TopicAdapter adapter;
	/**
	 * Cleared when a page returns fewer than pageSize topics, or at once for StartedBy and
	 * RepliedBy, which fetch everything in one call. While false the scroll listener starts no
	 * task and the footer is removed; onPreExecute sets it again on a reload from page -1.
	 */
	public boolean canLoadMore = true;
	/**
	 * The most recent load. Its status gates every new load, and a non-null finished task makes
	 * onActivityCreated reuse the existing adapter instead of loading again.
	 */
	public LoadTopicsTask loadTask;
	/**
	 * Index of the last page loaded; -1 means none yet, so the next task asks for page 0. Example:
	 * after two successful loads page is 1 and the next request is for page 2.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Set in onPreExecute and cleared in onPostExecute once a page with topics or forums has been
	 * added, so the scroll listener starts no second load in between.
	 */
	public boolean loading = false;
	/**
	 * Set from displayMode in onCreateOptionsMenu; onActivityCreated and the scroll handler show
	 * the button only while it is true.
	 */
	public boolean fabVisible = false;
	public View footerView;
	public View headerView;
	public TextView emptyView;
	public OnTopicSelectedListener listener;
	/**
	 * Number of header views on the list, 0 or 1. List positions are reduced by it to index the
	 * adapter, and adapter positions are increased by it to find a row's child view.
	 */
	public int headerCount;
	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Bound to the thread that creates the fragment; onRefresh uses it to stop the swipe indicator
	 * after a delay.
	 */
	public final Handler handler = new Handler();

	/**
	 * Returning false leaves the search view's own close behaviour in place.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreate has set appContext and after onViewCreated has set up swipeRefresh.
		// Any exception here is logged and the rest of the set-up is skipped.
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			// The module is reported as opened first; the ForumModule fetched next is used later
			// by the button, the menus, the adapter and every load.
			appContext.moduleManager.onModuleOpened(moduleId);
			forumModule = appContext.forumManager.getModule(moduleId);
			displayMode = (Constants.DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
			if (bundle.containsKey("ARG_FORUM_ID")) {
				forumId = bundle.getString("ARG_FORUM_ID");
			}

			View v = getView();
			emptyView = v.findViewById(R.id.empty);
			listView = v.findViewById(R.id.list);
			headerCount = 0;

			// A spacer header keeps the first row below the action bar when the host is the search
			// screen or the main screen. Example: under MainActivity the margin is 4 + 50 = 54 dp,
			// so the header is the action bar height plus 54 dp in pixels; under the search screen
			// the margin is 4 dp.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount++;
				int margin = 4;
				if (getActivity() instanceof MainActivity) {
					margin += 50;
				}
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayHelper.dpToPx(appContext, margin)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			listView.setScrollViewCallbacks(this);

			fab = v.findViewById(R.id.float_action_button);
			try {
				// The pressed colour is the theme colour darkened by 0.2. A colour string that
				// Color.parseColor rejects throws, and the exception is logged while the button
				// keeps its default colours.
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorAdjuster.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ExceptionLogger.logException(ex);
			}

			// Follows the last value onCreateOptionsMenu set; false hides the button without
			// animation.
			if (fabVisible) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			// Signed-out users are sent to the sign-in screen, started from the application
			// context without a result. Signed-in users get the new-topic screen with request code
			// 4, which onActivityResult handles.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!forumModule.isLoggedIn()) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(intent, 4);
					}
				}
			});

			// The list and the empty text both stay hidden until a load finishes; meanwhile the
			// task shows the progress bar.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long presses on rows open the context menu built in onCreateContextMenu.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// List positions count the header, so headerCount is subtracted before
					// indexing the adapter. Example: with one header, list position 3 is adapter
					// item 2.
					ForumListItem adapterItem = (ForumListItem) parent.getItemAtPosition(position);
					if (adapterItem.type == ForumListItem.ItemType.Forum) {
						openForum(position - headerCount);
					} else {
						openTopic(position - headerCount);
					}

				}

			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (canLoadMore) {
						// True when the last visible row is the last row, counting header and
						// footer. Example: rows 10 to 19 visible out of 20 gives 10 + 10 == 20,
						// which starts the next page.
						if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
							if (!loading) {
								// A page is only started when an earlier task exists and has
								// finished, so this listener depends on the initial load having
								// been started and never starts a second load while one runs.
								if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
									loadTask = new LoadTopicsTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// The footer shows a loading row at the end while more pages may follow; onPostExecute
			// removes it once paging stops.
			if (canLoadMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// Reuse path: when this instance still holds a finished task, its adapter is attached
			// to the new list without reloading. A task that is still running fills the list
			// itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: start loading page 0.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ExceptionLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 4 is the new-topic screen. RESULT_FIRST_USER clears the list and reloads from
		// the first page.
		if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
			// The adapter is cleared in place, so the next load appends its first page to the same
			// adapter.
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// With page at -1 the task asks for page 0 again and its onPreExecute can add the
			// footer back.
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails at once with a ClassCastException naming the activity when the host does not
		// implement the listener.
		super.onAttach(activity);
		try {
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only a fragment with a true user-visible hint handles the item; otherwise false is
		// returned, so the event can go to another fragment.
		if (getUserVisibleHint()) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				// info.position is a list position, so headerCount converts it to the adapter
				// index that toggleSubscribe and shareTopic expect.
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception e) {
				ExceptionLogger.logException(e);
				return super.onContextItemSelected(item);
			}
		} else {
			return false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The list position is converted to an adapter index. A long press on the header or
			// footer gives an index outside the adapter; the exception is logged and no items are
			// inflated.
			ForumListItem adapterItem = adapter.getItem(info.position - headerCount);

			if (adapterItem.title != null) {
				menu.setHeaderTitle(adapterItem.title);
			}

			MenuInflater infl = getActivity().getMenuInflater();
			infl.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribing needs a signed-in user, so the toggle is hidden for others.
			if (!forumModule.isLoggedIn()) {
				subscribe.setVisible(false);
			}
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchItem = menu.findItem(R.id.menu_search);
			// The checks below set the search item's visibility again in every branch, so its
			// final state depends only on them.
			if (appContext.uiSettings.getSearchMode() == 1) {
				searchItem.setVisible(true);
			}

			if (forumModule.isLoggedIn() || forumModule.isGuestSearchEnabled()) {
				searchItem.setVisible(true);

				// The search view is wired to this fragment only under MainActivity; under other
				// hosts the item is hidden.
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchItem.getActionView();
					setupSearchView();
					searchItem.setVisible(true);
				} else {
					searchItem.setVisible(false);
				}

			} else {
				searchItem.setVisible(false);
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
			// The new-topic item and the floating button both appear only in Browse mode.
			newTopicItem.setVisible(displayMode == Constants.DisplayMode.Browse);
			fabVisible = displayMode == Constants.DisplayMode.Browse;
			if (fabVisible) {
				fab.show(false);
			} else {
				fab.hide(false);
			}
			// The contrast colour for the action bar background decides the icon tint used below.
			int titleTextColor = ColorHelper.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
			// When white contrasts with the action bar the icons are tinted white, otherwise grey.
			if (titleTextColor == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshItem, R.color.white);
				newTopicItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, newTopicItem, R.color.white);
				searchItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchItem, R.color.white);

			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);
				newTopicItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, newTopicItem, R.color.grey600);
				searchItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchItem, R.color.grey600);

			}

			// The options menu never shows the subscribe toggle; it is offered only in the row
			// context menu.
			MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
			subscribe.setVisible(false);
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout's root is inflated without the container's layout
		// parameters.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled cases fall through to the superclass result instead of returning true.
		switch (item.getItemId()) {

		case R.id.menu_refresh:
			// Ignored while a load is running. In Subscribed mode forumManager.resetSubscriptions
			// is called for the module before the reload.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				if (displayMode == Constants.DisplayMode.Subscribed) {
					appContext.forumManager.resetSubscriptions(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// Restarting from page -1 makes the task request page 0 and lets onPreExecute
				// re-add the footer if it was removed.
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
			break;
		// Same sign-in or new-topic choice as the floating button, with the same request code 4.
		case R.id.menu_new_thread:
			if (!forumModule.isLoggedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh item is enabled every time the menu is prepared; whether a refresh actually
		// starts is decided when it is selected.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's default handling; this list is not
		// filtered as the user types.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);

		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		return true;
	}

	@Override
	public void onRefresh() {
		// The swipe indicator is stopped after a fixed 1000 ms, whether or not the load has
		// finished; the progress bar still reports the load itself.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		// Same reload rules as the refresh menu item, so a swipe during a running load only shows
		// the indicator.
		if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
			if (displayMode == Constants.DisplayMode.Subscribed) {
				appContext.forumManager.resetSubscriptions(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext.screenTracker.trackScreen(Constants.ScreenType.FeedArticleView);
		// The app bar search button, when the host layout has one, expands the search item on tap,
		// and it is shown only when the search mode setting is 2.
		TextView searchbtn = getActivity().findViewById(R.id.app_bar_search);
		if (searchbtn != null) {
			searchbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchItem.expandActionView();
				}
			});
			if (appContext.uiSettings.getSearchMode() == 2) {
				searchbtn.setVisibility(View.VISIBLE);
			} else {
				searchbtn.setVisibility(View.GONE);
			}
		}
		// Makes this fragment's options menu items visible again each time it resumes.
		this.setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			// Outside Browse mode fabVisible is false, so the button is never shown by scrolling.
			if (fabVisible) {
				if (!fab.isHidden()) {
					fab.hide(true);
				}
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (fabVisible) {
				if (fab.isHidden()) {
					fab.show(true);
				}
			}
		}

		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown()) {
					mainActivity.hideToolbar(null);
					appContext.chromeController.onToolbarHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarShown()) {
					mainActivity.showToolbar(null);
					appContext.chromeController.onToolbarShown();
				}
			}
		}

	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

		// Adjust the position of the progress icon.
		{
			int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
			int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
			// The progress circle is pushed below the action bar plus 50 dp. Example: with an
			// action bar of 168 px, 50 dp equal to 150 px and a start margin of 10 px, the circle
			// starts at 328 px.
			int actionBarSize = getActionBarHeight() + DisplayHelper.dpToPx(getContext(), 50.0F);
			int progressTargetStartMargin = actionBarSize + progressBarStartMargin;
			int progressTargetEndMargin = actionBarSize + progressBarEndMargin;

			swipeRefresh.setProgressViewOffset(false, progressTargetStartMargin, progressTargetEndMargin);
		}

		// Registers the list and the empty text as the layout's swipeable children.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		// The background follows the theme, like the empty text colour set in onActivityCreated.
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}

	}

	/**
	 * Called from onCreateOptionsMenu after searchView is taken from the search item. The view
	 * starts iconified, takes the activity's searchable configuration when the search service is
	 * available, and routes submit and close back to this fragment.
	 */
	public final void setupSearchView() {

		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	/**
	 * Renders two row kinds from one list: forum rows with a light or dark layout chosen here, and
	 * topic rows with the layout given as layoutResId. The fragment keeps the single instance in
	 * adapter and appends each page to it.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {
		public LayoutInflater inflater;
		public int layoutResId;
		public ApplicationContext appContext;

		public TopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int layoutResId) {
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The item type's ordinal is the view type, so ListView offers a recycled view only to
			// a row of the same kind and each holder matches its layout.
			return adapter.getItem(position).type.ordinal();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder = null;
					// A new view gets a holder stored in its tag; a recycled view reuses its
					// holder without looking up the child views again.
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}
						holder = new ViewHolder();

						holder.browseIcon = convertView.findViewById(R.id.icon);
						holder.browseTitle = convertView.findViewById(R.id.title);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem data = adapter.getItem(position);
					holder.browseTitle.setText(data.forumName);

					if (appContext.themeManager.isDarkTheme()) {
						// The dimmed footer colour marks a forum without new posts, but only when
						// the module supports unread status and the user is signed in; otherwise
						// the normal title colour is used.
						if (forumModule.supportsUnreadStatus() && forumModule.isLoggedIn() && !data.hasNewPost) {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forumModule.supportsUnreadStatus() && forumModule.isLoggedIn() && !data.hasNewPost) {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				} catch (Exception e) {
					ExceptionLogger.logException(e);
				}
			} else {
				try {
					ViewHolder holder = null;
					if (convertView == null) {

						// Topic rows use the dark or light card layout the adapter was created
						// with.
						convertView = inflater.inflate(layoutResId, null, false);
						holder = new ViewHolder();

						holder.topicTitle = convertView.findViewById(R.id.topictitle);
						holder.replyCount = convertView.findViewById(R.id.reply_num);
						holder.replyIcon = convertView.findViewById(R.id.reply_icon);
						holder.breaker1 = convertView.findViewById(R.id.breaker);
						holder.likeCount = convertView.findViewById(R.id.like_num);
						holder.likeIcon = convertView.findViewById(R.id.like_icon);
						holder.breaker3 = convertView.findViewById(R.id.breaker3);
						holder.viewCount = convertView.findViewById(R.id.view_num);
						holder.viewIcon = convertView.findViewById(R.id.view_icon);
						holder.breaker2 = convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
						holder.shortContent = convertView.findViewById(R.id.shortcontent);
						holder.topicTime = convertView.findViewById(R.id.topictime);
						holder.userIcon = convertView.findViewById(R.id.usericon);
						holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						holder.announceIcon = convertView.findViewById(R.id.topic_ann);
						holder.closeIcon = convertView.findViewById(R.id.close);
						holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = convertView.findViewById(R.id.forumtitle);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem data = adapter.getItem(position);

					// Same rule as for forum rows: topics without new posts get the dimmed colour
					// only when unread status is supported and the user is signed in.
					if (appContext.themeManager.isDarkTheme()) {
						if (forumModule.supportsUnreadStatus() && forumModule.isLoggedIn() && !data.hasNewPost) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (forumModule.supportsUnreadStatus() && forumModule.isLoggedIn() && !data.hasNewPost) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

					// The strike-through flag is set or cleared on every bind, because a recycled
					// view may still carry it from a deleted topic.
					if (data.deleted) {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					holder.topicTitle.setText(data.title);

					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author falls back from authorName to the display name and then the login
					// name; the empty text clears a recycled row's old author.
					String author = data.authorName;
					if (author == null) {
						author = data.authorDisplayName;
					}
					if (author == null) {
						author = data.authorLoginName;
					}
					if (author == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(author);
					}

					// A count of zero or less hides both the number and its icon; the like count
					// also hides its own separator.
					if (data.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(data.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (data.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(data.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (data.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(data.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}
					// The last reply time is preferred over the post time. A time on today's date
					// is shown as a clock time and any other as a date, both in the device's
					// default time zone.
					Date time = data.lastReplyTime;
					if (time == null) {
						time = data.postTime;
					}
					if (time != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateHelper.isSameDay(time, new Date())) {
							holder.topicTime.setText(DateHelper.formatTime(appContext, time, TimeZone.getDefault()));
						} else {
							holder.topicTime.setText(DateHelper.formatDate(appContext, time, TimeZone.getDefault()));
						}
					} else {
						// With no time the field stays visible but empty, so it still counts in
						// the separator logic below.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					if (data.shortContent != null && data.shortContent.length() > 0) {
						holder.shortContent.setText(data.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty avatar URL is loaded into the image view; otherwise the themed
					// default avatar is shown.
					if (data.avatarUrl != null && data.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(data.avatarUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (data.closed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (data.sticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (data.announcement) {
						holder.announceIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announceIcon.setVisibility(View.GONE);
					}

					// Separators between replies, views and time are recomputed from which of the
					// three are visible. Example: all three visible shows both separators; replies
					// and views without time shows only breaker1; any other pair shows only
					// breaker2; fewer than two shows none.
					holder.breaker1.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);

					int i = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						i++;
					}

					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						i++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						i++;
					}

					if (i == 3) {
						holder.breaker1.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (i == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
							holder.breaker1.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker1.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					// The subscribed icon is also changed directly by toggleSubscribe before the
					// request finishes.
					if (data.subscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					ExceptionLogger.logException(e);
				}
			}
			// Exceptions while binding are logged and the view is returned as far as it was
			// filled.
			return convertView;

		}
	}

	/**
	 * Child views of one row, stored as the row's tag; forum rows fill only browseTitle and
	 * browseIcon, topic rows fill the others.
	 */
	public class ViewHolder {
		public TextView topicTitle;

		public TextView topicAuthor;

		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker1;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker2;

		public ImageView subscribeIcon;

		public SimpleDraweeView userIcon;
		public TextView shortContent;
		public TextView topicTime;
		public ImageView stickyIcon;
		public ImageView announceIcon;
		public ImageView closeIcon;

		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;

		public TextView browseTitle;
		public ImageView browseIcon;
	}

	/**
	 * Loads one page: doInBackground fetches lists into the task's fields according to
	 * displayMode, and onPostExecute turns them into adapter rows and updates the shared paging
	 * state.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		public List<Topic> stickyTopics;
		public List<Topic> announcements;
		public List<Topic> topics;
		public List<Forum> forums;
		public String errorMessage;
		/**
		 * Stays true except when a StartedBy or RepliedBy result reports failure; it selects the
		 * server-message branch in onPostExecute, separate from the returned Boolean, which
		 * reports an exception.
		 */
		public boolean success = true;

		public LoadTopicsTask() {
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {

				// page is only read here; onPostExecute advances it after a successful load, so a
				// failed page is requested again next time.
				int nextPage = page + 1;
				// The module config is loaded when missing. When user info is missing, a sign-in
				// with the stored credentials is made first if there is no session, and then the
				// user info is loaded.
				if (forumModule.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				if (forumModule.userInfo == null) {
					if (!appContext.forumManager.hasSession()) {
						String userName = appContext.credentialStore.getUserName(forumModule);
						String password = appContext.credentialStore.getPassword(forumModule);
						appContext.forumManager.signIn(userName, password);
					}
					appContext.forumManager.loadUserInfo(moduleId);
				}
				if (displayMode == Constants.DisplayMode.Browse) {
					// The sticky (TOP) and announcement (ANN) lists are fetched only for the first
					// page, and onPostExecute merges them only when page becomes 0.
					if (nextPage == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, forumId,
								nextPage, pageSize, "TOP");
						announcements = appContext.forumManager.getTopics(moduleId,
								forumId, nextPage, pageSize,
								"ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId,
							nextPage, pageSize, "");

				} else if (displayMode == Constants.DisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(moduleId,
							nextPage, pageSize);
					// Subscribed forums are synced and fetched only with the first page, so they
					// lead the list once.
					if (nextPage == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
						forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == Constants.DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId,
							nextPage, pageSize, userName, userId);
				} else if (displayMode == Constants.DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage,
							pageSize);
				} else if (displayMode == Constants.DisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId,
							nextPage, pageSize);
				} else if (displayMode == Constants.DisplayMode.StartedBy) {
					// These two modes return a result object with data, success flag and message,
					// and fetch everything in one request, so paging is turned off.
					ForumApi.TopicListResult result = appContext.forumManager.getUserStartedTopics(moduleId,
							userName, userId);
					if (result != null) {
						topics = result.data;
						success = result.success;
						errorMessage = result.message;
					}
					canLoadMore = false;
				} else if (displayMode == Constants.DisplayMode.RepliedBy) {
					ForumApi.TopicListResult result = appContext.forumManager.getUserRepliedTopics(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						success = result.success;
						errorMessage = result.message;
					}
					canLoadMore = false;
				} else if (displayMode == Constants.DisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId,
							nextPage, pageSize, searchQuery);
				}
				// true only means no exception was thrown. A mode none of the branches handles
				// leaves topics and forums null, and onPostExecute then shows the empty view.
				return true;
			} catch (Exception e) {
				ExceptionLogger.logException(e);
				return false;
			}
		}

		@Override
		public void onPreExecute() {
			loading = true;
			// A reload from the first page opens paging again, with a new footer, after the end
			// was reached and the footer removed.
			if (page == -1 && listView.getFooterViewsCount() == 0) {
				canLoadMore = true;
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			// The progress bar is shown only when no rows are on screen, so loading a later page
			// relies on the footer instead.
			if (adapter == null || adapter.getCount() == 0) {
				showProgressBar();
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {

			try {
				// A task that finishes after the fragment is detached returns at once, since
				// getString and the views need an attached fragment.
				if (!isAdded()) {
					return;
				}
				if (success) {
					if (result != null && result) {
						if (topics != null || forums != null) {
							// page goes from -1 to 0 on the first successful load and rises by one
							// per later page.
							page++;
							if (page == 0) {
								// Each non-deleted sticky is inserted at index 0, and then each
								// announcement too, so announcements end above stickies and both
								// end reversed. Example: stickies S1, S2 and announcements A1, A2
								// before topics T give A2, A1, S2, S1, T.
								if (stickyTopics != null && stickyTopics.size() > 0) {
									for (Topic topic : stickyTopics) {
										if (!topic.deleted) {
											topic.sticky = true;
											topics.add(0, topic);
										}
									}
								}
								if (announcements != null && announcements.size() > 0) {
									for (Topic topic : announcements) {
										if (!topic.deleted) {
											topic.announcement = true;
											topics.add(0, topic);
										}
									}
								}
							}

							// Forum rows come before the page's topic rows.
							List<ForumListItem> adapterItems = new ArrayList<ForumListItem>();
							if (forums != null && forums.size() > 0) {
								for (Forum forum : forums) {
									ForumListItem item = new ForumListItem();
									item.type = ForumListItem.ItemType.Forum;
									item.forumId = forum.id;
									item.forumName = forum.name;
									item.hasNewPost = forum.hasNewPost;
									adapterItems.add(item);
								}
							}

							for (Topic topic : topics) {
								ForumListItem item = new ForumListItem();
								item.type = ForumListItem.ItemType.Topic;
								item.forumId = topic.forumId;
								item.topicId = topic.topicId;
								item.title = topic.title;
								item.sticky = topic.sticky;
								item.announcement = topic.announcement;
								item.closed = topic.closed;
								item.deleted = topic.deleted;
								item.replyCount = topic.replyCount;
								item.hasNewPost = topic.hasNewPost;
								item.viewCount = topic.viewCount;
								item.authorName = topic.authorName;
								item.authorDisplayName = topic.authorDisplayName;
								item.authorLoginName = topic.authorLoginName;
								item.likeCount = topic.likeCount;
								item.lastReplyTime = topic.lastReplyTime;
								item.postTime = topic.postTime;
								item.shortContent = topic.shortContent;
								item.avatarUrl = topic.avatarUrl;
								item.subscribed = topic.subscribed;
								item.canSubscribe = topic.canSubscribe;
								item.canDelete = topic.canDelete;
								item.canClose = topic.canClose;
								item.canStick = topic.canStick;
								item.approved = topic.approved;
								item.canApprove = topic.canApprove;
								item.moved = topic.moved;
								adapterItems.add(item);
							}
							// The first successful load creates the adapter with this page's
							// items; later pages are appended with addAll, which also notifies the
							// list.
							if (adapter == null) {
								if (appContext.themeManager.isDarkTheme()) {
									adapter = new TopicAdapter(appContext, R.layout.forum_topic, adapterItems, R.layout.forum_topic_item_card_dark);
								} else {
									adapter = new TopicAdapter(appContext, R.layout.forum_topic, adapterItems, R.layout.forum_topic_item_card_light);
								}

								listView.setAdapter(adapter);
							} else {
								adapter.addAll(adapterItems);
								// After the view is rebuilt while a task runs, the new list has no
								// adapter yet, so it is attached here.
								if (listView.getAdapter() == null) {
									listView.setAdapter(adapter);
								}
							}

							// A short page means there are no more. Example: with pageSize 20, 13
							// topics stop paging and remove the footer; on page 0 in Browse mode
							// merged stickies and announcements count too, so 15 topics plus 5
							// stickies keeps paging.
							if (topics.size() < pageSize) {
								canLoadMore = false;
							}

							if (!canLoadMore) {
								listView.removeFooterView(footerView);
							}

							if (adapter != null && adapter.getCount() != 0) {
								listView.setVisibility(View.VISIBLE);
								emptyView.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}

							// After the first page the list is positioned at the first row below
							// the header.
							if (page == 0) {
								listView.setSelectionAfterHeaderView();
							}

							loading = false;
							fadeOutProgressBar();
						} else {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							fadeOutProgressBar();
						}
					} else {
						// doInBackground threw, so a generic error message is shown.
						Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
						// A failed later page keeps the topics already shown.
						if (adapter == null || adapter.getCount() == 0) {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
						fadeOutProgressBar();
					}
				} else {
					// A StartedBy or RepliedBy request reported failure: the server's message is
					// shown when present, and rows already loaded stay visible.
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgressBar();
				}
			} catch (Exception e) {
				ExceptionLogger.logException(e);
			}
		}
	}

	/**
	 * Returns the theme's action bar size in pixels from the activity, or -1 when the attribute is
	 * not defined; the TypedArray is recycled right after reading.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };

		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);

		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	/**
	 * Subscribes or unsubscribes the topic at an adapter position. toggleSubscribe changes the row
	 * icon at once, and this task flips the stored flag and reverts flag and row when the request
	 * fails.
	 */
	public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {

		public int position;
		public ForumListItem topic;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				// The flag on the adapter item is flipped before the request and is what the next
				// toggle reads. onPostExecute flips it back, with the row's icon, when the request
				// fails.
				if (topic.subscribed) {
					topic.subscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
				} else {
					topic.subscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
				}
			} catch (Exception ex) {
				ExceptionLogger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The progress bar is shown for the duration of the request and faded out in
			// onPostExecute.
			showProgressBar();
			try {
				topic = adapter.getItem(position);
				// A missing item or a forum row requests cancellation, since only topics can be
				// subscribed.
				if (topic == null || topic.type != ForumListItem.ItemType.Topic) {
					cancel(false);
				}
			} catch (Exception e) {
				ExceptionLogger.logException(e);
			}

		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			fadeOutProgressBar();

			// A null result comes from an exception in doInBackground. The flag is flipped back
			// and notifyDataSetChanged redraws the row so its icon matches the restored state; the
			// server message is shown when there is one, otherwise a generic one.
			if (result == null || !result.success) {
				topic.subscribed = !topic.subscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Takes a list position, header included, and returns its child view only while that row is on
	 * screen, because ListView keeps children only for visible rows; otherwise null. Example: with
	 * rows 5 to 12 visible, position 7 is child 2.
	 */
	public final View getChildViewAt(int position) {
		try {
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				return listView.getChildAt(position - listView.getFirstVisiblePosition());
			}
		} catch (Exception ex) {
			ExceptionLogger.logException(ex);
		}
		return null;
	}

	/**
	 * Sets the progress bar to GONE when the fade finishes, because the animation alone leaves the
	 * view's visibility unchanged.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Skipped when the fragment has no view, so a task finishing after the view is gone changes
	 * nothing here.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	/**
	 * Opens the forum row at an adapter position through openSubForum, passing "-1" as the forum
	 * id.
	 */
	public final void openForum(int position) {
		try {
			ForumListItem adapterItem = adapter.getItem(position);
			openSubForum(moduleId, adapterItem.forumId, "-1");
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}

	}

	/**
	 * Looks up the forum and does nothing for an unknown id. A forum that is not subOnly and is no
	 * forum's parent opens as a new topic list in Browse mode; any other opens a
	 * ForumBrowseFragment. Both are pushed on the parent fragment's child back stack, so this
	 * fragment must be nested in a parent fragment.
	 */
	public void openSubForum(Long moduleId, String subForumId, String forumId) {
		try {

			ForumModule module = appContext.forumManager.getModule(moduleId);
			Forum subForum = appContext.forumManager.getForum(moduleId, subForumId);
			if (subForum == null) {
				return;
			}
			// A forum that is the parent of another forum is browsed, not listed as topics.
			boolean isChild = false;
			if (!subForum.subOnly) {
				for (Forum child : module.forums) {
					if (child.parentId.equals(subForumId)) {
						isChild = true;
						break;
					}
				}
			}
			if ((!subForum.subOnly && !isChild) || forumId == subForumId) {
				ForumTopicFragment topicFragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", subForumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
				topicFragment.setArguments(args);
				FragmentTransaction ft = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// commitAllowingStateLoss lets the transaction go through even after the activity
				// state has been saved, and in that case it is not restored later.
				ft.commitAllowingStateLoss();
			} else {
				ForumBrowseFragment browseFragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putString("ForumId", subForumId);
				args.putLong("ModuleId", moduleId);
				browseFragment.setArguments(args);
				FragmentTransaction ft = ForumTopicFragment.this.getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commitAllowingStateLoss();

			}
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}

	}

	/**
	 * Shares the title and a link from ForumApi.buildTopicUrl through a system chooser; a missing
	 * item or a forum row does nothing. Errors are logged as well as exceptions.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}
			String topicLink = ForumApi.buildTopicUrl(forumModule, item.topicId, item.title, item.forumId, item.announcement);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicLink);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		} catch (Error e) {
			ExceptionLogger.logError(e);
		}

	}

	/**
	 * Shows the bar at once; fadeOutProgressBar hides it again when a task ends.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}
	}

	/**
	 * Updates the row before the request from the current flag: a subscribed topic loses its icon,
	 * an unsubscribed one gains it. position is an adapter index, so headerCount is added back to
	 * find the list child; ToggleSubscribeTask then flips the flag.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem adapterItem = adapter.getItem(position);

			if (adapterItem.subscribed) {
				ImageView icon = getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
				icon.setVisibility(View.GONE);
			} else {
				ImageView icon = getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
				icon.setVisibility(View.VISIBLE);
			}

			new ToggleSubscribeTask(position).execute();
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		} catch (Error e) {
			ExceptionLogger.logError(e);
		}

	}

	/**
	 * Stores the selected row in the shared forumSession, then calls the host listener with the
	 * module, forum and topic ids; a missing item or a forum row does nothing.
	 */
	public final void openTopic(int position) {
		try {
			ForumListItem adapterItem = adapter.getItem(position);
			if (adapterItem == null) {
				return;
			}
			if (adapterItem.type != ForumListItem.ItemType.Topic) {
				return;
			}
			appContext.forumSession.selectedItem = adapterItem;
			listener.onTopicSelected(moduleId, adapterItem.forumId, adapterItem.topicId);
		} catch (Exception e) {
			ExceptionLogger.logException(e);
		}

	}

}
