/*
 * Robolectric checks of the AppData store JSON, the age and gender maps of UserDetails, the saved
 * user, the package parsing of store links and the rating image of the best-match panel. Each test
 * starts after TestSupport.reset.
 */
package com.evvinex.appartnerwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app record, its stored form, the user's group, store links and the rating image. */
@RunWith(RobolectricTestRunner.class)
public class AppDataRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/**
	 * Builds a record with every field set; only the video link varies.
	 */
	private static AppData app(String video) {
		return new AppData("icon", "T", "click", "desc", "Play Now", "4.1", "imp", "big", "Puzzle", "com.a", video);
	}

	@Test
	public void storeJsonRoundTripsWithEmptyIdAndInstallCta() throws Exception {
		AppData a = app("vid");
		// The store form writes an empty ad_id when no id is set. Reading it back gives call to
		// action "Install" even though the record was built with "Play Now", and a second write
		// equals the first.
		assertEquals("", a.toStoreJson().getString("ad_id"));
		AppData b = new AppData(a.toStoreJson());
		assertEquals("", b.getId());
		assertEquals("Install", b.call_to_action);
		assertEquals(a.toStoreJson().toString(), b.toStoreJson().toString());
		a.setId("9");
		assertEquals("9", new AppData(a.toStoreJson()).getId());
		// a null video link loses none of the fields read after it
		AppData noVideo = app(null);
		noVideo.setId("7");
		AppData read = new AppData(noVideo.toStoreJson());
		assertEquals("7", read.getId());
		assertEquals("big", read.big_image_url);
		assertEquals("Install", read.call_to_action);
	}

	@Test
	public void emptyImage2AndNullTextVideoReadAsAbsent() {
		// The literal text "null" reads back as an empty video URL, and an empty image2 reads back
		// as null.
		AppData a = app("null");
		assertEquals("", a.getVideoUrl());
		assertEquals("v", app("v").getVideoUrl());
		a.setImage2("");
		assertNull(a.getImage2());
	}

	@Test
	public void ageLabelsMapToIdsWhateverTheDash() {
		UserDetails.UserDetailsMap m = new UserDetails.UserDetailsMap();
		// Age labels match with an en dash, its HTML entity or a hyphen. 36+ and 40+ share id 5,
		// and an unlisted label gives 0.
		assertEquals(1, m.getAgeId("0\u201313"));
		assertEquals(2, m.getAgeId("14&#8211;19"));
		assertEquals(4, m.getAgeId("26-35"));
		assertEquals(5, m.getAgeId("36+"));
		assertEquals(5, m.getAgeId("40+"));
		assertEquals(0, m.getAgeId("50+"));
	}

	@Test
	public void genderShortIsCaseSensitive() {
		UserDetails.UserDetailsMap m = new UserDetails.UserDetailsMap();
		assertEquals("m", m.getGenderShort("Male"));
		assertEquals("f", m.getGenderShort("Female"));
		// Lower-case "male" is not matched, so the short form is empty.
		assertEquals("", m.getGenderShort("male"));
	}

	@Test
	public void savedUserDetailsReadBackAsGroupIds() {
		// With nothing saved the user is empty; saving 20–29 and Female reads back as group 3 and
		// "f".
		assertTrue(Utils.getUser(ctx).isUserEmpty());
		Utils.saveUserDetails("20\u201329", "Female", "id", ctx);
		UserDetails.User u = Utils.getUser(ctx);
		assertEquals(3, u.ageGroup);
		assertEquals("f", u.gender);
	}

	@Test
	public void packageNameIsTheIdParameter() {
		// The id parameter is found whether it comes first, is followed by others, or comes after
		// another parameter.
		assertEquals("com.a.b", UpdateReminder.getPackageName("market://details?id=com.a.b"));
		assertEquals("com.a.b", UpdateReminder.getPackageName("market://details?id=com.a.b&referrer=r"));
		assertEquals("com.a.b", UpdateReminder.getPackageName("https://play.google.com/store/apps/details?hl=en&id=com.a.b&x=1"));
	}

	@Test
	public void ratingImageRoundsUpHalfAStar() {
		BestMatchLayoutParts p = new BestMatchLayoutParts(ctx, null, "o");
		p.ratingImage = new ImageView(ctx);
		// Pairs of rating text and expected drawable. Each rating shows half a star more than its
		// value floored to a half step, so 3.9 floors to 3.5 and shows 4.0; text that is not a
		// number shows 4.5.
		Object[] cases = {"4.5", R.drawable.rating_5_0, "4.0", R.drawable.rating_4_5, "3.9", R.drawable.rating_4_0,
				"3.0", R.drawable.rating_3_5, "2.5", R.drawable.rating_3_0, "2.0", R.drawable.rating_2_5,
				"1.9", R.drawable.rating_2_0, "n/a", R.drawable.rating_4_5};
		for (int i = 0; i < cases.length; i += 2) {
			p.setRating((String) cases[i]);
			// The failure message names the rating text being checked.
			assertEquals((String) cases[i], cases[i + 1], shadowOf(p.ratingImage.getDrawable()).getCreatedFromResId());
		}
	}
}
