/*
 * Lists the stored accounts as preference entries and lets the user add a new account or open an
 * existing one. onResume rebuilds the whole list from the AccountData cursor each time, so edits
 * made elsewhere show up on return. Each entry carries an intent holding that account's fields,
 * and a click starts it for a result with ACCOUNT_UPDATE. The add button starts an activity named
 * by an action string with ACCOUNT_ADD. When that add activity returns anything other than a
 * cancel, the file named in a stored preference is deleted.
 */
package com.melletra.keywe;

import android.content.Intent;
import android.graphics.Color;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;

public class AccountsView extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * ACCOUNT_ADD and ACCOUNT_UPDATE are used both as the "requestCode" extra and as the
	 * startActivityForResult request code. RESULT_DELETE is a result code, and its value 2 differs
	 * from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int ACCOUNT_ADD = 0;
	public static final int ACCOUNT_UPDATE = 1;
	public static final int RESULT_DELETE = 2;

	private Button buttonAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.prefTitleAccounts));
		addPreferencesFromResource(R.xml.pref_accounts);
		// This layout replaces the default PreferenceActivity layout, so it must supply the list
		// that PreferenceActivity fills as well as the add button looked up below.
		setContentView(R.layout.accounts);

		// width of button is almost screen size
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int deviceWidth = display.getWidth();

		// set up the add button
		buttonAdd = (Button) findViewById(R.id.accountAddButton);
		// This leaves a 20 px margin; for example, a 480 px wide display gives a 460 px button.
		buttonAdd.setWidth(deviceWidth-20);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The target is resolved by action string, and the "requestCode" extra lets it
				// tell an add apart from an update.
				Intent in = new Intent("com.melletra.keywe.AccountView");
				in.putExtra("requestCode", ACCOUNT_ADD);
				startActivityForResult(in, ACCOUNT_ADD);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate never fills the list, so this call is what populates it, both on first show and
		// after returning from an add or update.
		createPreferenceHierarchy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the add flow are handled; results of ACCOUNT_UPDATE requests are
		// ignored here.
		if (ACCOUNT_ADD == requestCode) {
			// Any result except cancel, including RESULT_DELETE, triggers removal of the file
			// named by "fileToDelete", the full path the picker stored. If that preference is
			// unset, nothing is deleted.
			if (RESULT_CANCELED != resultCode) {
				// delete the file named in the "fileToDelete" preference
				String fileName = Settings.getStringPrefValue(this, "fileToDelete");
				if (null != fileName) {
					File file = new File(fileName);
					// The boolean from delete is ignored, so a missing file is passed over
					// silently.
					file.delete();
				}
			}
		}
	}

	/**
	 * preference clicked
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent in = preference.getIntent();
		// The same stored intent is reused on every click; putExtra overwrites the previous
		// "requestCode" rather than adding a second one.
		in.putExtra("requestCode", ACCOUNT_UPDATE);
		startActivityForResult(in, ACCOUNT_UPDATE);
		return true;
	}

	/**
	 * Creates the preference heirarchy
	 */
	private void createPreferenceHierarchy() {
		PreferenceScreen accountsPrefScrn = (PreferenceScreen) findPreference("accounts");
		// The screen is cleared first so that repeated resumes don't append duplicate entries.
		accountsPrefScrn.removeAll();

		AccountData accounts = AccountData.getInstance(this);

		// return query result
		Cursor cursor = accounts.getAccounts();
		while (cursor.moveToNext()) {
			// extract data
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String username = cursor.getString(cursor.getColumnIndex("username"));
			String domain = cursor.getString(cursor.getColumnIndex("domain"));
			String realm = cursor.getString(cursor.getColumnIndex("realm"));
			String passwd = cursor.getString(cursor.getColumnIndex("password"));
			// Any nonzero value in the active column counts as active.
			boolean active = (0 == cursor.getInt(cursor.getColumnIndex("active")) ? false
					: true);

			// prepare the summary string
			CharSequence summary = getString(R.string.acctDomain) + ": " + domain
					+ ", " + getString(R.string.acctRealm) + ": " + realm;
			if (active) {
				String str = getString(R.string.acctActive);
				summary = str + ", " + summary;
				SpannableString spanned = new SpannableString(summary);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GREEN);
				// The colour span covers only the active label at the front. For example, if the
				// label is 6 characters long, characters 0–5 turn green and the domain/realm text
				// keeps its default colour.
				spanned.setSpan(fcs, 0, str.length(), 0);
				summary = spanned;
			}

			// create the preference
			Preference preference = new Preference(getApplicationContext());
			preference.setTitle(username);
			preference.setSummary(summary);
			// The key is username@domain, so two accounts with the same username and domain get
			// the same key.
			preference.setKey(username + "@" + domain);

			// set up the intent; it names AccountView, as it carries the account's password
			Intent intent = new Intent(this, AccountView.class);
			Bundle extras = new Bundle();
			// The row id travels as a string, because it was read with getString.
			extras.putString("ID", id);
			extras.putString("username", username);
			extras.putString("domain", domain);
			extras.putString("password", passwd);
			extras.putString("realm", realm);
			extras.putBoolean("active", active);
			intent.putExtras(extras);
			preference.setIntent(intent);
			preference.setOnPreferenceClickListener(this);

			// add the preference
			accountsPrefScrn.addPreference(preference);
		}
		// The cursor is closed only after every row has been turned into a preference.
		cursor.close();
	}
}
