/*
 * Collects the user's age group and gender on a form, saves the raw choices with the device's
 * Android ID, and passes them URL-encoded to a pixel sender. It then logs an analytics event whose
 * group code joins a numeric age id with a one-letter gender. UserDetailsMap turns spinner labels
 * into ids 0 to 5 and gender names into "m" or "f". User holds the same pair and prints it in that
 * joined form.
 */
package com.evvinex.appartnerwidget;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Labels from ageMap are reduced to small integer ids; toString joins the id and the gender
 * letter. As a screen, it asks for the age group and gender, then saves and sends them.
 */
public class UserDetails extends Activity {

	/**
	 * Pairs an age id with a gender letter; isUserEmpty and toString both read these two fields.
	 */
	public static class User {
		protected String gender;
		protected int ageGroup;

		public User(int ageGroup, String gender) {
			this.gender = gender;
			this.ageGroup = ageGroup;
		}

		/**
		 * <pre>
		 * Add the age group and gender together, example: 1m(age = 1,gender= m)
		 * </pre>
		 * 
		 */
		public String toString() {
			// Integer plus String concatenation gives, for example, id 3 and "f" as "3f".
			String user = ageGroup + gender;
			return user;
		}

		protected Boolean isUserEmpty() {
			// Counts as empty only when both fields are unset, gender "" and id 0; a null gender
			// is not empty because "".equals(null) is false.
			if ("".equals(gender) && ageGroup == 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Maps labels from two age-label sets, such as "0-10" and "0-13", onto shared ids 1 to 5;
	 * getAgeId returns 0 for any label it does not know.
	 */
	public static class UserDetailsMap {

		private Map<String, Integer> ageMap;

		public UserDetailsMap() {
			if (ageMap == null) {
				ageMap = new HashMap<String, Integer>();
				ageMap.put("", 0);
				ageMap.put("0-10", 1);
				ageMap.put("11-17", 2);
				ageMap.put("18-25", 3);
				ageMap.put("26-35", 4);
				// "36" and "36+" both map to 5, so the top group matches with or without the plus
				// sign.
				ageMap.put("36", 5);
				ageMap.put("36+", 5);
				ageMap.put("0-13", 1);
				ageMap.put("14-19", 2);
				ageMap.put("20-29", 3);
				ageMap.put("30-39", 4);
				ageMap.put("40", 5);
				ageMap.put("40+", 5);
				// There can be different dash in age range same group
				ageMap.put("0&#8211;13", 1);
				ageMap.put("14&#8211;19", 2);
				ageMap.put("20&#8211;29", 3);
				ageMap.put("30&#8211;39", 4);
			}
		}

		protected int getAgeId(String age) {
			// \p{Pd} matches any Unicode dash punctuation, so a label written with an en dash,
			// such as "20–29", becomes "20-29" and maps to 3; age must not be null.
			String ageFixed = age.replaceAll("\\p{Pd}", "-");
			int ageId = 0;
			// containsKey guards the lookup, so an unknown label leaves ageId at 0.
			if (ageMap.containsKey(ageFixed)) {
				try {
					ageId = ageMap.get(ageFixed);
				} catch (Exception e) {
				}
			}
			return ageId;
		}

		/**
		 * Compares exactly and case-sensitively against MALE and FEMALE; any other value,
		 * including null, gives "".
		 */
		protected String getGenderShort(String gender) {
			String genderShort = "";
			if (MALE.equals(gender)) {
				genderShort = "m";
			} else if (FEMALE.equals(gender)) {
				genderShort = "f";
			}
			return genderShort;
		}

	}

	static final boolean LOG = Utils.isLog();
	public static String MALE = "Male";
	public static String FEMALE = "Female";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_details);
		final Spinner ageSpinner = (Spinner) findViewById(R.id.spinner_age_group);
		ArrayAdapter<CharSequence> ages = ArrayAdapter.createFromResource(this, R.array.age_groups, android.R.layout.simple_spinner_item);
		ages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ages);
		findViewById(R.id.btn_user_details_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays null when neither radio button is checked.
				String gender = null;
				if (((RadioButton) findViewById(R.id.radio_male)).isChecked()) {
					gender = MALE;
				} else if (((RadioButton) findViewById(R.id.radio_female)).isChecked()) {
					gender = FEMALE;
				}
				// Without a gender, nothing is saved, sent or logged, and the form stays open.
				if (gender == null) {
					Toast.makeText(UserDetails.this, R.string.user_details_missing, Toast.LENGTH_LONG).show();
					return;
				}
				String age = ageSpinner.getSelectedItem().toString();
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				// Stores the raw spinner label and the full gender name, not the mapped codes.
				Utils.saveUserDetails(age, gender, androidId, UserDetails.this);
				try {
					// UTF-8 is a charset every Java platform must support, so the catch below is
					// not expected to run.
					Utils.sendUserDetailsPixel(URLEncoder.encode(age, "UTF-8"), URLEncoder.encode(gender, "UTF-8"), androidId, UserDetails.this);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				UserDetailsMap uMap = new UserDetailsMap();
				// Example: label "18-25" with "Male" gives id 3 and "m", which is logged as
				// User_Group "3m".
				logFlurryEvent(uMap.getAgeId(age), uMap.getGenderShort(gender));
				// The form closes only after a successful submit.
				finish();
			}
		});
	}

	private void logFlurryEvent(int age, String gender) {
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("User_Group", age + gender);
		FlurryAgent.logEvent("Completed_User_Details", articleParams);
	}

	

}
