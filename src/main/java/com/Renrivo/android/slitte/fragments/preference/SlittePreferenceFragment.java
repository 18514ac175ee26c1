/*
 * Builds and shows the app's main settings list as a platform PreferenceFragment. The whole
 * preference tree is rebuilt in onCreateView and again in each onResume, so values changed
 * elsewhere appear. Which sections and entries exist depends on isChaynsApp, on a configured
 * stream URL, on the imprint from SettingsManager and on Play Services availability. The
 * scan-to-login validity lives in a local preference: onCreate starts a GET that copies the server
 * value into it, the list reads it when built, and a new choice from a web dialog is POSTed and,
 * on success, stored and shown on the main thread. Tapping the build version three times in quick
 * succession shows and copies device and account diagnostics.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionBarOverlayLayout;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.DeviceSetupUtil;
import com.Renrivo.android.helpers.NativeDialog;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.slitte.BuildConfig;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.web.SimpleWebActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService;
import com.Renrivo.android.slitte.util.FirebaseUtil;
import com.Renrivo.android.slitte.util.TextStrings;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.WebDialogWrapper;
import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;
import com.tobit.javaLogger.Log;
import com.tobit.loggerInterface.LogData;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SlittePreferenceFragment extends PreferenceFragment
{

	/**
	 * Log tag used by every lifecycle log call here.
	 */
	private final static String TAG = SlittePreferenceFragment.class.getCanonicalName();

	/**
	 * Set in onActivityCreated; stays null if the fragment had no view then, and onResume skips
	 * the scroll restore in that case.
	 */
	private ListView list;

	/**
	 * Counts build-version taps; reset to 0 after the diagnostics dialog, and by ResetClickCount
	 * three seconds after the last tap.
	 */
	private int m_iBuildVersionClickCount = 0;
	/**
	 * The pending reset, kept so a new tap can cancel it before scheduling a fresh one.
	 */
	private ResetClickCount m_resetTask = null;
	/**
	 * Created in onCreate on the activity's main looper, so the reset task and the error toasts
	 * run on the UI thread.
	 */
	private Handler m_handler = null;

	/**
	 * Receives every result forwarded from onActivityResult; handed out through
	 * getCallbackManager.
	 */
	private CallbackManager m_callbackManager = null;
	/**
	 * Assigned in onCreateView; the action bar lookup, location permission request, diagnostics
	 * dialog and device settings all rely on the view having been created first.
	 */
	private Activity m_activity = null;

	/**
	 * Both the GET in getQRCodeOption and the POST in updateQROption go to this endpoint with the
	 * user's bearer web token.
	 */
	private String m_userSettingUrl = "https://auth.example/v2/usersettings";
	/**
	 * Preference key holding the chosen scan-to-login option as an int from 1 to 4, with 4 read as
	 * the default when nothing is stored.
	 */
	private String PREFERENCES_QR_CODE_SETTING = "PREFERENCES_QR_CODE_SETTING";

	/**
	 * Kept as a field so updateQRCodeText can change the shown value after an asynchronous save;
	 * each rebuild of the tree replaces it.
	 */
	CustomCheckBoxPreference prefQRCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must exist before any result arrives, because onActivityResult forwards to it without a
		// null check.
		m_callbackManager = CallbackManager.Factory.create();
		m_handler = new Handler(getActivity().getMainLooper());

		// Runs asynchronously. The stored option it writes is read only when the tree is built, so
		// a reply that arrives after the build shows at the next rebuild, such as the next
		// onResume.
		getQRCodeOption();
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public CallbackManager getCallbackManager()
	{
		return m_callbackManager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain the progress bar tinted below and a list with the platform id
		// list, which onActivityCreated looks up.
		View view = inflater.inflate(R.layout.activity_preference_pg, container, false);
		((ProgressBar)view.findViewById(R.id.pbSlitteActivity)).getIndeterminateDrawable().setColorFilter(ColorManager.getINSTANCE().getWaitcursor(), PorterDuff.Mode.SRC_ATOP);
		// m_activity must be set before createPreferenceHierarchy, because SettingsManager is
		// obtained with it there.
		m_activity = getActivity();
		setPreferenceScreen(createPreferenceHierarchy());
		return view;
	}

	private View getActionBarView()
	{
		Window window = m_activity.getWindow();
		View decorView = window.getDecorView();
		// From Lollipop on, the container id is looked up in the app's own resources; below that,
		// the platform id of the same name is used. getIdentifier returns 0 when no such id
		// exists.
		int resId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getIdentifier("action_bar_container", "id", m_activity.getPackageName()) : Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		return decorView.findViewById(resId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getView is null if onCreateView produced no view; the list then stays null.
		View view = getView();
		if (view == null)
		{
			return;
		}
		list = view.findViewById(android.R.id.list);
		// Removes the default separators between entries.
		list.setDivider(null);
	}

	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
		// Unregistering is wrapped because the bus can throw when this object is not registered;
		// the error is only printed.
		try
		{
			EventBus.getInstance().unregister(this);
			EventBus.getNotificationInstance().unregister(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
		// Registered here and unregistered in onPause, so bus events reach this fragment only
		// while it is resumed.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);

		// Rebuilds the whole tree so that values changed in screens opened from here, such as push
		// settings or location permission, are shown fresh.
		setPreferenceScreen(createPreferenceHierarchy());

		Handler mainHandler = new Handler(Looper.getMainLooper());
		// After 200 ms, if the action bar container has been pushed down (top greater than 0), it
		// is moved back to the top and its top margin cleared; nothing changes when it is already
		// at 0.
		mainHandler.postDelayed(() -> {
			View actionBar = getActionBarView();
			if (actionBar != null)
			{
				ActionBarOverlayLayout.LayoutParams params = (ActionBarOverlayLayout.LayoutParams)actionBar.getLayoutParams();
				int top = actionBar.getTop();
				if (top > 0)
				{
					actionBar.setTop(0);
					params.topMargin = 0;
				}
			}
		}, 200);

		if (list != null)
		{
			// Captures the scroll state as the first visible row and its offset from the top
			// padding; e.g. a first child at top 40 with padding 16 gives an offset of 24.
			final int index = list.getFirstVisiblePosition();
			// this shouldn't fail as long as this Fragment was created
			// with a ListView and not, for example, a GridView
			View topView = list.getChildAt(0);
			final int top = (topView == null) ? 0 : (topView.getTop() - list.getPaddingTop());

			// Clearing focus keeps a focused row from pulling the list to itself; the restore is
			// posted so it applies after the list has laid out the rebuilt entries.
			list.clearFocus();
			list.post(new Runnable()
			{
				@Override
				public void run()
				{
					list.setSelectionFromTop(index, top);
				}
			});
		}
	}

	@Override
	public void onStart()
	{
		Log.v(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy");

		// Closes a web dialog that may still be open, such as the scan-to-login chooser, so it
		// does not outlive this fragment.
		if (WebDialogWrapper.Companion.getInstance() != null) {
			WebDialogWrapper.Companion.getInstance().dismissWebViewDialogIfExists(null, false);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v(TAG, "onActivityResult", new LogData().add("requestCode", requestCode).add("resultCode", resultCode));
		// All activity results go to the Facebook callback manager; no request code is handled
		// here directly.
		m_callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates a new PreferenceScreen on each call. Entries appear in the order they are added, so
	 * moving code changes the visible order. Listeners capture this build's locals, such as the
	 * context, managers and imprint.
	 */
	private PreferenceScreen createPreferenceHierarchy()
	{
		Log.v(TAG, "createPreferenceHierarchy");
		final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(getActivity());
		final CustomPreferenceCategory mainCategory;

		// The two constructor forms differ only in their boolean flags, chosen by isChaynsApp.
		if (SlitteApp.Companion.isChaynsApp())
		{
			mainCategory = new CustomPreferenceCategory(getActivity(), true, false, true);
		}
		else
		{
			mainCategory = new CustomPreferenceCategory(getActivity(), true, true, false);
		}
		mainCategory.setTitle(TextStrings.Settings.General.getSectionTitle());
		root.addPreference(mainCategory);

		/* ---------------------------------- Allgemein ----------------------------------- */

		//Benachrichtigungen
		CustomCheckBoxPreference notificationPreference = new CustomCheckBoxPreference(getActivity(), true);
		notificationPreference.setTitle(TextStrings.Settings.General.getNotificationsTitle());
		notificationPreference.setSummary(TextStrings.Settings.General.getNotificationsSummary());

		// Opens the push settings activity with a slide transition; returning true marks the click
		// as handled.
		notificationPreference.setOnPreferenceClickListener(preference -> {
			Intent intent = new Intent(getActivity(), NewPushPreferenceActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

			return true;
		});

		mainCategory.addPreference(notificationPreference);

		LoginManager loginManager = LoginManager.Companion.getInstance();
		SettingsManager settingsManager = SettingsManager.getINSTANCE(m_activity);
		Context context = SlitteApp.Companion.getAppContext();
		Resources resources = context.getResources();

		//Always open startpage
		if (SlitteApp.Companion.isChaynsApp())
		{
			// The stored flag is the inverse of the checkbox: PREF_SAVE_LAST_SITE_POSITION_1 set
			// to true means the start page is not always opened.
			boolean saveLastSitePosition = Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", false);
			CustomCheckBoxPreference allwaysOpenStartpagePreference = new CustomCheckBoxPreference(getActivity());
			allwaysOpenStartpagePreference.setTitle(TextStrings.Settings.General.getAlwaysOpenStartPageTitle());
			allwaysOpenStartpagePreference.setSummary(TextStrings.Settings.General.getAlwaysOpenStartPageSummary());
			// No key is set, so the framework does not persist the checked state; the listener
			// below writes the inverted value itself.
			allwaysOpenStartpagePreference.setDefaultValue(!saveLastSitePosition);

			// Example: checking the box gives newValue true and stores false under
			// PREF_SAVE_LAST_SITE_POSITION_1. A non-Boolean value writes nothing, and the stored
			// flag is returned as the accept result.
			allwaysOpenStartpagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
				if (!(newValue instanceof Boolean))
				{
					return Preferences.getPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", false);
				}
				Preferences.setPreference(context, "PREF_SAVE_LAST_SITE_POSITION_1", !((Boolean)newValue));
				return true;
			});
			mainCategory.addPreference(allwaysOpenStartpagePreference);
		}

		//Play startsound
		if (resources.getIdentifier("appstart", "raw", context.getPackageName()) != 0 && !SlitteApp.Companion.isChaynsApp())
		{
			CustomCheckBoxPreference playStartSoundOption = new CustomCheckBoxPreference(getActivity());
			playStartSoundOption.setTitle(TextStrings.Settings.General.getPlayStartSoundTitle());
			// With a key, the framework persists the checkbox itself, defaulting to checked.
			playStartSoundOption.setKey("PREF_APP_START_SOUND_ENABLED");
			playStartSoundOption.setDefaultValue(true);
			mainCategory.addPreference(playStartSoundOption);
		}

		//Location based actions checkbox
		CustomCheckBoxPreference beaconLocationActionsPreference = null;
		if (SlitteApp.Companion.isChaynsApp())
		{
			beaconLocationActionsPreference = new CustomCheckBoxPreference(getActivity());
			// The box starts both checked and enabled only if the manager reports the option as
			// active.
			boolean isChecked = BeaconLocationManager.Companion.isCheckboxOptionActivated();

			beaconLocationActionsPreference.setTitle(TextStrings.Settings.General.getLocationBasedActionsTitle());
			beaconLocationActionsPreference.setSummary(TextStrings.Settings.General.getLocationBasedActionsSummary());
			beaconLocationActionsPreference.setCheckBoxEnabled(isChecked);
			beaconLocationActionsPreference.setChecked(isChecked);

			final CustomCheckBoxPreference finalBeaconLocationActionsPreference = beaconLocationActionsPreference;
			// Always returns false, so the framework never toggles or stores the box; its state is
			// set by hand here and in the permission callback.
			beaconLocationActionsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The cast assumes the Boolean value a checkbox change supplies.
					Boolean shouldBeChecked = (Boolean)newValue;
					if (shouldBeChecked)
					{
						// On checking, permissions are requested. The callback sets the box to the
						// grant result, stores the preference as true and clears the
						// manual-deactivation flag. If the grant differs from the state when the
						// list was built, onResume is called to rebuild the tree.
						BeaconLocationManager.Companion.requestAllPermissions(m_activity, granted -> {
							try
							{
								finalBeaconLocationActionsPreference.setChecked(granted);
								finalBeaconLocationActionsPreference.setCheckBoxEnabled(granted);
								BeaconLocationManager.Companion.setPreference(true);
								BeaconLocationManager.Companion.setWasCheckboxOptionManuallyDeactivated(false);
								if (granted != isChecked)
								{
									onResume();
								}
							}
							catch (Exception e)
							{
								Log.w(TAG, e, "failed to set preference");
							}
							return null;
						});
					}
					else
					{
						// On unchecking, the box is cleared and disabled, the preference is stored
						// as false, the manual deactivation is recorded and the manager is
						// stopped.
						finalBeaconLocationActionsPreference.setChecked(false);
						finalBeaconLocationActionsPreference.setCheckBoxEnabled(false);
						BeaconLocationManager.Companion.setPreference(false);
						BeaconLocationManager.Companion.setWasCheckboxOptionManuallyDeactivated(true);
						BeaconLocationManager.Companion.stop();
					}
					return false;
				}
			});
			// Without Play Services the entry is dropped here, so the later add is skipped.
			beaconLocationActionsPreference = SlitteApp.Companion.isGooglePlayServicesAvailable() ? beaconLocationActionsPreference : null;
		}

		//QR code option
		if (SlitteApp.Companion.isChaynsApp())
		{
			// Option 4 is used when nothing is stored yet.
			int qrOption = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);

			// This constructor form shows the current option's text beside the title.
			prefQRCode = new CustomCheckBoxPreference(true, getActivity(), getQRCodeText(qrOption));
			prefQRCode.setTitle(TextStrings.Settings.General.ScanToLogin.getTitle());
			prefQRCode.setSummary(TextStrings.Settings.General.ScanToLogin.getSummary());
			prefQRCode.setEnabled(true);
			prefQRCode.setLastItem(true);
			// Opens a single-choice web dialog listing the four options with the current one
			// marked. The click returns false, and the choice is handled in webResult.
			prefQRCode.setOnPreferenceClickListener(preference -> {

				// The result is used only when buttonType is present and not -1, and selection
				// holds at least one entry with a value; only the first selected item counts. Any
				// other shape is ignored.
				Callback<JsonObject> webResult = (result) ->
				{
					if (result == null)
					{
						return;
					}

					if (result.has("buttonType"))
					{
						if (result.get("buttonType").getAsInt() != -1)
						{
							if (result.has("selection"))
							{
								JsonArray selection = result.getAsJsonArray("selection");
								if (selection.size() > 0)
								{
									JsonObject selectedItem = selection.get(0).getAsJsonObject();
									if (selectedItem.has("value"))
									{
										final int selectedOption = selectedItem.get("value").getAsInt();

										// Runs on the HTTP client's thread. The option is stored
										// only after the server accepted it, and updateQRCodeText
										// posts the text change to the main looper.
										Callback<Boolean> callback = new Callback<Boolean>()
										{
											@Override
											public void callback(Boolean success)
											{
												if (success)
												{
													Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, selectedOption);
													updateQRCodeText(selectedOption);
												}
											}
										};

										// Maps the option to the value sent: 1 to 01:00:00, 2 to
										// 03:00:00, 3 to 00:00:00 and 4 to a JSON null. Other
										// values send nothing and change nothing. getQRCodeOption
										// applies the reverse mapping.
										switch (selectedOption)
										{
											case 1:
												updateQROption("01:00:00", callback);
												break;
											case 2:
												updateQROption("03:00:00", callback);
												break;
											case 3:
												updateQROption("00:00:00", callback);
												break;
											case 4:
												updateQROption(null, callback);
												break;
										}
									}
								}
							}
						}
					}
				};

				// Read again at click time rather than taken from the build, so a value that
				// getQRCodeOption stored after the build is the one marked.
				int currentOption = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);
				// Dialog description as JSON: list values run from 1.0 to 4.0, and isSelected is
				// true only for the entry equal to currentOption, e.g. currentOption 2 marks only
				// the second entry.
				String call = "{\"callType\":174.0,\"title\":\"\",\"message\":\"" + TextStrings.Settings.General.ScanToLogin.LoginValidities.getDialogTitle() + "\",\"buttons\":[]," +
				              "\"multiselect\":false," +
				              "\"quickfind\":false," +
				              "\"preventCloseOnClick\":false," +
				              "\"list\":[{\"name\":\" " + getQRCodeText(1) + " \",\"value\":1.0,\"isSelected\":" + (currentOption == 1 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(2) + "\",\"value\":2.0,\"isSelected\":" +
				              (currentOption == 2 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(3) + "\",\"value\":3.0,\"isSelected\":" + (currentOption == 3 ? "true" : "false") + "},{\"name\":\"" + getQRCodeText(4) + "\",\"value\":4.0,\"isSelected\":" +
				              (currentOption == 4 ? "true" : "false") + "}]}";
				// Parsed into generic Gson objects for the web dialog; nothing is shown when no
				// WebDialogWrapper instance exists.
				Object dialogContent = new Gson().fromJson(call, Object.class);
				if (WebDialogWrapper.Companion.getInstance() != null) {
					WebDialogWrapper.Companion.getInstance().createWebDialog(getActivity(), webResult, false, false, false, null, dialogContent, null, null, null);
				}

				return false;
			});

			mainCategory.addPreference(prefQRCode);
		}

		//Location based actions
		if (SlitteApp.Companion.isChaynsApp() && beaconLocationActionsPreference != null)
		{
			mainCategory.addPreference(beaconLocationActionsPreference);
		}

		/* --------------------------------------- Devices ------------------------------------- */

		if (SlitteApp.Companion.isChaynsApp())
		{
			// Devices section only when isChaynsApp is true; both entries hand over to
			// DeviceSetupUtil.
			CustomPreferenceCategory devicesCategory = new CustomPreferenceCategory(getActivity(), false, true);
			devicesCategory.setTitle(TextStrings.Settings.Devices.getSectionTitle());
			root.addPreference(devicesCategory);

			CustomCheckBoxPreference addDevicePreference = new CustomCheckBoxPreference(getActivity(), true);
			addDevicePreference.setTitle(TextStrings.Settings.Devices.getAddNewDeviceTitle());
			addDevicePreference.setSummary(TextStrings.Settings.Devices.getAddNewDeviceSummary());

			addDevicePreference.setOnPreferenceClickListener(preference -> {
				DeviceSetupUtil.Companion.executeSwitchToSetupNewDevicePage(getActivity(), null);

				return true;
			});
			devicesCategory.addPreference(addDevicePreference);

			CustomCheckBoxPreference addBeaconPreference = new CustomCheckBoxPreference(getActivity(), true);
			// Flags the last entry of the section; the final entries of other sections here get
			// the same flag.
			addBeaconPreference.setLastItem(true);
			addBeaconPreference.setTitle(TextStrings.Settings.Devices.getAddBeaconTitle());
			addBeaconPreference.setSummary(TextStrings.Settings.Devices.getAddBeaconSummary());
			addBeaconPreference.setOnPreferenceClickListener(preference -> {
				DeviceSetupUtil.Companion.executeSwitchToBeaconSetup(getActivity());
				return true;
			});
			devicesCategory.addPreference(addBeaconPreference);

		}


		/* ----------------------------------- Internetradio ---------------------------------- */
		//Hide if no stream url is available
		if (!TextUtils.isEmpty(settingsManager.getStreamURL()))
		{
			// The section exists only when a stream URL is set, with null or empty hiding it. The
			// three entries have keys, so the framework stores their checked states itself.
			CustomPreferenceCategory streamCategory = new CustomPreferenceCategory(getActivity());
			streamCategory.setTitle(TextStrings.Settings.IPRadio.getSectionTitle());
			root.addPreference(streamCategory);

			//Autostart
			CustomCheckBoxPreference audioAutostart = new CustomCheckBoxPreference(getActivity());
			audioAutostart.setTitle(TextStrings.Settings.IPRadio.getAutoStartTitle());
			audioAutostart.setSummary(TextStrings.Settings.IPRadio.getAutoStartSummary());
			audioAutostart.setKey("PREF_AUDIO_PLAY_ON_START");
			streamCategory.addPreference(audioAutostart);

			//Play in background
			CustomCheckBoxPreference audioBackground = new CustomCheckBoxPreference(getActivity());
			audioBackground.setTitle(TextStrings.Settings.IPRadio.getPlayInBackgroundTitle());
			audioBackground.setSummary(TextStrings.Settings.IPRadio.getPlayInBackgroundSummary());
			audioBackground.setKey("PREF_AUDIO_PLAY_IN_BACKGROUND");
			streamCategory.addPreference(audioBackground);

			//Only play via wifi
			CustomCheckBoxPreference audioWifiOnly = new CustomCheckBoxPreference(getActivity());
			audioWifiOnly.setTitle(TextStrings.Settings.IPRadio.getOnlyViaWifiTitle());
			audioWifiOnly.setSummary(TextStrings.Settings.IPRadio.getOnlyViaWifiSummary());
			audioWifiOnly.setKey("PREF_AUDIO_ONLY_ON_WIFI");
			streamCategory.addPreference(audioWifiOnly);
		}


		/* ------------------------------------ Advanced ------------------------------------- */

		CustomPreferenceCategory advancedCategory = new CustomPreferenceCategory(getActivity(), false, true);
		// The category is always created but added to the tree only when isChaynsApp is true.
		advancedCategory.setTitle(TextStrings.Settings.Advanced.getSectionTitle());

		if (SlitteApp.Companion.isChaynsApp())
		{
			root.addPreference(advancedCategory);

			//Use the app as launcher
			CustomCheckBoxPreference useChaynsGoAsStartApp = new CustomCheckBoxPreference(getActivity());
			useChaynsGoAsStartApp.setTitle(TextStrings.Settings.Advanced.getChaynsAsLauncherTitle());
			useChaynsGoAsStartApp.setSummary(TextStrings.Settings.Advanced.getChaynsAsLauncherSummary());
			useChaynsGoAsStartApp.setKey("PREF_USE_AS_APP_LAUNCHER");
			useChaynsGoAsStartApp.setDefaultValue(false);
			// Checking enables the launcher activity alias so the app can be chosen as home app;
			// unchecking disables it. DONT_KILL_APP keeps the process running through the change.
			useChaynsGoAsStartApp.setOnPreferenceChangeListener((preference, newValue) -> {
				final boolean checked = (boolean)newValue;

				final PackageManager pm = getActivity().getPackageManager();
				final ComponentName componentName = new ComponentName(getActivity().getPackageName(), "com.Renrivo.android.slitte.AppLauncherSlitteSplashScreenActivityAlias");

				pm.setComponentEnabledSetting(componentName, checked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

				if (checked)
				{
					// After enabling, the system home settings open so the user can pick the app,
					// and SlitteActivity is told to finish on its next duplicate creation.
					Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
					startActivity(intent);
					SlitteActivity.Companion.finishOnNextDuplicateCreate();
				}

				return true;
			});

			useChaynsGoAsStartApp.setLastItem(true);
			advancedCategory.addPreference(useChaynsGoAsStartApp);

			//Send error reports
			CustomCheckBoxPreference sendReports = new CustomCheckBoxPreference(getActivity());
			sendReports.setTitle(TextStrings.Settings.Advanced.getSendErrorReportsTitle());
			sendReports.setSummary(TextStrings.Settings.Advanced.getSendErrorReportsSummary());
			sendReports.setKey("PREF_USE_CRASHLYTICS");
			sendReports.setDefaultValue(true);
			// Passes the new state to FirebaseUtil; because the listener returns true, the key
			// above also stores it.
			sendReports.setOnPreferenceChangeListener((preference, newValue) -> {
				final boolean checked = (boolean)newValue;
				FirebaseUtil.INSTANCE.enableCrashlytics(checked, true);
				return true;
			});

			advancedCategory.addPreference(sendReports);
		}


		/* ------------------------------------ Information ------------------------------------ */
		CustomPreferenceCategory infoCategory = new CustomPreferenceCategory(getActivity(), false, true);
		// The section title includes the location_name string from resources.
		infoCategory.setTitle(TextStrings.Settings.About.getSectionTitle(getResources().getString(R.string.location_name)));
		root.addPreference(infoCategory);

		//Copyright
		CustomCheckBoxPreference copyrightPreference = new CustomCheckBoxPreference(getActivity(), true, false, false);
		copyrightPreference.setTitle(TextStrings.Settings.About.getCopyrightTitle());
		copyrightPreference.setSummary(TextStrings.Settings.About.getCopyrightSummary());
		infoCategory.addPreference(copyrightPreference);

		//Build version
		CustomCheckBoxPreference buildVersionPreference = new CustomCheckBoxPreference(getActivity(), true, false);
		buildVersionPreference.setTitle(TextStrings.Settings.About.getBuildVersionTitle());
		buildVersionPreference.setSummary(TextStrings.Settings.About.getBuildVersionSummary());
		// Each tap restarts a 3 second reset timer. Example: taps at 0 s, 1 s and 2 s reach 3 and
		// show the dialog; with taps at 0 s, 1 s and 5 s, the reset runs at 4 s, so the third tap
		// counts as 1.
		buildVersionPreference.setOnPreferenceClickListener(preference -> {
			m_iBuildVersionClickCount++;

			if (m_iBuildVersionClickCount >= 3)
			{
				// The diagnostic text uses <br> separators for the native dialog; the push
				// registration line appears only when a token exists.
				String deviceID = DeviceIdentifier.getDeviceIdentifier(context);
				String msg = "Android ID: " + deviceID;

				String regString = ChaynsFirebaseMessagingService.getTokenString(context);
				if (regString != null)
				{
					msg += "<br>Push Registration ID: " + regString;
				}

				msg += "<br>DB Version: 52";

				msg += "<br>SiteID: " + SlitteApp.Companion.getSiteID();
				msg += "<br>TobitUserID: " + loginManager.getCurrentTobitUserId();
				msg += "<br>PersonID: " + loginManager.getCurrentPersonId();
				msg += "<br>Systemversion: " + Build.VERSION.RELEASE;
				msg += "<br>Build Version: " + BuildConfig.VERSION_CODE;
				String installerPackageName = null;
				try
				{
					// Lookup errors are only printed; a null installer shows as nicht gesetzt.
					installerPackageName = getActivity().getPackageManager().getInstallerPackageName(context.getPackageName());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				msg += "<br>Installer Source: " + (installerPackageName == null ? "nicht gesetzt" : installerPackageName);

				new NativeDialog.Builder(m_activity)
						.setMessage(msg)
						.addButton(TextStrings.General.getOk(), dialog -> {
							dialog.dismiss();
							return null;
						})
						.build()
						.show();

				// The same text, <br> tags included, is copied to the clipboard as plain text.
				ClipboardManager clipboardManager = (ClipboardManager)m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText(null, msg);
				clipboardManager.setPrimaryClip(clipData);

				// Reset after showing, so three new taps are needed to show the dialog again.
				m_iBuildVersionClickCount = 0;
			}
			// Cancels the pending reset, so the count returns to 0 only three seconds after the
			// most recent tap.
			if (m_resetTask != null)
			{
				m_handler.removeCallbacks(m_resetTask);
				m_resetTask = null;
			}

			m_resetTask = new ResetClickCount();
			m_handler.postDelayed(m_resetTask, 3000);
			return true;
		});
		infoCategory.addPreference(buildVersionPreference);

		//Software lizens
		CustomCheckBoxPreference openSourceLibsPreference = new CustomCheckBoxPreference(getActivity(), true, false);
		openSourceLibsPreference.setTitle(TextStrings.Settings.About.getOpenSourceLicensesTitle());
		openSourceLibsPreference.setSummary(TextStrings.Settings.About.getOpenSourceLicensesSummary());
		// Uses the support fragment manager, so the host must be an AppCompatActivity for the cast
		// to succeed.
		openSourceLibsPreference.setOnPreferenceClickListener(preference -> {
			((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction().replace(android.R.id.content, OpenSourceInfoFragment.newInstance(), null).addToBackStack(null).commit();
			getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			return true;
		});
		infoCategory.addPreference(openSourceLibsPreference);


		/* -------------------------------------- Zusatz --------------------------------------- */

		Imprint imprint = settingsManager.getImprint();

		//Impressum
		if (imprint != null && imprint.getImprintTappId() > 0)
		{
			// Shown only when an imprint exists with a positive imprint tapp id.
			CustomCheckBoxPreference legalNoticePreference = new CustomCheckBoxPreference(getActivity(), true);
			legalNoticePreference.setTitle(TextStrings.Settings.Additional.getOpenImprint());
			legalNoticePreference.setSummary("");
			legalNoticePreference.setOnPreferenceClickListener(preference -> {
				// When TabManager has no tab for the id, nothing opens, but the click still counts
				// as handled.
				Tab tab = TabManager.getINSTANCE().getTapp(imprint.getImprintTappId());
				if (tab != null)
				{
					// When isChaynsApp is true, the corrected tab URL opens in SimpleWebActivity
					// and this activity finishes. Otherwise this activity finishes and the main
					// activity selects the tapp with the imprint parameter. If neither applies,
					// nothing opens.
					String url = SlitteURLHelper.Companion.checkAndCorrectUrl(tab.getUrl(), imprint.getImprintParam(),
							null, false);
					if (SlitteApp.Companion.isChaynsApp())
					{
						Intent intent = new Intent(getActivity(), SimpleWebActivity.class);
						intent.putExtra(SimpleWebActivity.INTENT_EXTRA_URL_EXTERN, url);
						intent.putExtra(SimpleWebActivity.INTENT_EXTRA_TITLE, "");
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						getActivity().finish();
					}
					else if (SlitteActivity.getInstance() != null)
					{
						getActivity().finish();
						SlitteActivity.getInstance().selectTappJavascript(imprint.getImprintTappId(), imprint.getImprintParam());
					}
				}
				return true;
			});
			infoCategory.addPreference(legalNoticePreference);
		}

		//Datenschutz
		if (imprint != null && imprint.getPrivacyTappId() > 0)
		{
			CustomCheckBoxPreference dataProtectionPreference = new CustomCheckBoxPreference(getActivity(), true);
			dataProtectionPreference.setTitle(TextStrings.Settings.Additional.getOpenDataPrivacy());
			dataProtectionPreference.setOnPreferenceClickListener(preference -> {
				// A missing tab is logged and the click is reported as unhandled.
				Tab tab = TabManager.getINSTANCE().getTapp(imprint.getPrivacyTappId());
				if (tab == null)
				{
					Log.e(TAG, "Missing tab for imprint");
					return false;
				}

				String tappParameter = imprint.getPrivacyParam();

				// When isChaynsApp is true, a fixed privacy address opens instead of the tab and
				// the parameter is not used. Otherwise the parameter is registered for the tab and
				// the tapp is selected before this activity finishes.
				if (SlitteApp.Companion.isChaynsApp())
				{
					Intent intent = new Intent(getActivity(), SimpleWebActivity.class);
					intent.putExtra(SimpleWebActivity.INTENT_EXTRA_URL_EXTERN, "https://labs.example/DatenschutzApp?fullscreen=6");
					intent.putExtra(SimpleWebActivity.INTENT_EXTRA_TITLE, "");
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					getActivity().finish();
				}
				else if (SlitteActivity.getInstance() != null)
				{
					SlitteApp.Companion.addTappURLParam(tab.getTappID(), tappParameter);
					SlitteActivity.getInstance().selectTappJavascript(imprint.getPrivacyTappId(), tappParameter);
					getActivity().finish();
				}
				return true;
			});
			infoCategory.addPreference(dataProtectionPreference);
		}

		//Speziell - Developer options
		CustomCheckBoxPreference advancedPreference = new CustomCheckBoxPreference(getActivity(), true, true);
		advancedPreference.setTitle(TextStrings.Settings.Additional.getOpenDeveloperOptions());
		advancedPreference.setOnPreferenceClickListener(preference -> {
			// Uses the platform fragment manager to match this platform PreferenceFragment; the
			// tag findThisFragment lets the fragment be found later.
			SlitteAdvancedPreferenceFragment fragment = new SlitteAdvancedPreferenceFragment();
			getActivity().getFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, fragment, "findThisFragment")
					.addToBackStack(null)
					.commit();
			getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			return true;
		});
		infoCategory.addPreference(advancedPreference);


		return root;
	}

	/**
	 * Posted on m_handler after each build-version tap; it runs only if no further tap comes
	 * within three seconds.
	 */
	private class ResetClickCount implements Runnable
	{
		@Override
		public void run()
		{
			Log.v(TAG, "ResetClickCount");
			m_iBuildVersionClickCount = 0;
		}
	}

	/**
	 * The thread only enqueues the call, so the response arrives on the HTTP client's own thread.
	 * A failure leaves the stored option unchanged.
	 */
	private void getQRCodeOption()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				OkHttpClient client = new OkHttpClient();

				// The last method call on the request builder sets the verb, so this request is
				// sent as a GET.
				Request request = new Request.Builder().header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken()).url(m_userSettingUrl).head().get().build();

				client.newCall(request).enqueue(new okhttp3.Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						try
						{
							// Only status 200 with a body is read; anything else leaves the
							// preference as it is.
							if (response.code() == 200)
							{
								if (response.body() == null)
								{
									return;
								}
								String responseBody = response.body().string();

								JsonObject result = new Gson().fromJson(responseBody, JsonObject.class);

								// JSON null becomes 4, 01:00:00 becomes 1, 03:00:00 becomes 2 and
								// 00:00:00 becomes 3. Any other string, or a missing key, keeps
								// the stored option.
								if (result.has("remoteLoginLifetime"))
								{
									if (result.get("remoteLoginLifetime") == null || result.get("remoteLoginLifetime").isJsonNull())
									{
										Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 4);
									}
									else if (result.get("remoteLoginLifetime").getAsString().equals("01:00:00"))
									{
										Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 1);
									}
									else if (result.get("remoteLoginLifetime").getAsString().equals("03:00:00"))
									{
										Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 2);
									}
									else if (result.get("remoteLoginLifetime").getAsString().equals("00:00:00"))
									{
										Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREFERENCES_QR_CODE_SETTING, 3);
									}
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							// Closing in finally releases the response even when parsing throws.
							response.close();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * POSTs the chosen lifetime and reports the outcome through callback on the HTTP client's
	 * thread; on failure an error toast is posted to the main thread first.
	 */
	private void updateQROption(final String value, final Callback<Boolean> callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				OkHttpClient client = new OkHttpClient();

				String json = "{\"remoteLoginLifetime\":\"" + value + "\"}";

				// A null value gives the body {"remoteLoginLifetime":null}, a JSON null rather
				// than quoted text, while "01:00:00" gives {"remoteLoginLifetime":"01:00:00"}.
				if (value == null)
				{
					json = "{\"remoteLoginLifetime\":" + value + "}";
				}

				RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

				Request request = new Request.Builder().header("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken()).url(m_userSettingUrl).head().post(body).build();

				client.newCall(request).enqueue(new okhttp3.Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						m_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(SlitteApp.Companion.getAppContext(), TextStrings.Settings.General.ScanToLogin.LoginValidities.getSaveError(), Toast.LENGTH_SHORT).show();
							}
						});
						callback.callback(false);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						// Any status below 300 with a body counts as saved; e.g. 200 reports true,
						// while 401 shows the toast and reports false.
						if (response.code() < 300 && response.body() != null)
						{
							callback.callback(true);
						}
						else
						{
							m_handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(SlitteApp.Companion.getAppContext(), TextStrings.Settings.General.ScanToLogin.LoginValidities.getSaveError(), Toast.LENGTH_SHORT).show();
								}
							});
							callback.callback(false);
						}
						response.close();
					}
				});
			}
		}).start();
	}

	/**
	 * Safe to call from any thread, since the update is posted to the main looper; it is skipped
	 * when no scan-to-login entry exists.
	 */
	private void updateQRCodeText(int qrOption)
	{
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			if (prefQRCode != null)
			{
				String text = getQRCodeText(qrOption);
				prefQRCode.setText(text);
			}
		});
	}

	/**
	 * Options outside 1 to 4 give an empty string.
	 */
	private String getQRCodeText(int option)
	{
		switch (option)
		{
			case 1:
				return TextStrings.Settings.General.ScanToLogin.LoginValidities.getOneHour();
			case 2:
				return TextStrings.Settings.General.ScanToLogin.LoginValidities.getThreeHours();
			case 3:
				return TextStrings.Settings.General.ScanToLogin.LoginValidities.getPermanent();
			case 4:
				return TextStrings.Settings.General.ScanToLogin.LoginValidities.getAskAgain();
			default:
				return "";
		}
	}

	/**
	 * Opens the system app-details screen for this package; does nothing before onCreateView has
	 * set m_activity.
	 */
	private void openDeviceSettings()
	{
		if (m_activity == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", m_activity.getPackageName(), null));
		m_activity.startActivity(intent);
	}

	@Subscribe
	public void onBluetoothEnabledCallback(OnBluetoothEnabledCallback event)
	{
	}
}
