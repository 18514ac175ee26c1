/*
 * Builds the preference screen in code at onCreate: one first, titled category holding three
 * persisted check boxes and a button row. Only the WebView debugging box acts at once, through its
 * change listener; the other two only store their value. The troubleshooting row opens a yes/no
 * dialog, and yes runs deleteWebData, which clears cookies and web storage and empties the app
 * cache directory recursively.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.Renrivo.android.helpers.NativeDialog;
import com.Renrivo.android.slitte.util.TextStrings;
import com.tobit.javaLogger.Log;

import java.io.File;

/**
 * Developer options. The check boxes persist in the default SharedPreferences under PREF_DEV_*
 * keys; the troubleshooting row deletes the web data after a confirmation.
 */
public class SlitteAdvancedPreferenceFragment extends PreferenceFragment
{
	private static final String TAG = SlitteAdvancedPreferenceFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// The screen is built anew on every create; each check box shows its stored key's value,
		// or the default set below when none is stored.
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy()
	{
		final Activity activity = getActivity();
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

		CustomPreferenceCategory category = new CustomPreferenceCategory(activity, true, true);
		category.setTitle(TextStrings.Settings.Additional.getOpenDeveloperOptions());
		root.addPreference(category);

		CustomCheckBoxPreference webViewDebugging = new CustomCheckBoxPreference(activity);
		webViewDebugging.setTitle(TextStrings.Settings.Developer.getWebviewDebuggingTitle());
		webViewDebugging.setKey("PREF_DEV_WEBVIEW_DEBUGGING");
		webViewDebugging.setDefaultValue(false);
		// Returning true lets the new value be stored; the debugging switch applies to every
		// WebView in the process.
		webViewDebugging.setOnPreferenceChangeListener((preference, newValue) -> {
			WebView.setWebContentsDebuggingEnabled((Boolean)newValue);
			return true;
		});
		category.addPreference(webViewDebugging);

		CustomCheckBoxPreference codeApi = new CustomCheckBoxPreference(activity);
		codeApi.setTitle(TextStrings.Settings.Developer.getChaynsCodeApiTitle());
		codeApi.setSummary(TextStrings.Settings.Developer.getChaynsCodeApiSummary());
		codeApi.setKey("PREF_DEV_CODE_API");
		codeApi.setDefaultValue(false);
		category.addPreference(codeApi);

		CustomCheckBoxPreference pagesMenu = new CustomCheckBoxPreference(activity);
		pagesMenu.setTitle(TextStrings.Settings.Developer.getEnablePagesMenuTitle());
		pagesMenu.setKey("PREF_DEV_ENABLE_PAGES_MENU");
		pagesMenu.setDefaultValue(false);
		category.addPreference(pagesMenu);

		// Button row and last item: it has no check box and no key, so nothing is persisted and a
		// click only runs the listener.
		CustomCheckBoxPreference troubleShooting = new CustomCheckBoxPreference(activity, true, true);
		troubleShooting.setTitle(TextStrings.Settings.Developer.getTroubleShootingTitle());
		troubleShooting.setSummary(TextStrings.Settings.Developer.getTroubleShootingSummary());
		troubleShooting.setOnPreferenceClickListener(preference -> {
			new NativeDialog.Builder(activity)
					.setMessage(TextStrings.Settings.Developer.getTroubleShootingDeleteConfirmation())
					.addButton(TextStrings.General.getYes(), dialog -> {
						dialog.dismiss();
						deleteWebData(activity);
						return null;
					})
					.addButton(TextStrings.General.getNo(), dialog -> {
						dialog.dismiss();
						return null;
					})
					.build()
					.show();
			// Returning true marks the click as handled.
			return true;
		});
		category.addPreference(troubleShooting);

		return root;
	}

	private static void deleteWebData(Activity activity)
	{
		Log.i(TAG, "deleting cookies, web storage and cache");
		// With a null callback the removal runs asynchronously and its result is not awaited.
		CookieManager.getInstance().removeAllCookies(null);
		WebStorage.getInstance().deleteAllData();
		// Only the contents are removed; the cache directory itself remains.
		deleteContents(activity.getCacheDir());
	}

	private static void deleteContents(File dir)
	{
		// listFiles gives null when the path is not a readable directory, which ends this branch.
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File file : files)
		{
			if (file.isDirectory())
			{
				// Children are removed first because File.delete fails on a non-empty directory; a
				// failure is only logged and the loop goes on.
				deleteContents(file);
			}
			if (!file.delete())
			{
				Log.w(TAG, "could not delete " + file.getPath());
			}
		}
	}
}
