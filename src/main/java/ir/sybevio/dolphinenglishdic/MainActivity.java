/*
 * Hosts every screen of the dictionary in one container and switches between a word list, a word
 * page and a download page. On start it checks the downloaded database and audio files against
 * expected sizes and saved flags, and shows the download page if the database pair is not ready.
 * Otherwise it opens the English and Persian databases, builds the sound players, and tracks the
 * current language. Back stack changes, preference changes and resumes all go through
 * checkForFragmentRecreation, which rebuilds the shown fragment when its language or font no
 * longer matches.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import io.realm.Realm;

import ir.sybevio.dolphinenglishdic.database.DicSound;
import ir.sybevio.dolphinenglishdic.database.DicSoundOnline;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.resources.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class MainActivity extends AppCompatActivity
        implements MenuBuilder.Callback,
        WordFragment.FragmentInteraction {
	// view cache
	private Toolbar toolbar;
	/**
	 * Set in onCreateOptionsMenu only when the side counter menu is inflated, so it stays null on
	 * other screens.
	 */
	@Nullable
	private MenuBuilder menuBuilder;
	/**
	 * Null until the options menu has been created with a search item; hideSearch and
	 * onBackPressed check it first.
	 */
	@Nullable
	private SearchView searchView;

	public static final String TAG = "MainAcitivty";
	public static final String STATE_URL_TO_DOWNLOAD = "leitner.apk.download";
	private static final String OUT_CURRENT_LANG = "Main.Current.Language";
	private static final String OUT_ONLINE_AUDIO = "Main.Online.Audio";

	private static final int MAX_SIDE_MENUS = 6;
	public static final String SHARED_FILES_PREF = "files";
	/**
	 * Only used as the fallback when a saved state has no language key; a fresh start uses English
	 * instead.
	 */
	private static final DatabaseWrapper.Dictionaries defaultLanguage = DatabaseWrapper.Dictionaries.PERSIAN_F;
	/**
	 * Stays null when onCreate returns early to the download page, which is why
	 * onSaveInstanceState checks it.
	 */
	private DatabaseWrapper.Dictionaries currentLanguage;
	private static final String INTENT_EXTRA_LANGUAGE = "ir.sybevio.dolphinenglishdic.language";

	private CharSequence mTitle = null;

	private DatabaseWrapper englishDatabase;
	private DatabaseWrapper persianDatabase;
	private DicWrapper dicWrapperEn;
	private DicWrapper dicWrapperFa;
	private DicSound americanSound;
	private DicSound britishSound;

	// configs
	private boolean databaseExist;
	private boolean americanSoundExist;
	private boolean britishSoundExist;
	/**
	 * Raised by a font size change or a language switch and consumed by
	 * checkForFragmentRecreation, which rebuilds the list once and clears it.
	 */
	private boolean recreateMainList = false;
	private boolean onlineAudio;
	/**
	 * Set when the activity was launched with a word in EXTRA_TEXT; back then leaves at once
	 * instead of going through searches or fragments.
	 */
	private boolean runFromOtherApp = false;

	private PrettyToast enToast;
	private PrettyToast faToast;

	DialogInterface.OnClickListener onDialogBuyClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// xml files
		// must be before handle them
		unsetIfFileNotExist();

		toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Files 0 and 1 are the database pair; without both, the download page is shown and all
		// database, dictionary and sound fields stay null.
		if (!checkDatabaseFiles()) {
			// On a restore the fragment manager brings back the previous fragment itself, so the
			// page is only added on a fresh start.
			if (savedInstanceState == null)
				createDownloadFragment();
			return;
		}

		currentLanguage = DatabaseWrapper.Dictionaries.ENGLISH_OXFORD;
		// A saved language wins over the English default, and a missing key falls back to Persian.
		if (savedInstanceState != null)
			currentLanguage = DatabaseWrapper.Dictionaries.fromString(savedInstanceState.getString(OUT_CURRENT_LANG, defaultLanguage.getValue()));

		// we must initialize database first to make it accessible for init dics
		englishDatabase = new DatabaseWrapper(this, DatabaseWrapper.Dictionaries.ENGLISH_OXFORD);
		persianDatabase = new DatabaseWrapper(this, DatabaseWrapper.Dictionaries.PERSIAN_F);

		Log.v(TAG, "file exist : " + englishDatabase.isDatabaseFileExist());
		Log.v(TAG, "file exist : " + persianDatabase.isDatabaseFileExist());

		//- check database can open correctly
		Realm realmEn = englishDatabase.getDatabaseRealm();
		Realm realmFa = persianDatabase.getDatabaseRealm();
		// Only a failure of both databases stops here; if one opens, setup carries on.
		if (realmEn == null && realmFa == null) {
			new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
					.setTitle("\u062e\u0637\u0627")
					.setMessage("\u062e\u0637\u0627 \u062f\u0631 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0641\u0627\u06cc\u0644 \u062f\u06cc\u062a\u0627\u0628\u06cc\u0633")
					.setPositiveButton("\u062e\u0631\u0648\u062c", null)
					.show();
			return;
		}

		dicWrapperEn = new DicWrapper(englishDatabase);
		dicWrapperFa = new DicWrapper(persianDatabase);

		// Indices 2 and 3 are the American audio pair and 4 and 5 the British pair, matching the
		// groups used in startDownload.
		americanSoundExist = checkFile(2, 3);
		britishSoundExist = checkFile(4, 5);
		americanSound = null;
		britishSound = null;
		// A missing sound file leaves that player null, and playSound then offers the download
		// dialog instead of playing.
		try {
			americanSound = new DicSound(this.dicWrapperFa, Accent.AMERICAN);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			britishSound = new DicSound(this.dicWrapperFa, Accent.BRITISH);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		onlineAudio = false;
		if (savedInstanceState != null)
			onlineAudio = savedInstanceState.getBoolean(OUT_ONLINE_AUDIO, false);
		// Online players replace only the players that could not be built from local files.
		if (onlineAudio) {
			if (americanSound == null)
				americanSound = new DicSoundOnline(this.dicWrapperFa, Accent.AMERICAN);
			if (britishSound == null)
				britishSound = new DicSoundOnline(this.dicWrapperFa, Accent.BRITISH);
		}

		getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

		// watch preferences to recreate main list if changed (for font size)
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(sharedChanged);

		// Intent handling runs only on a fresh start, because a restore already has its fragment
		// back.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Log.v(TAG, "run from : is there intent : " + (intent == null ? "no" : "yes"));
			if (intent != null) {
				String wordFromRun = intent.getStringExtra(Intent.EXTRA_TEXT);
				String lang = intent.getStringExtra(INTENT_EXTRA_LANGUAGE);
				if ($.notEmpty(lang)) {
					currentLanguage = DatabaseWrapper.Dictionaries.fromString(lang);
				}

				Log.v(TAG, "run from : " + wordFromRun);
				if (!$.notEmpty(wordFromRun)) {
					createMainList();
				} else {
					if (getDicWrapper().isWordExist(wordFromRun)) {
						showWord(wordFromRun, false, true);
					} else {
						// When the word is not in the chosen dictionary, the other dictionary is
						// tried; the word is shown without an existence check either way, and not
						// added to the back stack.
						currentLanguage = currentLanguage == DatabaseWrapper.Dictionaries.ENGLISH_OXFORD ? DatabaseWrapper.Dictionaries.PERSIAN_F : DatabaseWrapper.Dictionaries.ENGLISH_OXFORD;
						showWord(wordFromRun, false, true);
					}
					runFromOtherApp = true;
				}
			} else
				createMainList();
		}
	}

	/**
	 * Builds one short toast per dictionary; switchLanguage cancels the old ones and rebuilds both
	 * before each switch.
	 */
	private void createToasts() {
		enToast = new PrettyToast.Builder(getApplicationContext())
				.withMessage("English Oxford Learners") // @NotNull      @String
				.withDuration(Toast.LENGTH_SHORT) // @Nullable     @PT_Duration
				.withLeftIcon("mdi-earth") // @Nullable     @String resource
				.build();

		faToast = new PrettyToast.Builder(getApplicationContext())
				.withMessage("English Persian Dictionary") // @NotNull      @String
				.withDuration(Toast.LENGTH_SHORT) // @Nullable     @PT_Duration
				.withLeftIcon("ion-social-facebook") // @Nullable     @String resource
				.build();
	}

	/**
	 * Replaces the container without adding to the back stack, so the list becomes the base
	 * screen.
	 */
	public void createMainList() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, MainListFragment.newInstance())
				.commit();
	}

	private void createDownloadFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, DownloadFragment.newInstance(DownloadFragment.PAGE_START))
				.commit();
	}

	private void createChooseFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, DownloadFragment.newInstance(DownloadFragment.PAGE_CHOOSE))
				.commit();
	}

	private void createDownloadingFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, DownloadFragment.newInstance(DownloadFragment.PAGE_DOWNLOADING))
				.commit();
	}

	/**
	 * Clears the saved ready flag of each of the six files that is missing or has the wrong size,
	 * so checkFile cannot trust a flag left over from an earlier run.
	 */
	private void unsetIfFileNotExist() {
		SharedPreferences sh = getSharedPreferences(SHARED_FILES_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = sh.edit();
		unsetIfFileNotExist(editor, 0);
		unsetIfFileNotExist(editor, 1);
		unsetIfFileNotExist(editor, 2);
		unsetIfFileNotExist(editor, 3);
		unsetIfFileNotExist(editor, 4);
		unsetIfFileNotExist(editor, 5);

		editor.apply();
	}

	private void unsetIfFileNotExist(SharedPreferences.Editor editor, int index) {
		File file = AppBase.getExistingFile(Current.FILES[index]);
		// A flag is only ever cleared here, never set; a file with the right size keeps whatever
		// flag it had.
		if (file == null || file.length() != Current.SIZES[index]) {
			editor.putBoolean(Current.FILES[index], false);
		}
	}

	public DatabaseWrapper.Dictionaries getCurrentLanguage() {
		return this.currentLanguage;
	}

	/**
	 * Compares the stored copy with the asset of the same name under bundles/ENDIC/, deletes it on
	 * a size mismatch and copies the asset again; copy failures are only logged.
	 */
	private void copyAssetTemporary(String filename) {
		File file = AppBase.getExistingFile(filename);
		boolean file_not_match = false;
		if (file != null) {
			long len = file.length();
			long len_asset = getAssetSize($.join("bundles/ENDIC/", filename));
			// getAssetSize returns -1 on failure, which never equals a real file length, so an
			// unreadable asset also forces a delete and recopy.
			if (len != len_asset) {
				Log.w(TAG, filename + " Not match with Asset version");
				file_not_match = true;
				file.delete();
			} else {
				Log.v(TAG, filename + " match with Asset version");
			}
		}

		if (file == null || !file.exists() || file_not_match) {
			try {
				FileUtils.copyAssetFile(getAssets(), "bundles/ENDIC/", filename, AppBase.getInternalStorage(), false);
			} catch (IOException | FileUtils.NoFreeSpace e) {
				e.printStackTrace();
			}
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		outState.putString("DUMMY", "DUMMY");
		if (currentLanguage != null)
			outState.putString(OUT_CURRENT_LANG, currentLanguage.getValue());
		outState.putBoolean(OUT_ONLINE_AUDIO, onlineAudio);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String title = null;
		int menuID;
		// custom_menu
		ActionMenuView amv = (ActionMenuView) findViewById(R.id.custom_menu);
		if (amv != null) {
			amv.getMenu().clear();
		}
		switch (getCurrentFragmentType()) {
			case NONE: menuID = R.menu.main;
				break;
			case LIST:
				menuID = R.menu.main;
				break;
			case WORD:
				menuID = R.menu.word;
				WordFragment wf = getCurrentWordFragment();
				if (wf != null && amv != null) {
					// In Leitner select mode the whole menu is swapped for add_leitner and the
					// action bar shows its title instead of the counters.
					if (wf.isLeitnerSelectMode()) {
						menuID = R.menu.add_leitner;
						title = getString(R.string.leitner_mode_title);
					} else {
						Integer c = wf.getItemsCount();
						// Counters appear only when the word page has more than one entry.
						if (c != null && c > 1) {
							getMenuInflater().inflate(R.menu.side_counters, amv.getMenu());
							menuBuilder = (MenuBuilder) amv.getMenu();
							menuBuilder.setCallback(this);

							final Menu amvMenu = amv.getMenu();
							// Hides the counter items past the entry count; for example 3 entries
							// hide items 3, 4 and 5 and leave the first three. The side_counters
							// menu must hold at least MAX_SIDE_MENUS items for this loop.
							for (int i = c; i < MAX_SIDE_MENUS; i++) {
								amvMenu.getItem(i).setVisible(false);
							}

							int currentItem = wf.getCurrentItemIndex();
							if (currentItem != -1) {
								// The current index is treated as 1-based: index 2 disables the
								// item at position 1, the button for the entry on screen.
								amvMenu.getItem(currentItem - 1).setEnabled(false);
							}
						}
					}
				}
				break;
			case DOWNLOAD:
				menuID = R.menu.download;
				break;
			default: menuID = R.menu.main;
		}

		getMenuInflater().inflate(menuID, menu);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			if (title != null) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(title);
			}
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

			if (searchView != null) {
				// Assumes current activity is the searchable activity
				SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			}
		}

		MenuItem downloadAudioMenu = menu.findItem(R.id.action_download);
		// The download item is hidden only when both accents are fully present; with just one, it
		// stays so the other can be fetched.
		if (downloadAudioMenu != null && americanSoundExist && britishSoundExist)
			downloadAudioMenu.setVisible(false);
		return true;
	}

	@Override protected void onResume() {
		super.onResume();
		getIntent();
		// Picks up changes made while the activity was away, such as a new font size or word font
		// set in the settings screen.
		checkForFragmentRecreation();
	}

	private void checkForFragmentRecreation() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);

		if (current instanceof MainListFragment) {
			if (recreateMainList) {
				recreateMainList = false;
				createMainList();
			}
		} else if (current instanceof WordFragment) {
			WordFragment wordFragment = (WordFragment)current;

			boolean changed = false;
			// A pending language set by switchLanguage takes effect only when both the old and the
			// new language are known and they differ.
			if (wordFragment.getLanguage() != null && wordFragment.getNewLanguage() != null &&
					wordFragment.getLanguage() != wordFragment.getNewLanguage()) {
				changed = true;
				wordFragment.setLanguage(wordFragment.getNewLanguage());
			}

			// A change of the word font style in preferences also forces a rebuild, because the
			// fragment keeps the style it was built with.
			if (new PreferencesFont(this, PreferencesFont.Type.WORD).getFontStyle().getResId() != wordFragment.getStyleID()) {
				changed = true;
			}

			if (changed) {
				// Pops the current definition entry before adding the rebuilt one, so the back
				// stack keeps the same depth.
				getSupportFragmentManager().popBackStackImmediate();
				getSupportFragmentManager().beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_NONE)
						.replace(R.id.container,
								WordFragment.newInstance(wordFragment.getWord(), wordFragment.getLanguage().toString()))
						.addToBackStack("definition")
						.commit();
			}
		}
	}

	FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// back stack has change. check fragment here
			checkForFragmentRecreation();

			Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			// After any back stack change the activity takes on the language of the fragment now
			// on screen, so lookups and menus follow what the user sees.
			if (f != null && f instanceof OurFragments) {
				OurFragments of = (OurFragments) f;
				if (of.getLanguage() != null)
					MainActivity.this.currentLanguage = of.getLanguage();
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Log.v(TAG, "menu : " + item.getItemId());
		// Handle item selection
		int id = item.getItemId();
		// Settings opens the general preference page alone, without headers, and reports the item
		// as handled without calling the superclass.
		if (id == R.id.action_settings) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
			settingsIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivity(settingsIntent);
		} else {
			if (id == R.id.action_switch) {
				toggleLanguage();
			} else if (id == android.R.id.home) {
				onBackPressed();
			} else if (id == R.id.action_download) {
				createChooseFragment();
			} else if (id == R.id.action_send) {
				WordFragment wf = getCurrentWordFragment();
				if (wf != null)
					wf.addSelectedToLeitner();
			}
			// Every other item, handled or not, still goes to the superclass, whose result is
			// returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Side counter items carry their entry number as title; a non-numeric title is logged and the
	 * event is left unhandled.
	 */
	@Override public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		Log.v(TAG, "menu : " + item.getTitle());
		Integer i = null;
		try {
			i = Integer.valueOf(item.getTitle().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (i != null && i > 0) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			if (f != null && f instanceof WordFragment) {
				WordFragment wf = (WordFragment) f;
				int[] ids = wf.getItemsIDS();
				// Numbers run from 1 to the id count; for example title 3 opens ids[2]. The
				// current entry is popped first so switching entries does not grow the back stack.
				if (ids != null && i <= ids.length) {
					getSupportFragmentManager().popBackStackImmediate();
					showWord(ids[i - 1]);
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {}

	public void toggleLanguage() {
		switchLanguage(null);
	}

	/**
	 * A null target toggles between English and Persian; a target equal to the current language
	 * changes nothing and shows no toast.
	 */
	public void switchLanguage(DatabaseWrapper.Dictionaries to) {
		boolean changed = false;
		if (to == null) {
			currentLanguage = currentLanguage == DatabaseWrapper.Dictionaries.ENGLISH_OXFORD ? DatabaseWrapper.Dictionaries.PERSIAN_F : DatabaseWrapper.Dictionaries.ENGLISH_OXFORD;
			changed = true;
		} else if (currentLanguage != to) {
			currentLanguage = to;
			changed = true;
		}

		if (changed) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			if (f instanceof WordFragment) {
				WordFragment wordFragment = (WordFragment) f;
				// The word page only records the new language here; checkForFragmentRecreation
				// then rebuilds it in that language.
				wordFragment.setNewLanguage(currentLanguage);
			}

			// The list is flagged too, so it is rebuilt when it is on screen now or when it is
			// reached later.
			recreateMainList = true;
			checkForFragmentRecreation();
			if (enToast != null) enToast.cancel();
			if (faToast != null) faToast.cancel();
			createToasts();
			if (currentLanguage == DatabaseWrapper.Dictionaries.ENGLISH_OXFORD) {
				enToast.show();
			} else {
				faToast.show();
			}
		}
	}

	/**
	 * Any language other than the two known ones falls back to the Persian database, as
	 * getDicWrapper does for dictionaries.
	 */
	public DatabaseWrapper getDatabaseWrapper(DatabaseWrapper.Dictionaries lang) {
		DatabaseWrapper database;

		switch (lang) {
			case ENGLISH_OXFORD: database = this.englishDatabase; break;
			case PERSIAN_F: database = this.persianDatabase; break;
			default: database = this.persianDatabase;
		}
        return database;
	}

	public DatabaseWrapper getDatabaseWrapper() {
		return getDatabaseWrapper(currentLanguage);
	}

	@NonNull
	public DicWrapper getDicWrapper() {
		DicWrapper dicWrapper;

		switch (currentLanguage) {
			case ENGLISH_OXFORD: dicWrapper = this.dicWrapperEn; break;
			case PERSIAN_F: dicWrapper = this.dicWrapperFa; break;
			default: dicWrapper = this.dicWrapperFa;
		}
		return dicWrapper;
	}

	public boolean showWord(String word) {
		return showWord(word, true);
	}

	public boolean showWord(@NonNull Integer id) {
		return showWord(id, true);
	}

	/**
	 * Looks the id up in the current dictionary and returns false without touching fragments when
	 * it is missing.
	 */
	public boolean showWord(@NonNull Integer wordId, boolean addToBackStack) {
		if (getDicWrapper().isWordExist(wordId)) {
			hideSearch();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.container, WordFragment.newInstance(wordId, currentLanguage.toString()));
			if (addToBackStack)
				ft.addToBackStack("definition");
			ft.commit();
			return true;
		}

		return false;
	}

	public boolean showWord(String word, boolean addToBackStack) {
		return showWord(word, addToBackStack, false);
	}

	/**
	 * An empty word is always rejected; ignoreExistCheck skips the dictionary lookup, which
	 * onCreate uses when showing a word sent from another app.
	 */
	public boolean showWord(String word, boolean addToBackStack, boolean ignoreExistCheck) {

		if (!$.empty(word) && (ignoreExistCheck || getDicWrapper().isWordExist(word))) {
			hideSearch();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.container, WordFragment.newInstance(word, currentLanguage.toString()));
			if (addToBackStack)
				ft.addToBackStack("definition");
			ft.commit();
			return true;
		}

		return false;
	}

	private void hideSearch() {
		if (searchView != null) {
			searchView.setIconified(true);
			searchView.setIconified(true);
		}
	}

	@Override
	public void onBackPressed() {
		// A launch from another app leaves straight away, even with the search open or a fragment
		// that would consume back.
		if (runFromOtherApp) {
			super.onBackPressed();
		} else if (searchView != null && !searchView.isIconified()) {
			hideSearch();
		}
		else {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			// Fragments implementing OurFragments may consume back by returning true, for example
			// to leave a mode before leaving the page.
			if (f != null && f instanceof OurFragments) {
				if (((OurFragments) f).onBackPressed()) {
					return;
				}
			}
			super.onBackPressed();
		}
	}
	public enum AttachedFragment {
		NONE, LIST, WORD, DOWNLOAD;
	}

	/**
	 * Fragments that do not implement OurFragments, and an empty container, count as NONE and get
	 * the main menu.
	 */
	private AttachedFragment getCurrentFragmentType() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		return (f != null && f instanceof OurFragments) ? ((OurFragments) f).whichFragment() : AttachedFragment.NONE;
	}

	@Nullable
	private WordFragment getCurrentWordFragment() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		return (f != null && f instanceof WordFragment) ? (WordFragment) f : null;
	}

	public void playSound(String word, Accent accent) {
		DicSound soundPlayer = (accent == Accent.AMERICAN ? this.americanSound : this.britishSound);
		boolean exist = (accent == Accent.AMERICAN ? this.americanSoundExist : this.britishSoundExist);
		// Playing needs a player and either the local files of that accent or online mode;
		// otherwise the user is asked to download.
		if (soundPlayer != null && (exist || onlineAudio))
			soundPlayer.playSound(word);
		else {
			showAudioDownload();
		}
	}

	/**
	 * Returns null when that accent has no player; the file flags and online mode are not checked
	 * here.
	 */
	public InputStream getSoundFile(String voicefile, Accent accent) {
		DicSound soundPlayer = (accent == Accent.AMERICAN ? this.americanSound : this.britishSound);
		return soundPlayer != null ? soundPlayer.getSoundFile(voicefile) : null;
	}

	private void showAudioDownload() {
		new MaterialDialog.Builder(this)
				.itemsGravity(GravityEnum.END)
				.contentGravity(GravityEnum.END)
				.titleGravity(GravityEnum.END)
				.content(R.string.dialogs_ask_to_download_audio)
				.positiveText(R.string.dialogs_yes)
				.negativeText(R.string.dialogs_no)
				.neutralText(R.string.dialogs_ask_to_download_play_online)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Choosing online play switches both accents to online players, replacing
						// any local ones, and the choice is kept across restores by
						// onSaveInstanceState.
						onlineAudio = true;
						americanSound = new DicSoundOnline(dicWrapperFa, Accent.AMERICAN);
						britishSound = new DicSoundOnline(dicWrapperFa, Accent.BRITISH);
					}
				})
				.icon(new IconDrawable(this, FontAwesomeIcons.fa_download)
						.actionBarSize())
				.title(R.string.dialogs_ask_to_download_audio_header)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Yes opens the page where the user picks which files to download; No only
						// closes the dialog.
						createChooseFragment();
					}
				})
				.build()
				.show();
	}

	public void playSoundFile(String voicefile, Accent accent) {
		DicSound soundPlayer = (accent == Accent.AMERICAN ? this.americanSound : this.britishSound);
		boolean exist = (accent == Accent.AMERICAN ? this.americanSoundExist : this.britishSoundExist);
		if (soundPlayer != null && (exist || onlineAudio))
			soundPlayer.playSoundFile(voicefile);
		else {
			showAudioDownload();
		}
	}

	/**
	 * Returns -1 when the asset cannot be opened as a file descriptor.
	 */
	private long getAssetSize(String name) {
		try {
			AssetFileDescriptor fd = getAssets().openFd(name);
			return fd.getLength();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private boolean checkDatabaseFiles() {
		databaseExist = checkFile(0, 1);
		return databaseExist;
	}

	public boolean isDatabaseExist() {
		return databaseExist;
	}

	/**
	 * A pair counts as ready only when both files exist, both lengths match the expected sizes,
	 * and both flags in the files preferences are true.
	 */
	private boolean checkFile(int firstIndex, int secondIndex) {
		File firstFile = AppBase.getExistingFile(Current.FILES[firstIndex]);
		File secondFile = AppBase.getExistingFile(Current.FILES[secondIndex]);
		boolean res = false;
		if (firstFile != null && secondFile != null && firstFile.length() == Current.SIZES[firstIndex] && secondFile.length() == Current.SIZES[secondIndex])
		{
			SharedPreferences sh = getSharedPreferences(SHARED_FILES_PREF, MODE_PRIVATE);
			boolean firstFlag = sh.getBoolean(Current.FILES[firstIndex], false);
			boolean secondFlag = sh.getBoolean(Current.FILES[secondIndex], false);

			res = firstFlag && secondFlag;
		}

		return res;
	}

	public void gotoChoose() {
		createChooseFragment();
	}

	public void startDownload(boolean db, boolean am, boolean br) {
		// Does nothing while a download for this product is already running, so a second tap
		// cannot start a parallel one.
		if (!DownloadProductService.isActiveFor("ENDIC")) {
			ArrayList<String> files = new ArrayList<String>();
			ArrayList<String> hashes = new ArrayList<String>();
			ArrayList<Integer> sizes = new ArrayList<Integer>();

			// The files, hashes and sizes lists are filled in the same order so each index
			// describes one file; for example database plus American gives indices 0 to 3 of each
			// table.
			if (db) {
				files.add(Current.FILES[0]);
				hashes.add(Current.HASHES[0]);
				sizes.add(Current.SIZES[0]);

				files.add(Current.FILES[1]);
				hashes.add(Current.HASHES[1]);
				sizes.add(Current.SIZES[1]);
			}

			if (am) {
				files.add(Current.FILES[2]);
				hashes.add(Current.HASHES[2]);
				sizes.add(Current.SIZES[2]);

				files.add(Current.FILES[3]);
				hashes.add(Current.HASHES[3]);
				sizes.add(Current.SIZES[3]);
			}

			if (br) {
				files.add(Current.FILES[4]);
				hashes.add(Current.HASHES[4]);
				sizes.add(Current.SIZES[4]);

				files.add(Current.FILES[5]);
				hashes.add(Current.HASHES[5]);
				sizes.add(Current.SIZES[5]);
			}

			// Sizes are summed into a long so the total of several large files cannot overflow an
			// int; with all three groups chosen it covers all six files.
			long totalSize = 0;
			for (Integer s : sizes) {
				totalSize += s;
			}

			Intent intent = new Intent("action", null, this, DownloadProductService.class);

			intent.putExtra("pid", "ENDIC");
			intent.putExtra("url", "http://downloads.example/products/ENDIC/");
			intent.putExtra("files", files);
			intent.putExtra("hashes", hashes);
			intent.putExtra("sizes", sizes);
			intent.putExtra("size", totalSize);
			startService(intent);
			// The downloading page is shown right after the service starts, and the service
			// reports back through proceedFromDownload, stoppedDownload or onDownloadError.
			createDownloadingFragment();
		}
	}

	@Override protected void onStop() {
		super.onStop();
	}

	SharedPreferences.OnSharedPreferenceChangeListener sharedChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the font size key marks the list for rebuilding; the rebuild waits for the next
			// resume or back stack change.
			if ("dic_font_size".equals(key)) {
				recreateMainList = true;
			}
		}
	};


	/**
	 * Restarts the activity with its own intent so onCreate runs the file checks again and opens
	 * the databases.
	 */
	public void proceedFromDownload() {
		Log.v(this.getClass().getSimpleName(), "proceedFromDownload");
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * Also restarts, so the file checks decide whether the download page or the dictionary is
	 * shown.
	 */
	public void stoppedDownload() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public void onDownloadError() {
		createChooseFragment();
	}

	@Override public void onLeitnerAppNotFound() {
		new MaterialDialog.Builder(this)
				.itemsGravity(GravityEnum.END)
				.contentGravity(GravityEnum.END)
				.titleGravity(GravityEnum.END)
				.content(R.string.dialogs_leitner_not_found)
				.positiveText(R.string.dialogs_install_it)
				.negativeText(R.string.dialogs_no)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						MainActivity.this.onLeitnerDownloadRequested();
					}
				})
				.build()
				.show();
	}

	public void onLeitnerDownloadRequested() {
		Log.v(TAG, "try to download leitner");
		String url = "http://downloads.example/apk/leitner_(latest).apk";
		// Links to an apk over http are downloaded in the app, other http links open in the
		// browser, and market links open the store.
		if (url.startsWith("http://")) {
			//if download should start in app
			if (url.endsWith(".apk")) {
				try {
					// download apk direct file
					String fileName = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");

					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

					req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
							.setMimeType("application/vnd.android.package-archive")
							.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
							.setTitle(fileName);

					// The id is registered with DownloadReceiver so the finished download can be
					// recognised when it completes.
					long downloadId = dm.enqueue(req);
					DownloadReceiver.addDownloadId(downloadId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				AppBase.openUrl(this, url);
			}
		} else if (url.startsWith("market://")) {
			AppBase.openMarket(this, url);
		}
	}
}
