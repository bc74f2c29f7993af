/*
 * Follows an incoming call from the PHONE_STATE broadcast to the GC_Play_video call screen and
 * back out. The manifest's receivers open the screen only while "theme_on" is 1. The screen looks
 * up the caller through the contacts provider, shows the stored background and plays the chosen
 * video, with volume and layout set by the saved preferences. Accept goes through the telecom
 * media session, and reject stops the video. OFFHOOK and IDLE broadcasts close the screen, update
 * "third_call" and set the ringer. A new ContactsProviderStub is registered before each test;
 * DeniedContacts and NoListenerAccess act as the phone does when a permission is refused.
 */
package com.qualetix.callthemecallreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {
    /**
     * The broadcast sends this as "incoming_number" and the screen receives it as "phoneno". The
     * provider matches it with PhoneNumberUtils.compare, so formatting differences can still
     * match.
     */
    static final String NUMBER = "+15550100";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
    ContactsProviderStub contacts;

    @Before
    public void registerContacts() {
        // Registering under the contacts authority sends the app's PhoneLookup queries here.
        // Registering DeniedContacts later in a test replaces it for the rest of that test.
        contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /** Contacts as the phone gives them to an app that was denied READ_CONTACTS. */
    public static class DeniedContacts extends ContactsProviderStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query is refused, not just some.
            throw new SecurityException("Permission Denial: requires android.permission.READ_CONTACTS");
        }
    }

    /** Media sessions as the phone lists them before the user grants notification access. */
    @Implements(MediaSessionManager.class)
    public static class NoListenerAccess extends ShadowMediaSessionManager {
        @Implementation
        @Override
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // Any attempt to list active sessions is refused, as happens while the listener is not
            // enabled.
            throw new SecurityException("Missing permission to control media.");
        }
    }

    /** Delivers a PHONE_STATE broadcast to the manifest's receivers and runs what they post. */
    void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", NUMBER));
        // Idling for one second also runs delayed work that the receivers post within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The call screen as the receivers open it. */
    GC_Play_video callScreen() {
        // Building the screen directly with the "phoneno" extra lets these tests skip the
        // broadcast.
        Intent intent = new Intent(app, GC_Play_video.class).putExtra("phoneno", NUMBER);
        return Robolectric.buildActivity(GC_Play_video.class, intent).setup().get();
    }

    Bitmap unknown() {
        return BitmapFactory.decodeResource(app.getResources(), R.drawable.unknown);
    }

    static Bitmap shown(ImageView view) {
        // This cast assumes the view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void ringingOpensTheCallScreenOnlyWhileTheThemeIsOn() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // With no "theme_on" stored, ringing starts no screen at all.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes synchronously, so the receiver already sees the value in the next
        // broadcast.
        prefs.edit().putInt("theme_on", 1).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GC_Play_video.class.getName(), opened.getComponent().getClassName());
        assertEquals(NUMBER, opened.getStringExtra("phoneno"));
    }

    @Test
    public void callScreenShowsTheCallerFromContacts() {
        // A contact with a different number is added first, so a result that just took the first
        // row would show the wrong name.
        contacts.add("+1 555 0199", "Someone Else", null);
        contacts.add(NUMBER, "Ada Lovelace", "content://com.android.contacts/contacts/7/photo");
        GC_Play_video call = callScreen();
        assertEquals("Ada Lovelace", call.name.getText().toString());
        assertEquals(NUMBER, call.phone_no.getText().toString());
        // The host's MediaStore hands back a picture of its own for the photo URI: not the unknown one.
        assertFalse(shown(call.profile_img).sameAs(unknown()));
    }

    @Test
    public void anUnknownCallerShowsUnknown() {
        GC_Play_video call = callScreen();
        assertEquals("Unknown", call.name.getText().toString());
        // With no matching row, the name falls back to "Unknown" and the photo to the bundled
        // unknown drawable.
        assertTrue(shown(call.profile_img).sameAs(unknown()));

        // Even when the query is refused, the screen still opens and shows the same fallbacks.
        Robolectric.setupContentProvider(DeniedContacts.class, ContactsContract.AUTHORITY);
        call = callScreen();
        assertEquals("Unknown", call.name.getText().toString());
        assertTrue(shown(call.profile_img).sameAs(unknown()));
    }

    @Test
    public void callScreenPlaysTheChosenVideoOverTheStoredBackground() {
        ByteArrayOutputStream background = new ByteArrayOutputStream();
        Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, background);
        // A Base64 flag of 0 is DEFAULT, which is what storedBackground-style decoding expects.
        prefs.edit().putString("img_bmp", Base64.encodeToString(background.toByteArray(), 0))
                .putString("uri_path", "content://media/video/7").putInt("full_screen_on", 1).putInt("mute_on", 1).commit();
        GC_Play_video call = callScreen();

        // The background shown is the stored 50x80 picture, so its height is 80.
        assertEquals(80, shown(call.bg_image).getHeight());
        assertEquals("content://media/video/7", shadowOf(call.v_view).getVideoPath());
        RelativeLayout.LayoutParams video = (RelativeLayout.LayoutParams) call.v_view.getLayoutParams();
        // With "full_screen_on" at 1, the video is aligned to the parent's bottom.
        assertEquals(RelativeLayout.TRUE, video.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // With "mute_on" at 1, the music stream is set to zero.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call.onBackPressed();
        // Pressing back does not close the call screen.
        assertFalse(call.isFinishing());
    }

    @Test
    public void withNothingChosenTheBundledVideoPlays() {
        GC_Play_video call = callScreen();
        // With no "uri_path" stored, the path is the android.resource URI of the bundled default
        // video.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.theme_default, shadowOf(call.v_view).getVideoPath());
        assertEquals(2131427334, R.raw.theme_default);
        RelativeLayout.LayoutParams video = (RelativeLayout.LayoutParams) call.v_view.getLayoutParams();
        // Without "full_screen_on", the bottom rule is absent, which reads back as 0.
        assertEquals(0, video.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);

        prefs.edit().putInt("third_call", 1).commit();
        callScreen();
        // "third_call" at 1 mutes the music even though "mute_on" is not set.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void acceptAnswersThroughTheTelecomSession() {
        GC_Play_video call = callScreen();
        call.Accept.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no telecom session among the active controllers, accepting leaves the screen open.
        assertFalse(call.isFinishing());

        MediaController telecom = new MediaController(app, new MediaSession(app, "telecom").getSessionToken());
        // Giving the controller the telecom package name is what makes the screen pick this
        // session out of the active list.
        shadowOf(telecom).setPackageName("com.android.server.telecom");
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(telecom);
        call.Accept.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Finishing happens between 900 ms and 1100 ms after the click, so the screen closes about
        // a second after accept.
        assertTrue(call.isFinishing());
    }

    @Test
    @Config(shadows = NoListenerAccess.class)
    public void acceptWithoutNotificationAccessLeavesTheScreenOpen() {
        GC_Play_video call = callScreen();
        call.Accept.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The refused session listing does not crash the screen; it just stays open.
        assertFalse(call.isFinishing());
    }

    @Test
    public void rejectStopsTheVideoAndCloses() {
        GC_Play_video call = callScreen();
        call.Reject.performClick();
        // Reject stops playback before finishing.
        assertEquals(ShadowVideoView.STOP, shadowOf(call.v_view).getCurrentVideoState());
        assertTrue(call.isFinishing());
    }

    @Test
    public void offhookAndIdleCloseTheCallScreen() {
        // The host's manager is kept so it can be put back in finally.
        SecurityManager host = System.getSecurityManager();
        // GC_IncommingCallReceiver ends the process with System.exit: keep the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            prefs.edit().putInt("theme_on", 1).putInt("mute_on", 1).commit();
            GC_Play_video call = callScreen();
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
            assertEquals(1, prefs.getInt("third_call", -1));
            // OFFHOOK records "third_call" as 1 and closes the screen.
            assertTrue(call.isFinishing());

            call = callScreen();
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            assertEquals(0, prefs.getInt("third_call", -1));
            // IDLE resets "third_call" to 0, and with "mute_on" at 1 sets the ringer to normal.
            assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
            assertTrue(call.isFinishing());

            prefs.edit().putInt("mute_on", 0).commit();
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            // With "mute_on" at 0, IDLE sets the ringer to vibrate instead.
            assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

            Robolectric.setupContentProvider(DeniedContacts.class, ContactsContract.AUTHORITY);
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
            // Refused contacts do not stop OFFHOOK from recording "third_call".
            assertEquals(1, prefs.getInt("third_call", -1));
        } finally {
            System.setSecurityManager(host);
        }
    }
}
