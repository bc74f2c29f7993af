/*
 * Acts on phone-state broadcasts only while "theme_on" is 1. On ringing it starts GC_Play_video
 * with the broadcast's extras plus the number under "phoneno". On idle it clears "third_call",
 * restores the ringer from "mute_on" and finishes the open GC_Play_video, and on off-hook it only
 * finishes that screen. The open screen is tracked through GC_Play_video's static isActivityOpened
 * and incoming_activity.
 */
package com.qualetix.callthemecallreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class GC_PhoneStateBroadcastReceiver extends BroadcastReceiver {

    AudioManager am;
    String phoneNumber;
    Context mContext;
    int switch_button;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mContext = context;
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = pref.edit();
        switch_button = pref.getInt("theme_on", 0);
        if (switch_button == 1) {
            am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // The local final copy is what the posted Runnable captures; the field of the same
            // name is not set.
            final String phoneNumber = intent.getExtras().getString("incoming_number");

            if (intent.getExtras() != null) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                if (state != null) {

                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        // Posted with no delay to the current thread's looper, so it runs after
                        // onReceive returns; the Runnable then sleeps 1500 ms before starting the
                        // screen.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mContext, "Phone Is offhook", Toast.LENGTH_LONG).show();
                                    Thread.sleep(1500);

                                    Intent intent_one = new Intent(context,
                                            GC_Play_video.class);
                                    intent_one.putExtras(intent);
                                    intent_one.putExtra("phoneno", phoneNumber);
                                    // Needed because the receiver's context is not an activity.
                                    intent_one.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    mContext.startActivity(intent_one);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0);
                    }

                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            // Runs only if the video screen is marked open. The flag is cleared
                            // before finish, so a later idle or off-hook broadcast does not finish
                            // it again.
                            if (GC_Play_video.isActivityOpened) {
                                editor.putInt("third_call", 0);
                                editor.commit();
                                int flag = pref.getInt("mute_on", 0);

                                // "mute_on" 1 gives normal ringing and anything else gives
                                // vibrate, the same mapping as the main screen's sound switch.
                                if (flag == 1) {
                                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } else {
                                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                }
                                GC_Play_video.isActivityOpened = false;
                                GC_Play_video.incoming_activity.finish();
                            }
                    }

                    if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if (GC_Play_video.isActivityOpened) {

                            GC_Play_video.isActivityOpened = false;
                            GC_Play_video.incoming_activity.finish();
                        }
                    }


                }
            }

        }
    }
}
