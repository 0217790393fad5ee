/*
 * Robolectric checks of the recent-apps list and of the per-category counts in shared preferences
 * that decide the top category. The last test runs GetCategories for one package, waits for the
 * count to be written, and checks through TestSupport.requested that the ranking was fetched.
 */
package com.evvinex.appartnerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recent apps and the category counts behind the best match. */
@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		TestSupport.reset();
		// Counts live in this preferences file, so the tests open it directly to read a raw count.
		prefs = ctx.getSharedPreferences("com.evvinex.appartnerwidget", 0);
	}

	/**
	 * Recent apps as a set, with the null slots that getRecentApps can return removed.
	 */
	private Set<String> recent() {
		Set<String> s = new HashSet<>(Arrays.asList(Utils.getRecentApps(ctx)));
		s.remove(null);
		return s;
	}

	@Test
	public void newestRecentAppComesFirstAndTheOldestOfSixIsDropped() {
		// Six additions keep only five, newest first; app1, the oldest, is dropped.
		for (int i = 1; i <= 6; i++) {
			Utils.addToRecentApps(ctx, "com.example.app" + i, null);
		}
		assertEquals(Arrays.asList("com.example.app6", "com.example.app5", "com.example.app4",
				"com.example.app3", "com.example.app2"), Arrays.asList(Utils.getRecentApps(ctx)));
	}

	@Test
	public void aRecentAppIsListedOnce() {
		// Adding "a" a second time does not create a second entry.
		for (String p : new String[] {"a", "b", "a"}) {
			Utils.addToRecentApps(ctx, p, null);
		}
		List<String> l = Arrays.asList(Utils.getRecentApps(ctx));
		assertEquals(1, Collections.frequency(l, "a"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), recent());
	}

	@Test
	public void onlyListedCategoryKeysOrNullEnterRecentApps() {
		// Only "c_role playing" and a null category are kept; Utils.C_WAR and a bare "Puzzle"
		// without the c_ prefix are refused.
		Utils.addToRecentApps(ctx, "rpg", "c_role playing");
		Utils.addToRecentApps(ctx, "war", Utils.C_WAR);
		Utils.addToRecentApps(ctx, "bare", "Puzzle");
		Utils.addToRecentApps(ctx, "none", null);
		assertEquals(new HashSet<>(Arrays.asList("rpg", "none")), recent());
	}

	@Test
	public void storedCountsReadBackAndTheTopCategoryLosesItsPrefix() throws Exception {
		// With nothing stored, readHashmap is null and the top category is empty.
		assertNull(Utils.readHashmap(ctx));
		assertEquals("", Utils.getTopCategory(ctx));
		// For a repeated category the later value wins, 3 rather than 2. The top category is role
		// playing with the c_ prefix stripped, and storing a new map replaces the old one
		// entirely.
		HashMap<String, Integer> m = Utils.parseCategories(new JSONArray("[{\"category\":\"c_casual\",\"value\":2},"
				+ "{\"category\":\"c_role playing\",\"value\":5},{\"category\":\"c_casual\",\"value\":3}]"));
		assertEquals(Map.of("c_casual", 3, "c_role playing", 5), m);
		Utils.storeHashmap(m, ctx);
		assertEquals(m, Utils.readHashmap(ctx));
		assertEquals("role playing", Utils.getTopCategory(ctx));
		Utils.storeHashmap(new HashMap<>(Map.of("c_word", 1)), ctx);
		assertEquals(Map.of("c_word", 1), Utils.readHashmap(ctx));
	}

	@Test
	public void incrementCategoryRaisesAStoredCount() {
		Utils.storeHashmap(new HashMap<>(Map.of("c_casual", 1, "c_word", 2)), ctx);
		// Two increments raise c_casual from 1 to 3, past c_word's 2, so casual becomes the top
		// category.
		Utils.incrementCategory(ctx, "c_casual");
		Utils.incrementCategory(ctx, "c_casual");
		assertEquals(3, prefs.getInt("c_casual", 0));
		assertEquals("casual", Utils.getTopCategory(ctx));
	}

	@Test
	public void anInstalledPackageIsCountedAndBecomesRecent() throws Exception {
		// Counting finishes in the background, so the test waits for c_puzzle to reach 1 before
		// checking the ranking request and the recent list.
		GetCategories.getOneCategory("com.example.games.blockcascade", ctx);
		TestSupport.waitFor(() -> prefs.getInt("c_puzzle", 0) == 1);
		assertTrue(TestSupport.requested("GET /get_category_ranking"));
		assertTrue(recent().contains("com.example.games.blockcascade"));
	}
}
