/*
 * Tests the notification-sound flow of Audio296379's rows, along with one check on a fresh launch.
 * Selecting the notification entry in a row's context menu, with the write-settings app-op and
 * WRITE_EXTERNAL_STORAGE set in different ways, leads to one of several outcomes: a
 * SetRingtoneService intent carrying the item, folder and ringtone type; the system write-settings
 * screen followed by a storage request; a refusing toast; or nothing. Before each test, open
 * mounts external storage, binds a real AudioService, builds the screen, lays out its list, and
 * drains the started-service queue, so later checks see only intents the flow sends.
 * chooseNotificationSound opens a row's menu and selects the entry in the notification group, and
 * allowWriteSettings sets the app-op mode.
 */
package com.quavelio.souqy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio296379: set a track as notification sound from the row's context menu, through the
 * write-settings and storage permission flow, to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio296379ScreenTest {
    /**
     * Prefix shared by SetRingtoneService's extra keys; the tests append AUDIO_ITEM, AUDIO_FOLDER
     * and RINGTONE_TYPE to it.
     */
    private static final String P = "com.quavelio.souqy.SetRingtoneService.";
    /**
     * Group id of the notification-sound entry in a row's context menu.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    /**
     * Request code the screen uses for the storage permission request, checked against
     * getLastRequestedPermission.
     */
    private static final int RC_NOTIFICATION = 2;

    private Application app;
    private AudioService service;
    private Audio296379 activity;
    private ViewGroup list;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted for every test; one test removes it after setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Audio296379.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The loop body is empty because each call removes one intent; the loop stops once the
        // queue is empty.
        while (shadowOf(app).getNextStartedService() != null) { } // the play / bind intents
    }

    @Test
    public void aFreshLaunchLeavesTheServicePlayingThisPlaylist() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(Audio296379.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationSoundOnAssetTrackBecomesTheDefault() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseNotificationSound("Night Tune");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(P + "AUDIO_ITEM");
        assertEquals("Night Tune", item.title);
        assertEquals("audio", started.getStringExtra(P + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra(P + "RINGTONE_TYPE", -1));

        // The intent is handled directly and synchronously; afterwards the system's default
        // notification sound must be set.
        Robolectric.buildIntentService(SetRingtoneService.class).get().onHandleIntent(started);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenThenTheStorageRequestLeadOn() {
        // MODE_ERRORED means write settings are not allowed, so the screen first asks through a
        // dialog.
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseNotificationSound("Night Tune");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        // The positive button opens the system write-settings screen for this package, with the
        // package URI as its data.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.quavelio.souqy", settings.intent.getDataString());

        // Allowed before the result is delivered, as the user would allow it on that settings
        // screen; the screen then asks for storage with its request code.
        allowWriteSettings(true);
        activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        assertEquals(RC_NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(RC_NOTIFICATION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after storage is granted does the service intent go out, with the notification
        // type.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(app).getNextStartedService().getIntExtra(P + "RINGTONE_TYPE", -1));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseNotificationSound("Night Tune");
        assertEquals(RC_NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(RC_NOTIFICATION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage permission ends the flow without sending any service intent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveStreamIsRefusedWithItsToast() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseNotificationSound("Live Radio");
        // The refusal toast formats unable_to_set_live_stream with the notification_sound label.
        assertEquals(app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutStorageItsToastShowsAndWithoutTelephonyNoRingtoneEntry() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removed after setup, so that the storage check fails even though the permissions are
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseNotificationSound("Night Tune");
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ContextMenuBuilder withPhone = new ContextMenuBuilder(activity);
        Audio296375ScreenTest.findText(list, "Night Tune").createContextMenu(withPhone);
        // Changing the phone type to none between the two menus makes the second menu lack exactly
        // one entry, the one in the ringtone group.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder withoutPhone = new ContextMenuBuilder(activity);
        Audio296375ScreenTest.findText(list, "Night Tune").createContextMenu(withoutPhone);
        assertEquals(withPhone.size() - 1, withoutPhone.size());
        for (int i = 0; i < withoutPhone.size(); i++) {
            assertNotEquals(1, withoutPhone.getItem(i).getGroupId()); // the ringtone group
        }
    }

    /** Long-press menu of a row, then its notification-sound entry. */
    private void chooseNotificationSound(String rowTitle) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // a row's text view passes the request up to its row, as a long press does
        Audio296375ScreenTest.findText(list, rowTitle).createContextMenu(menu);
        MenuItem entry = null;
        // If several items share the group, the last one is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == MENU_GROUP_NOTIFICATION) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull("no notification-sound entry", entry);
        activity.onContextItemSelected(entry);
        // Runs posted work so that dialogs, toasts and permission requests are in place before the
        // test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and package, where MODE_ERRORED stands for a
        // denied permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
