/*
 * Reacts to phone-state broadcasts. While the phone rings and the "theme_on" preference is 1, it
 * looks up the caller's contact name and opens GC_Play_video half a second later, passing the
 * number and the name. Going off-hook sets the "third_call" preference to 1. Going idle sets it to
 * 0 and chooses the ringer mode from "mute_on". The off-hook and idle branches end the process
 * with System.exit, but the ringing path does not, so the delayed launch can still run.
 */
package com.qualetix.callthemecallreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class GC_IncommingCallReceiver extends BroadcastReceiver {
    String name;
    int switch_button;
    AudioManager am;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context mContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;


        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = pref.edit();
        // Defaults to 0, so no call screen is launched unless the theme switch stored 1.
        switch_button = pref.getInt("theme_on", 0);
        // Any exception in this block, such as a missing state extra, is swallowed and the
        // broadcast is ignored.
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            String incomingNumber = intent.getExtras().getString("incoming_number");


            name = getContactName(incomingNumber, mContext);
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (state.equals(2)) {
                    System.exit(0);
                } else if (switch_button == 1) {
                    // Starts the activity 500 ms after the broadcast. NEW_TASK is required because
                    // a receiver's context is not an activity, and SINGLE_TOP reuses a
                    // GC_Play_video already on top.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent i2 = new Intent();
                            i2.setClassName(mContext.getPackageName(), GC_Play_video.class.getName());
                            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i2.putExtra("phoneno", incomingNumber);
                            i2.putExtra("name", name);
                            mContext.startActivity(i2);
                        }
                    }, 500);
                }

                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    System.exit(0);
                }
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Toast.makeText(mContext, "Call Recieved", Toast.LENGTH_LONG).show();
                // Records 1 while the call is answered; the idle branch sets it back to 0.
                editor.putInt("third_call", 1);
                editor.commit();
                System.exit(0);
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Toast.makeText(mContext, "Phone Is Idle", Toast.LENGTH_LONG).show();
                editor.putInt("third_call", 0);
                editor.commit();
                // A mute_on value of 1 restores normal ringing. Any other value, including the
                // default 0, switches the phone to vibrate.
                if (pref.getInt("mute_on", 0) == 1) {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } else {
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                System.exit(0);

            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first matching contact's display name. It returns "" when nothing matches, the
     * query gives no cursor or the lookup is refused.
     */
    public String getContactName(String phoneNumber, Context context) {
        // The number is URI-encoded so that characters such as '+' or '#' survive as one path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        String contactName = "";
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        } catch (SecurityException e) {
            return contactName;
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read, so with several matching contacts the name depends
                // on the provider's row order.
                contactName = cursor.getString(0);
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
        return contactName;
    }
}
