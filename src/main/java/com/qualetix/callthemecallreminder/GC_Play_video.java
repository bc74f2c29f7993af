/*
 * Shows a full-screen incoming-call screen over the lock screen. It loops a video behind the
 * caller's name and photo and offers accept and reject buttons. onCreate reads shared preferences
 * for the background image, video layout, mute flag and video URI, then starts playback; two
 * seconds later it swaps in the bundled default video if nothing is playing. The number comes from
 * the "phoneno" intent extra and is resolved by getContactName and getContactsDetails. Accept
 * picks an answer path by API level, each ending in a headset-hook key event or answerCall. Reject
 * stops the video, calls endCall through reflection and finishes.
 */
package com.qualetix.callthemecallreminder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

public class GC_Play_video extends Activity {
    /**
     * Holds the most recently created instance; onCreate assigns it.
     */
    public static Activity incoming_activity;
    private static Date callStartTime;
    ImageView Accept, Reject, bg_image;
    TextView name, phone_no;
    LinearLayout oView;
    /**
     * Becomes true when onCreate runs.
     */
    public static boolean isActivityOpened = false;
    CircleImageView profile_img;
    String phoneno, name1;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Ringtone currentRingtone;
    AudioManager am;
    VideoView v_view;
    /**
     * Result of the two-second isPlaying check that decides whether to fall back to the default
     * video.
     */
    boolean playing;
    AudioManager mAudioManager;
    TelephonyManager telephonyManager;
    /**
     * video_path is the URI string handed to the VideoView: a stored "uri_path" value or the
     * bundled theme_default resource.
     */
    String path,video_path;
    /**
     * Preference flags read in onCreate, where only the value 1 changes behaviour: mute_mode 1
     * silences the music stream, and screen_mode 1 pins the video to all four parent edges.
     */
    int mute_mode, screen_mode;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the keyguard, wake the display and keep it on
        // while the call screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // requestWindowFeature must run before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gc_play_video);
        incoming_activity = this;
        isActivityOpened = true;
        pref = PreferenceManager.getDefaultSharedPreferences(GC_Play_video.this);
        editor = pref.edit();

        // The background is a Base64 string in preferences. The decoded bytes go straight to
        // BitmapFactory. With none saved, the bundled bg_img is shown.
        String string = pref.getString("img_bmp", null);
        bg_image = findViewById(R.id.bg_img);
        if (string != null) {
            byte[] encodeByte = Base64.decode(string.getBytes(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null)
            // then leaves the background empty.
            bg_image.setImageBitmap(BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length));
        } else {
            bg_image.setImageResource(R.drawable.bg_img);
        }

        v_view = findViewById(R.id.video_view);

        screen_mode = pref.getInt("full_screen_on", 0);
        // Both modes fill the parent, but only mode 1 also aligns the video to the top and bottom
        // edges.
        if (screen_mode == 1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            v_view.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.END_OF);
            v_view.setLayoutParams(params);
        }

        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int flag = pref.getInt("third_call", 0);
        mute_mode = pref.getInt("mute_on", 0);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The music stream carries the video's sound. It is zeroed when mute_on is 1 or when
        // third_call is 1, which the pre-Marshmallow accept path writes; otherwise index 100 is
        // requested.
        if (mute_mode == 1) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            if (flag == 1) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);

        }

        // Bundled default video resource
        video_path = "android.resource://" + getPackageName() + "/" + R.raw.theme_default;
        // A "uri_path" saved by GC_Video_collection replaces the default; with none saved,
        // getString returns the default built above.
        video_path = pref.getString("uri_path", video_path);
        if (video_path != null) {
            v_view.setVideoPath(video_path);
        } else {
            video_path = "android.resource://" + getPackageName() + "/" + R.raw.theme_default;
            v_view.setVideoPath(video_path);
        }

        // Start failures are swallowed here; the delayed check below is what recovers from them.
        try {
            v_view.requestFocus();
            v_view.start();
        } catch (Exception er) {
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and restart; the two-second check handles the fallback.
        v_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Log.d("video", "setOnErrorListener ");
                return true;
            }
        });
        // Restarting on completion makes the video loop for as long as the screen is open.
        v_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                v_view.requestFocus();
                v_view.start();
            }
        });
        // Fall back to the bundled video if the chosen one did not start
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // This check runs once only, so a video that stops later is not replaced.
                playing = v_view.isPlaying();
                if (!playing) {
                    video_path = "android.resource://" + getPackageName() + "/" + R.raw.theme_default;
                    v_view.setVideoPath(video_path);
                    v_view.requestFocus();
                    v_view.start();
                }
            }
        }, 2000);

        Reject = findViewById(R.id.btn_reject);
        Accept = findViewById(R.id.btn_accept);
        profile_img = findViewById(R.id.profile_img);
        phone_no = findViewById(R.id.pho_no);
        name = findViewById(R.id.name);
        // setLayout needs Accept and Reject to be found first, because it sets their layout
        // params.
        setLayout();
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake3);
        Accept.startAnimation(animation);
        Reject.startAnimation(animation);


        phoneno = getIntent().getStringExtra("phoneno");
        name1 = getContactName(phoneno, getApplicationContext());
        phone_no.setText(phoneno);
        // getContactName returns "" when there is no match, a refused query or a null cursor, so
        // each of those shows "Unknown".
        if (name1.equals("")) {
            name.setText("Unknown");
        } else {
            name.setText(name1);
        }
        // getContactsDetails already starts from the unknown drawable, so bitmap is null only when
        // a decode returns null; the else branch then shows that same drawable.
        Bitmap bitmap = getContactsDetails(phoneno);
        if (bitmap != null) {
            profile_img.setImageBitmap(bitmap);
        } else
        {
            profile_img.setImageResource(R.drawable.unknown);
        }
        Accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Answering waits one second after the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // There are three paths by API level. Oreo and later sends a hook down/up
                        // pair on the main thread. Marshmallow up to Oreo sends an up event from a
                        // worker thread through Call_receive. Older releases use answerCall and
                        // record third_call=1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            TelecomManager manager = (TelecomManager) getApplication().getSystemService(Context.TELECOM_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                                // getActiveSessions requires the given component to be an enabled
                                // notification listener. Otherwise it throws SecurityException,
                                // which is only logged, and the screen stays open.
                                try {
                                    for (final MediaController mediaControllers : mediaSessionManager.getActiveSessions(new ComponentName(getApplicationContext(), GC_ServiceDemo.class))) {
                                        // Only the session owned by com.android.server.telecom
                                        // gets the key; sessions of other packages are skipped.
                                        if ("com.android.server.telecom".equals(mediaControllers.getPackageName())) {
                                            // A down event followed by an up event makes one
                                            // complete headset-hook press.
                                            mediaControllers.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                                            mediaControllers.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                                            // finishAffinity closes this screen and the activities
                                            // below it with the same affinity. If no telecom
                                            // session is found, the loop ends without finishing
                                            // and the screen stays open.
                                            finishAffinity();
                                            break;
                                        }
                                    }
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }

                            }

                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Call_receive call_receive = new Call_receive(GC_Play_video.this);
                            new Thread(call_receive).start();
                        } else {
                            answerCall();
                            // commit writes synchronously, so the flag is stored before a later
                            // screen reads it in onCreate.
                            editor.putInt("third_call", 1);
                            editor.commit();
                        }
                    }
                }, 1000);
            }
        });

        Reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before endCall so the video's sound ends even if ending the call
                // fails.
                if (v_view != null) {
                    v_view.stopPlayback();
                }
                endCall(GC_Play_video.this);
                finish();
            }
        });

    }

    /**
     * Runs the media-session answer off the main thread for the Marshmallow-to-Oreo path; activity
     * supplies the context for the system service lookup.
     */
    class Call_receive implements Runnable {
        final GC_Play_video activity;

        Call_receive(GC_Play_video activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) activity.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    for (MediaController mediaControllers : mediaSessionManager.getActiveSessions(new ComponentName(activity.getApplicationContext(), GC_ServiceDemo.class))) {
                        if ("com.android.server.telecom".equals(mediaControllers.getPackageName())) {
                            // Only an up event is sent here, unlike the down/up pair on the Oreo
                            // path.
                            mediaControllers.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            // finish() resolves to the outer activity's override, which also
                            // removes the task on Lollipop and later.
                            finish();
                            break;
                        }
                    }
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Silences the ring stream and raises the music stream to its maximum, so only the video's
     * sound is heard.
     */
    private void setupSoundCall() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(
                AudioManager.STREAM_RING,
                0, 0);

        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                streamMaxVolume,
                0);
    }

    public void answerCall() {

        // Builds a shell command for the input tool with the headset-hook key code. exec only
        // starts the process; it neither waits for nor checks the result.
        String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
        try {
            Runtime.getRuntime().exec(command);

        } catch (IOException e) {
            // Runtime.exec(String) had an I/O problem, try to fall back
            answerRingingCallWithIntent();
        }
    }

    public void answerRingingCallWithIntent() {
        // Sends four ordered broadcasts in sequence: headset plugged, hook key down, hook key up,
        // headset unplugged. Each one reaches only receivers holding CALL_PRIVILEGED.
        try {
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            // FLAG_RECEIVER_REGISTERED_ONLY limits the plug broadcasts to receivers registered at
            // runtime, not those declared in a manifest.
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("microphone", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            getApplicationContext().sendOrderedBroadcast(headSetPluggedIntent, "android.permission.CALL_PRIVILEGED");

            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            getApplicationContext().sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");

            Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            getApplicationContext().sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            getApplicationContext().sendOrderedBroadcast(headSetUnPluggedIntent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    public void endCall(Context context) {
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ends the call by reflection. It calls the non-public getITelephony on the
        // TelephonyManager's runtime class, then calls endCall on the object that method returns.
        try {
            Class c = Class.forName(telephony.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(telephony);
            c = Class.forName(telephonyService.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.setAccessible(true);
            m.invoke(telephonyService);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        // On Lollipop and later the task is also removed from the recents list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Empty, so the back key cannot dismiss the call screen.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Starts from the bundled "unknown" drawable, so the result is that image when no contact has
     * a photo, the query gives no cursor or the lookup is refused. If several contacts match, the
     * last one with a readable photo wins.
     */
    public Bitmap getContactsDetails(String mobileNO) {
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
        // Uri.encode keeps characters such as + and spaces from breaking the lookup path.
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNO));
        Cursor cursor;
        try {
            // A null projection returns every PhoneLookup column, including PHOTO_URI.
            cursor = getContentResolver().query(contactUri, null, null, null, null);
        } catch (SecurityException e) {
            return photo;
        }
        // Every row is visited, so a later contact's photo overwrites an earlier one.
        while (cursor != null && cursor.moveToNext()) {
            String uri = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_URI));
            if (uri != null) {
                try {
                    // If reading the photo fails, the error is printed and the previous photo is
                    // kept.
                    photo = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(uri));
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return photo;

    }


    /**
     * Returns the display name of the first matching contact. It returns "" when nothing matches,
     * the query returns null or the lookup is refused.
     */
    public String getContactName(final String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // With a single projected column, index 0 below is DISPLAY_NAME.
        String[] projection = new String[]{PhoneLookup.DISPLAY_NAME};
        String contactName = "";
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SecurityException e) {
            return contactName;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }
        return contactName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the HOME key event whenever one is delivered here.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    void setLayout() {
        // Button size scales from 220 px on a 1080x1920 reference. A 720x1280 screen gives 146x146
        // after integer division.
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((220 * getResources().getDisplayMetrics().widthPixels) / 1080, (220 * getResources().getDisplayMetrics().heightPixels) / 1920);
        // Weight 1 on both buttons splits the row's spare space evenly between them.
        l.weight = 1;
        l.gravity = Gravity.CENTER;
        Accept.setLayoutParams(l);
        Reject.setLayoutParams(l);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
