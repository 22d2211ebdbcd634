/*
 * Shows one level of the forum tree as a list. A background task makes sure the module's config
 * and forums are loaded, and the list is then filled with the forums whose parent is this
 * fragment's forum id. Tapping a row either opens the next level in the same frame or swaps this
 * list for a topic list, and each step goes on the parent's back stack. The loaded module data
 * lives in appContext.forumManager, so every level shares it.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jigneshram.eshikshan.updates.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import lib.core.constants.Constants;
import lib.core.data.model.Forum;
import lib.core.helper.ExceptionLogger;
import lib.core.util.BackgroundTask;

/**
 * Lists the forums under the forum of the argument "ForumId" ("-1": the top-level ones) of the
 * module "ModuleId". It lives in a parent fragment's forum_browse_root_frame: a forum with
 * sub-forums opens another ForumBrowseFragment there, any other forum its topics in
 * forum_topic_root_frame. Back returns.
 */
public class ForumBrowseFragment extends Fragment implements AdapterView.OnItemClickListener {
	public ApplicationContext appContext;
	public long moduleId;
	public String forumId;
	public ListView listView;
	public ArrayAdapter<Forum> adapter;

	public static ForumBrowseFragment newInstance(long moduleId, String forumId) {
		ForumBrowseFragment fragment = new ForumBrowseFragment();
		Bundle args = new Bundle();
		args.putString("ForumId", forumId);
		args.putLong("ModuleId", moduleId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = (ApplicationContext) requireActivity().getApplicationContext();
		// Reads the keys that newInstance writes, not the ARG_ keys the topic lists use.
		moduleId = getArguments().getLong("ModuleId");
		forumId = getArguments().getString("ForumId");
		boolean dark = appContext.themeManager.isDarkTheme();
		view.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
		// Each row shows Forum.toString, which is the forum's name.
		adapter = new ArrayAdapter<Forum>(requireActivity(), dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, R.id.title, new ArrayList<Forum>());
		listView = view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// A load starts each time the view is created, but the task skips any data forumManager
		// already holds.
		new LoadForumsTask().execute();
	}

	/**
	 * The loaded forums whose parent is parentId.
	 */
	public List<Forum> getChildren(String parentId) {
		// Needs the module's forums to be loaded; it scans every one of them on each call.
		List<Forum> children = new ArrayList<Forum>();
		for (Forum forum : appContext.forumManager.getModule(moduleId).forums) {
			// Top-level forums match the parent id "-1".
			if (forum.parentId.equals(parentId)) {
				children.add(forum);
			}
		}
		return children;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Forum forum = adapter.getItem(position);
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		// A forum that only holds sub-forums opens another level even when it has no children;
		// e.g. forum 5 with children 8 and 9 opens a level that lists those two.
		if (forum.subOnly || !getChildren(forum.id).isEmpty()) {
			// Replaces this level in the same frame; back brings this level back.
			ft.replace(R.id.forum_browse_root_frame, newInstance(moduleId, forum.id), "ForumBrowseFragment");
		} else {
			ForumTopicFragment topics = new ForumTopicFragment();
			Bundle args = new Bundle();
			args.putString("ARG_FORUM_ID", forum.id);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
			topics.setArguments(args);
			// Removes this browse list and fills the topic frame instead, so only one of the two
			// frames has content; back undoes both steps.
			ft.remove(this).replace(R.id.forum_topic_root_frame, topics, "ForumTopicFragment");
		}
		// Both branches go on the back stack under the same name.
		ft.addToBackStack("ForumBrowseFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... params) {
			// Runs off the main thread and loads only what the module still lacks, config first.
			try {
				// The config also decides the topic lists' search item, so it is there before they
				// build their menus.
				if (appContext.forumManager.getModule(moduleId).config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				// Forums are loaded once per module and shared by every browse level.
				if (appContext.forumManager.getModule(moduleId).forums == null) {
					appContext.forumManager.loadForums(moduleId);
				}
				return true;
			} catch (Exception e) {
				ExceptionLogger.logException(e);
				// Any failure becomes false, and the standard error message shows instead of a
				// list.
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Skips the update if the fragment was detached while the task was loading.
			if (!isAdded()) {
				return;
			}
			getView().findViewById(R.id.progress).setVisibility(View.GONE);
			if (result) {
				// Only this level's children are added to the adapter, which started empty; e.g.
				// forumId "-1" shows only the top-level forums.
				adapter.addAll(getChildren(forumId));
			} else {
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
