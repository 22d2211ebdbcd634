/*
 * Walks the forum tree from the start screen: top-level forums, then a forum's sub-forums, then a
 * leaf forum's topics, and back out with two Back presses. pick finds a row by its name in the
 * browse fragment's adapter and clicks it.
 */
package com.wellaren.fragment.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellaren.AppTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumBrowseFragmentTest extends AppTest {

	public static List<String> names(ForumBrowseFragment fragment) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			names.add(fragment.adapter.getItem(i).name);
		}
		return names;
	}

	public void pick(MainActivity activity, String name) {
		ForumBrowseFragment fragment = (ForumBrowseFragment) child(activity, "ForumBrowseFragment");
		// A name that is not listed gives -1, which is then clicked as a position.
		int position = names(fragment).indexOf(name);
		fragment.listView.performItemClick(null, position, position);
		settle();
	}

	@Test
	public void startShowsTopLevelForumsAndPicksOpenSubForumsThenTopics() {
		MainActivity activity = startMain();
		assertEquals(Arrays.asList("School news", "Classes", "Off topic"), names((ForumBrowseFragment) child(activity, "ForumBrowseFragment")));
		pick(activity, "Classes");
		assertEquals(Arrays.asList("Class 10", "Class 12"), names((ForumBrowseFragment) child(activity, "ForumBrowseFragment")));
		pick(activity, "Class 12");
		// On a forum without sub-forums, the browse list is replaced by the topic list.
		assertNull(child(activity, "ForumBrowseFragment"));
		assertEquals(Arrays.asList("Exam results for class 12", "Physics practical notes"), titles(topics(activity)));

		// Each Back press returns one level, and the previous list is shown again.
		activity.onBackPressed();
		settle();
		assertNull(topics(activity));
		assertEquals(Arrays.asList("Class 10", "Class 12"), names((ForumBrowseFragment) child(activity, "ForumBrowseFragment")));
		activity.onBackPressed();
		settle();
		assertEquals(Arrays.asList("School news", "Classes", "Off topic"), names((ForumBrowseFragment) child(activity, "ForumBrowseFragment")));
	}
}
