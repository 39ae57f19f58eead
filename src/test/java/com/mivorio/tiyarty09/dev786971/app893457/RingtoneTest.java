/*
 * Drives the audio screen under Robolectric through a track row's long-press menu and checks what
 * happens when a track is set as ringtone, notification or alarm sound. Each test launches through
 * AppHost, optionally with write-settings access and storage permission already granted, and
 * registers a local receiver that records the short action names of the service's broadcasts in
 * results. choose picks a menu entry and answer presses a button of a permission dialog.
 * assertDefault reads the default back from RingtoneManager and checks the media store row and its
 * file bytes against the bundled asset. AppHost.settle follows every user step, so service
 * intents, workers and posted work finish before anything is asserted.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Menu labels are matched by exact text, so a changed string makes choose fail its assertion
	 * with the label as the message instead of clicking a wrong entry.
	 */
	private static final String RINGTONE = "Set as ringtone", NOTIFICATION = "Set as notification sound", ALARM = "Set as alarm sound";
	private final Application app = RuntimeEnvironment.getApplication();
	/** Actions of the service's broadcasts, in order. */
	private final List<String> results = new ArrayList<>();
	/**
	 * Set by launch, so it always holds the controller of the latest launch; a test needs it to
	 * recreate the activity.
	 */
	private ActivityController<Audio465806> screen;

	@Before
	public void installed() {
		// As after install: storage mounted, no storage permission, no write-settings access.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_DEFAULT is the state before any grant; tests that need access call launch(true) or
		// set MODE_ALLOWED later.
		setWriteSettings(AppOpsManager.MODE_DEFAULT);
	}

	private void setWriteSettings(int mode) {
		// The grant is set through the AppOpsManager shadow for this process's uid and package.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The screen, with both grants already given when granted is true. */
	private Audio465806 launch(boolean granted) {
		// Grants are set before the screen is built, so its first check already sees them.
		if (granted) {
			setWriteSettings(AppOpsManager.MODE_ALLOWED);
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		}
		// AppHost.launch resets the host and replaces the static LocalBroadcastManager, so the
		// receiver must be registered after this call to share the instance the app uses.
		screen = AppHost.launch(null);
		Audio465806 a = screen.get();
		IntentFilter filter = new IntentFilter("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.tiyarty09.dev786971.app893457.SetRingtoneService.ERROR");
		// An intent that carries categories only matches a filter listing all of them, so this
		// lets broadcasts with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The greedy pattern removes everything up to the last dot, e.g. the action ending
				// in SetRingtoneService.RINGTONE_SET is recorded as RINGTONE_SET.
				results.add(intent.getAction().replaceFirst(".*\\.", ""));
			}
		}, filter);
		return a;
	}

	/** Long-presses the row and returns the labels of its context menu. */
	private static List<String> entries(Audio465806 a, int row) {
		// The view holder is null for a row that is not laid out, which would throw here.
		assertTrue(a.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		AppHost.settle();
		// Reads the most recently shown AlertDialog, so the context menu must be the latest
		// dialog.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < items.getCount(); ++i)
			labels.add(items.getItem(i).toString());
		return labels;
	}

	/** Picks the entry from the row's context menu; returns the latest toast. */
	private static String choose(Audio465806 a, int row, String entry) {
		int index = entries(a, row).indexOf(entry);
		// Fails with the entry as the message when the menu does not offer it.
		assertTrue(entry, index >= 0);
		// The index is valid only for the menu read just above, which is the latest dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.settle();
		// The latest toast persists, so a step that shows none returns an earlier toast, or null
		// if there was none.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses a button of the permission dialog on screen. */
	private static void answer(String message, int button) {
		// getButton needs the support AlertDialog; a dialog of another class fails this cast.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The message is checked first, so the wrong dialog is never answered.
		assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		AppHost.settle();
	}

	/** The default of the type is a media store entry flagged for it, in its folder, holding the asset. */
	private void assertDefault(int type, String flag, String folder, String title, String asset) throws Exception {
		// Null while nothing is set for the type; other tests assert exactly that for types they
		// leave alone.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		// Columns are read by position: 0 is the type flag, 1 the relative path, 2 the title, 3
		// the file path.
		try (Cursor c = app.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null);
		     InputStream in = app.getAssets().open(asset)) {
			assertTrue(c.moveToFirst());
			// The flag column holds 1 for true.
			assertEquals(1, c.getInt(0));
			// The relative path ends with a slash, e.g. Ringtones/ for DIRECTORY_RINGTONES.
			assertEquals(folder + "/", c.getString(1));
			assertEquals(title, c.getString(2));
			// The whole file must equal the asset, so a truncated or altered copy fails.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(c.getString(3))));
		}
	}

	@Test
	public void ringtoneOnAPhoneAsksForBothGrantsThenBecomesTheDefaultRingtone() throws Exception {
		Audio465806 a = launch(false);
		// With neither grant, write-settings access is asked for first.
		choose(a, 0, RINGTONE);
		answer("Setting the sound needs permission to change system settings.", DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the system write-settings screen for this package, expecting a
		// result.
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// The user allows it there and comes back.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The result code is RESULT_CANCELED, so the screen has to decide from the app-op itself,
		// not from the result.
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		AppHost.settle();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		// Storage permission is requested only once write-settings access is present.
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The screen is recreated (a rotation) while the permission dialog is up.
		a = screen.recreate().get();
		AppHost.settle();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Sent to the recreated activity with the original request's code and permissions.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		AppHost.settle();
		// Exactly one broadcast: the choice is carried out once, not once per activity instance.
		assertEquals(List.of("RINGTONE_SET"), results);
		assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "Tone A", "tone_a.wav");
	}

	@Test
	public void notificationAndAlarmSoundsBecomeTheirDefaults() throws Exception {
		Audio465806 a = launch(true);
		choose(a, 1, NOTIFICATION);
		choose(a, 2, ALARM);
		// With both grants no dialog is answered; each choice reaches the service and broadcasts
		// once.
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), results);
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Tone B", "tone_b.wav");
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "Tone C", "tone_c.wav");
		// Setting the other two types leaves the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void liveStreamNoPhoneAndNoStorageAreRefusedWithAToast() {
		Audio465806 a = launch(true);
		((TrackListAdapter) a.recyclerView.getAdapter()).playlist.tracks.set(0, new AudioItem("http://example.invalid/live", "Live", null, null));
		// Row 0 now has an http uri, so it is refused as a live stream.
		assertEquals("A live stream can't be set as the alarm sound", choose(a, 0, ALARM));

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone, the ringtone entry is left out of the menu.
		assertFalse(entries(a, 1).contains(RINGTONE));
		// A menu opened while the device still had a phone: the choice is refused.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		int index = entries(a, 1).indexOf(RINGTONE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The menu was built while a phone was present, but the tap comes after it is gone, so the
		// screen must check again when the entry is chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.settle();
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed storage makes the choice fail with a toast before any permission step or service
		// call.
		assertEquals("Unable to set the notification sound: no external storage", choose(a, 1, NOTIFICATION));
		// None of the refused cases reached the service.
		assertEquals(List.of(), results);
	}

	@Test
	public void negativeButtonsOfThePermissionDialogsDropTheRequest() {
		Audio465806 a = launch(false);
		choose(a, 1, ALARM);
		answer("Setting the sound needs permission to change system settings.", DialogInterface.BUTTON_NEGATIVE);
		// Declining leaves the settings screen unopened.
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Makes the screen explain storage access in a dialog before requesting it.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		choose(a, 1, ALARM);
		answer("Saving the track needs access to storage.", DialogInterface.BUTTON_NEGATIVE);
		// Declining the explanation means the permission is never requested.
		assertNull(shadowOf(a).getLastRequestedPermission());
		assertEquals(List.of(), results);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aTrackThatCannotBeReadGivesError() {
		Audio465806 a = launch(true);
		((TrackListAdapter) a.recyclerView.getAdapter()).playlist.tracks.set(0, new AudioItem("/no/such/tone.wav", "Gone", null, "audio/x-wav"));
		// A local path that does not exist still reaches the service, which answers ERROR and
		// leaves the default unset.
		choose(a, 0, NOTIFICATION);
		assertEquals(List.of("ERROR"), results);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
