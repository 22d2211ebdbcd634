/*
 * Shows one forum module's conversations as a paged, themed list, loading pages of pageSize
 * entries in a background task and adding each page to one adapter. ConversationLoadTask asks
 * forumManager for page pageIndex + 1. On success it advances pageIndex, grows the adapter and
 * drops the loading footer once a short page arrives. The scroll listener starts the next task
 * when the last row shows, and refresh or a new conversation starts again from pageIndex -1.
 * Tapping a row stores the conversation in forumSession and passes its id to the host activity,
 * which must implement OnConversationSelectedListener. adapter, loadTask, pageIndex and hasMore
 * are fields of the fragment, not of the view, so when onActivityCreated runs again it rebinds a
 * finished task's results instead of reloading.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jigneshram.eshikshan.updates.R;

import lib.core.forum.ForumApi;
import lib.core.util.BackgroundTask;
import lib.core.util.MenuItemTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import lib.core.data.model.ForumModule;
import lib.core.helper.ColorHelper;
import lib.core.helper.DateHelper;
import lib.core.helper.DisplayHelper;
import lib.core.helper.ExceptionLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    public ApplicationContext applicationContext;

    /**
     * Number of conversations asked for per page; a page shorter than this marks the end of the
     * list.
     */
    public int pageSize = 20;
    /**
     * Zero-based index of the last page loaded; -1 means none, so the next task requests page 0.
     */
    public int pageIndex = -1;

    public ConversationAdapter adapter;
    public ConversationLoadTask loadTask;
    public TextView emptyView;
    public ListView listView;
    public ForumModule forumModule;
    public OnConversationSelectedListener listener;
    public long moduleId;

    /**
     * Loading row shown under the list while hasMore holds; removed once the end is reached and
     * re-added by a reload from page 0.
     */
    public View footerView;
    /**
     * Checked by the scroll listener before it starts a page load; onPostExecute sets it back to
     * false after a successful page.
     */
    public boolean loading = false;
    /**
     * True while more pages may exist; cleared when a page returns fewer than pageSize items and
     * set again by a reload from page 0.
     */
    public boolean hasMore = true;

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        /**
         * Receives the module id and the tapped conversation's id.
         */
        public void onConversationSelected(Long moduleId, String conversationSlug);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host is cast once here; openConversationAt later calls it without a null check.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the refresh and new-conversation
        // items.
        setHasOptionsMenu(true);
        // The application object must be an ApplicationContext, which holds forumManager,
        // forumSession and themeManager.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        try {
            // Enable home as up
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // If the host has no support action bar this throws, and the catch at the end only
            // logs it, skipping the rest of the setup.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);


            // Set module id
            moduleId = getArguments().getLong("ARG_MODULE_ID");

            // Get ForumModule
            forumModule = applicationContext.forumManager.getModule(moduleId);

            // Set EmptyView
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            // Set ListView
            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Add dummy list header view
            View dummy = new View(getActivity());
            // The blank header is as tall as the action bar plus the pixel size of 2 dp, so the
            // first conversation starts below the bar; because it is a header, every list position
            // is one more than its adapter position.
            dummy.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayHelper.dpToPx(applicationContext, 2.0F)));
            dummy.setMinimumHeight(getActionBarHeight());
            // A clickable view handles its own touches, so taps on the header do not reach
            // openConversationAt, which would ask the adapter for position -1.
            dummy.setClickable(true);
            listView.addHeaderView(dummy);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // position includes the header; openConversationAt subtracts it.
                    openConversationAt(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, footer included, is on screen: with 1 header, 20
                    // conversations and the footer, totalItemCount is 22, so a firstVisibleItem of
                    // 15 with 7 visible rows triggers a load.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (!loading) {
                            // A new page starts only after an earlier task has finished; while a
                            // task runs, or before any task exists, scrolling does nothing.
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                // Create task
                                loadTask = new ConversationLoadTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            // Create footer loading view
            if (hasMore) {
                // When the view is rebuilt after the end was reached, hasMore is false and no
                // footer is added.
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Regain the pointer of the ongoing load task so we can update the UI
            if (loadTask != null) {
                // A finished task's rows are in adapter, so rebinding it to the new ListView
                // restores them. A task that is still running is left alone: its onPostExecute
                // uses the listView field, which now points at the new list.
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
                        // adapter is null here, for example after a failed first page, so the
                        // empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Create task
                loadTask = new ConversationLoadTask();
                // First time the view is built: start loading page 0.
                loadTask.execute();
            }
        } catch (Exception ex) {
            // Any failure above is only logged, so the fragment can be left without a bound list.
            ExceptionLogger.logException(ex);
        }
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
    public void onDestroy() {
        super.onDestroy();
    }

    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        // Reads the requested actionBarSize attribute as a pixel size, or -1 if the theme does not
        // define it; the TypedArray is recycled afterwards.
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    public final void openConversationAt(int position) {
        // Open the conversation at position (the list has one header view)
        Conversation conversation = adapter.getItem(position - 1);
        // Stored in the shared forumSession before the listener runs, so it is already set when
        // the host reacts to the id.
        applicationContext.forumSession.currentConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem itemNew = menu.findItem(R.id.menu_new_conversation);
            // Tints the icons from the action bar background: white when its contrast color is
            // white, otherwise grey600.
            if (ColorHelper.getContrastColor(applicationContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(applicationContext, itemRefresh, R.color.white);

                itemNew.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(applicationContext, itemNew, R.color.white);
            } else {
                itemRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(applicationContext, itemRefresh, R.color.grey600);

                itemNew.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(applicationContext, itemNew, R.color.grey600);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
        // Refresh is re-enabled every time the menu is prepared; onOptionsItemSelected ignores it
        // while a load runs.
        itemRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            // Refresh acts only when no task exists or the last one finished; a tap during a
            // running load does nothing.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                // Fresh reload
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Reset so that the new task requests page 0 and its onPreExecute restores the
                // footer if the end had been reached.
                pageIndex = -1;

                // Create task
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }

        } else if (itemId == R.id.menu_new_conversation) {

            // Check if user is signed in. If not, open signin page
            if (!forumModule.isLoggedIn()) {
                // Not signed in: the sign-in screen is started from the application context with
                // the module id, and nothing here reacts to its outcome.
                Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                applicationContext.startActivity(intent);
            } else {
                // Send to new conversation activity
                Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // Request code 8 is matched in onActivityResult.
                startActivityForResult(intent, 8); // ForumNewConversationActivity=8
            }
        }
        // Handled items still go on to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 8) {
            // return from new conversation activity
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Fresh reload
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;

                // Create task
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the fragment's menu items visible each time it resumes.
        setMenuVisibility(true);
    }

    /**
     * Loads the page after pageIndex. pageIndex is advanced only in onPostExecute, on success, so
     * a failed page is requested again by the next load.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {
        @Override
        public void onPreExecute() {
            // Hide empty
            emptyView.setVisibility(View.GONE);
            displayLoadingBar();
            // A reload from the first page opens paging again, with a new footer, after the end
            // was reached.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
        }

        @Override
        public ForumApi.Result<ConversationList> doInBackground(Void... params) {
            try {
                // With pageIndex -1 this asks for page 0; after pages 0 and 1 have loaded it asks
                // for page 2.
                int index = pageIndex + 1;
                // Load conversations
                return applicationContext.forumManager.getConversations(moduleId, index, pageSize);
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }

            // Any exception becomes null, which onPostExecute treats like an unsuccessful result.
            return null;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationList> result) {
            // The fragment may have been detached while loading; getString and the views are not
            // usable then, so the result is dropped.
            if (!isAdded())
                return;

            // Failure means a null result, success false, or missing data or missing list.
            if (result == null || !result.success || result.data == null || result.data.conversations == null) {
                // A failed later page keeps the conversations already shown.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String message;
                // Shows the server's message when it is non-empty, otherwise the generic error
                // string.
                if (result != null && result.message != null && result.message.length() > 0)
                    message = result.message;
                else
                    message = getString(R.string.standard_error_message);

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                // Advanced only here, so the next scroll asks for the following page.
                pageIndex++;

                if (adapter == null) {
                    // First page: the adapter wraps the returned list, with the card layout chosen
                    // by theme; getView inflates that card layout, not the base resource passed
                    // first.
                    if (applicationContext.themeManager.isDarkTheme())
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    listView.setAdapter(adapter);
                } else {
                    // Later pages are appended; the adapter is set again if the view was rebuilt
                    // and the list has none yet.
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Check if we have reach the end of list,
                // and we do not need to show the loading footer view.
                if (result.data.conversations.size() < pageSize) {
                    // A short page ends paging: 20 items keep hasMore true, while 7 or 0 items set
                    // it false.
                    hasMore = false;
                }

                // The footer goes as soon as the end is known, so no loading row is left under the
                // last conversation.
                if (!hasMore)
                    listView.removeFooterView(footerView);

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After page 0 the list scrolls to the first conversation just below the header.
                if (pageIndex == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;
                fadeOutLoadingBar();
            }

            // Also reached on failure, so the bar fades after a failed page too.
            fadeOutLoadingBar();
        }
    }

    public final void displayLoadingBar() {
        try {
            // getView is null when no view exists; the exception that follows is only logged.
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }

    }

    public final void fadeOutLoadingBar() {
        try {
            // Skipped when the fragment has no view, since there is no bar to fade.
            if (getView() != null) {
                final ProgressBar progress = getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils
                        .loadAnimation(getActivity(), R.anim.fade_out_fast);
                ProgressHideListener animationListener = new ProgressHideListener(progress);
                animation.setAnimationListener(animationListener);
                // The fade only animates; ProgressHideListener sets the bar to GONE when it ends,
                // otherwise the bar would show again after the animation.
                progress.startAnimation(animation);
            }
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }

    }

    /**
     * Hides the given bar when the fade-out ends so that it stays hidden.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar bar) {
            progressBar = bar;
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
     * Builds a themed row for each conversation from layoutResId and reuses rows through
     * ConversationViewHolder tags.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {

        public ApplicationContext context;
        public List<Conversation> items;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int resourceId, List<Conversation> items, int layoutResId) {
            super(context, resourceId, items);
            // Kept as ApplicationContext for its themeManager, which is read on every row.
            this.context = (ApplicationContext) context.getApplicationContext();
            // items is the same list object given to the superclass, so items.get in getView reads
            // the entries that addAll extends.
            this.items = items;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationViewHolder viewHolder = null;

            try {
                if (convertView == null) {
                    // Rows are inflated without a parent; the holder with the five child views is
                    // stored as the tag, so recycled rows skip findViewById.
                    convertView = inflater.inflate(layoutResId, null, false);

                    viewHolder = new ConversationViewHolder();
                    viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
                    viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
                    viewHolder.contentView = convertView.findViewById(R.id.shortcontent);
                    viewHolder.iconView = convertView.findViewById(R.id.usericon);
                    convertView.setTag(viewHolder);
                } else {
                    // recycle existing view
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                // Display the conversation
                Conversation entryItem = items.get(position);

                // Author
                String name = null;
                String iconUrl = null;
                // Author details come from participants, keyed by the author value; each
                // participant map may carry icon_url and username.
                if (entryItem.participants != null) {
                    if (entryItem.participants.containsKey(entryItem.author)) {
                        HashMap<String, Object> participant = (HashMap<String, Object>) entryItem.participants.get(entryItem.author);
                        if (participant.containsKey("icon_url"))
                            iconUrl = (String) participant.get("icon_url");
                        // username is stored as bytes and decoded with the platform's default
                        // charset.
                        if (participant.containsKey("username"))
                            name = new String((byte[]) participant.get("username"));
                    }
                }

                // Set Icon
                if (iconUrl != null && iconUrl.length() > 0) {
                    Uri uri = Uri.parse(iconUrl);
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                    builder.setAutoPlayAnimations(true); // enable animations
                    // Passing the old controller lets Fresco reuse it when the row is recycled.
                    builder.setOldController(viewHolder.iconView.getController());
                    DraweeController controller = builder.build();

                    viewHolder.iconView.setController(controller);
                } else {
                    // With no icon URL, a default avatar that matches the theme is shown.
                    if (context.themeManager.isDarkTheme())
                        viewHolder.iconView.setImageResource(R.drawable.default_avatar_dark);
                    else
                        viewHolder.iconView.setImageResource(R.drawable.default_avatar_light);
                }

                // Falls back to the raw author value when no username was found.
                if (name == null)
                    name = entryItem.author;

                viewHolder.authorView.setText(name);

                // Time
                if (entryItem.date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    // Today's conversations show only the time and older ones the date, both in
                    // the device's time zone.
                    if (DateHelper.isSameDay(entryItem.date, new Date())) {
                        viewHolder.timeView.setText(DateHelper.formatTime(context, entryItem.date, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateHelper.formatDate(context, entryItem.date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date leaves the view visible but empty, so a recycled row does not
                    // keep an older date.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                // Text colors
                if (context.themeManager.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                }

                // Title
                if (entryItem.title != null && entryItem.title.length() > 0) {
                    // An empty title hides the view, so a recycled row does not show an older
                    // title.
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(entryItem.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any failure while binding is logged, and the row is returned as far as it was
                // filled.
                ExceptionLogger.logException(ex);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views; one instance lives in the tag of each inflated row.
     */
    public class ConversationViewHolder {
        // Author
        public TextView authorView;

        // Title
        public TextView titleView;

        // Published Time
        public TextView timeView;

        // Content
        public TextView contentView;

        // User Icon
        public SimpleDraweeView iconView;

    }
}
