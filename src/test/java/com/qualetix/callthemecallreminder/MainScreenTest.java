/*
 * Covers the main screen's controls and what each one starts. The three switches show and write
 * "theme_on", "full_screen_on" and "mute_on" in the default preferences, and two of them also set
 * the ringer mode. At start the screen opens GC_AllowActivity unless the secure setting for
 * enabled notification listeners names GC_ServiceDemo. The more button opens a popup whose rows
 * share, rate and show more apps. nextStarted pops the application's queue of started intents and
 * skips the host's permission requests, so each test reads the screens in the order they were
 * started.
 */
package com.qualetix.callthemecallreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);

    /**
     * Each call builds a fresh main screen through its full start.
     */
    GC_MainActivity start() {
        return Robolectric.buildActivity(GC_MainActivity.class).setup().get();
    }

    /** The next screen that the app started, passing over the host's permission requests. */
    Intent nextStarted() {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    void click(GC_MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void startShowsTheSavedSwitchesAndAsksForNotificationAccess() {
        prefs.edit().putInt("theme_on", 1).putInt("mute_on", 1).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        GC_MainActivity main = start();

        assertTrue(((Switch) main.findViewById(R.id.btn_video_call)).isChecked());
        assertFalse(((Switch) main.findViewById(R.id.btn_fullscren)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.btn_sound)).isChecked());
        // Starting with saved switches leaves the ringer mode as it was.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Starting writes nothing for a switch that was never set.
        assertFalse(prefs.contains("full_screen_on"));
        // With no listener enabled, the first screen started is the request for notification
        // access.
        assertEquals(GC_AllowActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEnabledListenerIsNotAskedForAccess() {
        // The setting holds the listener's package and class joined by a slash; a match is what
        // skips the access request.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + GC_ServiceDemo.class.getName());
        start();
        assertNull(nextStarted());
    }

    @Test
    public void themeSwitchStoresItAndSetsTheRinger() {
        GC_MainActivity main = start();
        click(main, R.id.btn_video_call);
        assertEquals(1, prefs.getInt("theme_on", -1));
        // Turning the theme on sets the ringer to vibrate, and turning it off sets it back to
        // normal.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        click(main, R.id.btn_video_call);
        assertEquals(0, prefs.getInt("theme_on", -1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void fullScreenSwitchStoresIt() {
        GC_MainActivity main = start();
        click(main, R.id.btn_fullscren);
        assertEquals(1, prefs.getInt("full_screen_on", -1));
        click(main, R.id.btn_fullscren);
        assertEquals(0, prefs.getInt("full_screen_on", -1));
    }

    @Test
    public void soundSwitchStoresItAndSetsTheRinger() {
        GC_MainActivity main = start();
        click(main, R.id.btn_sound);
        assertEquals(1, prefs.getInt("mute_on", -1));
        // The sound switch does the opposite of the theme switch: on sets the ringer to normal,
        // off to vibrate.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        click(main, R.id.btn_sound);
        assertEquals(0, prefs.getInt("mute_on", -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void moreMenuSharesRatesAndShowsMoreApps() {
        GC_MainActivity main = start();
        // This pops the access request that start queued, so the next intent read is the menu's.
        nextStarted();
        // The store link is the share_link string followed by the package name. Share and rate
        // both use it.
        String store = app.getString(R.string.share_link) + app.getPackageName();

        click(main, R.id.btn_more);
        assertTrue(main.pwindow.isShowing());
        // Opening the popup also shows the dimming image behind it.
        assertEquals(View.VISIBLE, main.pop_bg_img.getVisibility());
        main.pwindow.getContentView().findViewById(R.id.llSetting).performClick();
        // Share goes through a chooser, so the ACTION_SEND intent is inside its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(app.getString(R.string.app_name)) && text.endsWith(store));
        assertFalse(main.pwindow.isShowing());
        // Picking a row closes the popup and hides the dimming image again.
        assertEquals(View.GONE, main.pop_bg_img.getVisibility());

        click(main, R.id.btn_more);
        main.pwindow.getContentView().findViewById(R.id.llRate).performClick();
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        click(main, R.id.btn_more);
        main.pwindow.getContentView().findViewById(R.id.llMore).performClick();
        assertEquals(app.getString(R.string.more_link), nextStarted().getDataString());
    }

    @Test
    public void privacyRowShowsThePolicy() {
        GC_MainActivity main = start();
        nextStarted();
        click(main, R.id.rl_view_policy);
        GC_Privacy_policy policy = Robolectric.buildActivity(GC_Privacy_policy.class, nextStarted()).setup().get();
        // The layout's root is a scrolling container whose first child is the text view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.privacy_policy), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void allowScreenOpensListenerSettingsAndCloses() {
        GC_MainActivity main = start();
        // The allow screen is built from the intent that the main screen started at launch.
        GC_AllowActivity allow = Robolectric.buildActivity(GC_AllowActivity.class, nextStarted()).setup().get();
        allow.findViewById(R.id.btn_main).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
        // The button opens the listener settings and then finishes the allow screen.
        assertTrue(allow.isFinishing());
    }
}
