/*
 * Receives outgoing-call and phone-state broadcasts and converts the state string to a
 * TelephonyManager state. onCallStateChanged then infers events from the transition: ringing
 * starts an incoming call, and off-hook not preceded by ringing starts an outgoing one. Idle right
 * after ringing is a miss; any other idle ends the incoming or outgoing call, as isIncoming
 * decides. Start handlers pause music and satellite playback and switch the BLE mode to CALL. End
 * handlers restore the mode, then resume or pause depending on the visible pager page and on
 * playback state saved earlier. Call state lives in static fields, and isFirstEntry makes the
 * ringing snapshot happen once per call, with the end handlers re-arming it.
 */
package com.quanofen.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Adapters.FragmentPagerAdapter;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.STTHelper;

import java.util.Date;

public class PhonecallReceiver extends BroadcastReceiver
{
    /**
     * Player playback state captured at the first ringing of a call, before pausing. It is read
     * when an incoming call ends or is missed while the player page is shown.
     */
    public static boolean isPlaying = false;
    /**
     * Satellite playback state captured together with isPlaying, and used the same way when the
     * satellite page is shown.
     */
    public static boolean isPlayingSattelite = false;
    /**
     * Static, like the playback state, so the mode saved at ringing reaches the receiver object
     * that gets the idle broadcast.
     */
    static Constants.BLE_MODE last_mode;

    /**
     * Previous state, starting at IDLE. It drives both debouncing and the classification of an
     * idle as a miss, and is only updated when the tutorial condition holds.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    /**
     * Set true on ringing and false on an off-hook that did not follow ringing. On idle it selects
     * which end handler runs.
     */
    private static boolean isIncoming;
    /**
     * Filled either from the outgoing-call broadcast or from the ringing number.
     */
    private static String savedNumber;
    Context context;
    /**
     * True means the next ringing takes the playback and mode snapshot. Every end or miss handler
     * that runs sets it back to true.
     */
    public static boolean isFirstEntry = true;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        try {
            //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
            PagerActivity pagerActivity = PagerActivity.instance();
            // Marks a call as going for every broadcast received, idle included. On an idle
            // broadcast, the end handler reached through onCallStateChanged then sets callGoing
            // back to false.
            if (pagerActivity != null){
                if (QuanofenFragment.instance() != null)
                    QuanofenFragment.instance().musicSrv.callGoing = true;
            }

            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                savedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            } else{
                String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // An unrecognised state string leaves 0, which equals CALL_STATE_IDLE, so it is
                // handled as the end of a call.
                int state = 0;

                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state = TelephonyManager.CALL_STATE_IDLE;
                }else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                }else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state = TelephonyManager.CALL_STATE_RINGING;
                }

                onCallStateChanged(context, state, number);
            }
        } catch (NullPointerException e) {
            // A missing action or EXTRA_STATE, or a handler reaching an absent activity or
            // fragment instance, raises NullPointerException. It is logged here, so the broadcast
            // returns without crashing the app.
            e.printStackTrace();
        }
    }

    /**
     * Runs on each transition into ringing, after onCallStateChanged has already saved the
     * playback flags and paused. It releases the media player, hides the speaker icon, clears STT
     * speech and playback state and unlocks the fragment. This happens only once the tutorial
     * flags are both set.
     */
    protected void onIncomingCallStarted(Context ctx, String number, Date start){
        Log.i("TAG", "onOutgoingCallStarted");
        if (PagerActivity.instance() != null){
            PagerActivity.instance().isProcessGoing = true;
            if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
                if (QuanofenFragment.instance() != null){
                    Log.i("TAG", ""+QuanofenFragment.instance().isPlaying());
                    QuanofenFragment.instance().pause();
                    QuanofenFragment.instance().musicSrv.pauseSatellite();
                    if (QuanofenFragment.instance().musicSrv.mediaPlayer != null)
                        QuanofenFragment.instance().musicSrv.mediaPlayer.release();

                    PagerActivity.instance().imgSpeaker.clearAnimation();
                    PagerActivity.instance().imgSpeaker.setVisibility(View.INVISIBLE);
                    STTHelper.getInstance().voiceCommandIsRunning = false;
                    QuanofenFragment.instance().musicSrv.msgPlayed = false;
                    QuanofenFragment.instance().musicSrv.playNotificationSixSecond = false;
                    QuanofenFragment.instance().sendMessageBtnState = false;
                    STTHelper.getInstance().textToSpeak = "";
                    STTHelper.getInstance().playMp3file = false;
                    STTHelper.getInstance().currentAudio = null;
                    STTHelper.getInstance().voiceCommandIsRunning = false;
                    QuanofenFragment.instance().setLock(false);
                    STTHelper.getInstance().releaseMusicPlayer();
                }
            }
        }
    }

    //Outgoing call
    //outgoing calls end going from offhook to idle state
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){
        if (PagerActivity.instance() != null){
            PagerActivity.instance().isProcessGoing = true;
        }
        Log.i("TAG", "onOutgoingCallStarted");
        if (QuanofenFragment.instance() != null){
            // The pre-call mode goes into the app's last_ble_mode, not into the static last_mode
            // used by incoming calls. onOutgoingCallEnded reads it back from there.
            PagerActivity.instance().app.setLast_ble_mode(PagerActivity.instance().app.getBle_mode());
            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.CALL);
            Log.i("TAG", ""+QuanofenFragment.instance().isPlaying());
            QuanofenFragment.instance().pause();
            QuanofenFragment.instance().musicSrv.pauseSatellite();
        }
    }

    /**
     * Restores playback for the page currently shown: satellite playback is resumed or paused from
     * isPlayingSattelite, and player playback from isPlaying. Any other page gets neither branch.
     */
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
        if (PagerActivity.instance() != null){
            PagerActivity.instance().isProcessGoing = false;
        }

        Log.i("TAG", "onIncomingCallEnded");
        if (QuanofenFragment.instance() != null){
            QuanofenFragment.instance().musicSrv.callGoing = false;
            if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID){
                // The mode tested is read before last_mode is restored below, so it is the mode
                // during the call, not the one before it. In a RECOGNIZE_VOICE mode, playback is
                // left untouched.
                if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS){
                    if (isPlayingSattelite){
                        QuanofenFragment.instance().play();
                    }else{
                        QuanofenFragment.instance().musicSrv.pauseSatellite();
                    }
                }
            }else if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.PLAYER_FRAG_ID){
                if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS){
                    // Example: with the player page shown and music playing when the phone first
                    // rang, play() resumes it here. Had music been stopped, pause() keeps it
                    // stopped.
                    if (isPlaying){
                        QuanofenFragment.instance().play();
                    }else{
                        QuanofenFragment.instance().pause();
                    }
                }
            }

            // Restores the mode saved at ringing and lets the next call save its own, even when the
            // branches above were skipped.
            PagerActivity.instance().app.setBle_mode(last_mode);
            isFirstEntry = true;
            QuanofenFragment.instance().setLock(false);
        }
    }

    /**
     * Unlike the incoming case, the pre-call mode is restored first, so the RECOGNIZE_VOICE checks
     * below test that restored mode. Outgoing calls take no ringing snapshot, so resumption uses
     * the fragment's playBeforeSattelite and playBeforeExplore flags instead.
     */
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
        if (PagerActivity.instance() != null){
            PagerActivity.instance().isProcessGoing = false;
        }

        Log.i("TAG", "onOutgoingCallEnded");
        PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.getLast_ble_mode());
        isFirstEntry = true;
        if (QuanofenFragment.instance() != null){
            QuanofenFragment.instance().musicSrv.callGoing = false;
            if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID){
                if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS){
                    if (QuanofenFragment.instance().playBeforeSattelite){
                        QuanofenFragment.instance().play();
                    }else{
                        QuanofenFragment.instance().musicSrv.pauseSatellite();
                    }
                }
            }else if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.PLAYER_FRAG_ID){
                if (PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_CALL
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE
                        && PagerActivity.instance().app.getBle_mode() != Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS){
                    if (QuanofenFragment.instance().playBeforeExplore){
                        QuanofenFragment.instance().play();
                    }else{
                        QuanofenFragment.instance().pause();
                    }
                }
            }
            QuanofenFragment.instance().setLock(false);
        }
    }

    /**
     * Restores last_mode and playback from the ringing snapshot without any RECOGNIZE_VOICE check.
     * It does not call setLock(false) as the end handlers do.
     */
    protected void onMissedCall(Context ctx, String number, Date start){

        Log.i("TAG", "onMissedCall");
        if (PagerActivity.instance() != null){
            PagerActivity.instance().isProcessGoing = false;
        }

        // Unlike the other handlers, this path has no null check on QuanofenFragment or
        // PagerActivity.
        QuanofenFragment.instance().musicSrv.callGoing = false;
        if (PagerActivity.instance() != null){
            PagerActivity.instance().app.setBle_mode(last_mode);
        }

        if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.SATELLITE_FRAG_ID){
            if (isPlayingSattelite){
                QuanofenFragment.instance().play();
            }else{
                QuanofenFragment.instance().musicSrv.pauseSatellite();
            }
        }else if (PagerActivity.instance().pager.getCurrentItem() == FragmentPagerAdapter.PLAYER_FRAG_ID){
            if (isPlaying){
                QuanofenFragment.instance().play();
            }else{
                QuanofenFragment.instance().pause();
            }
        }

        isFirstEntry = true;
    }

    /**
     * Everything, including the update of lastState, runs only when isTutorial and isSkipTutorial
     * are both true. Broadcasts arriving otherwise leave the stored state as it was.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        if (PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
            // Several broadcasts can report the same state, for example the phone-state broadcast
            // and a repeat with the number. Only real transitions pass.
            if(lastState == state ){
                //No change, debounce extras
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // The snapshot is taken before pause() so it records whether playback was
                    // running, not the paused state that follows.
                    if (isFirstEntry){
                        isFirstEntry = false;
                        if (QuanofenFragment.instance() != null){
                            isPlaying = QuanofenFragment.instance().isPlaying();
                            isPlayingSattelite = QuanofenFragment.instance().isPlayingSattelite();

                            // Saved in the static field so the idle broadcast, possibly handled by
                            // another receiver instance, can restore it.
                            last_mode = PagerActivity.instance().app.getBle_mode();
                            PagerActivity.instance().app.setBle_mode(Constants.BLE_MODE.CALL);

                            QuanofenFragment.instance().pause();
                            QuanofenFragment.instance().musicSrv.pauseSatellite();
                            Log.i("TAG", " onReceive = isPlaying to ===" + isPlaying);
                        }

                    }

                    // Recorded on every entry into ringing, whether or not the snapshot above ran.
                    isIncoming = true;
                    callStartTime = new Date();
                    savedNumber = number;
                    onIncomingCallStarted(context, number, callStartTime);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                    if(lastState != TelephonyManager.CALL_STATE_RINGING){
                        isIncoming = false;
                        callStartTime = new Date();
                        onOutgoingCallStarted(context, savedNumber, callStartTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                    if(lastState == TelephonyManager.CALL_STATE_RINGING){
                        //Ring but no pickup-  a miss
                        onMissedCall(context, savedNumber, callStartTime);
                    }
                    else if(isIncoming){
                        onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                    else{
                        onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                    }
                    break;
            }
            // Updated after the switch, so each branch classifies against the previous state.
            // Traces: IDLE, RINGING, IDLE gives a miss; IDLE, RINGING, OFFHOOK, IDLE ends an
            // incoming call; IDLE, OFFHOOK, IDLE ends an outgoing call.
            lastState = state;
        }
    }
}
