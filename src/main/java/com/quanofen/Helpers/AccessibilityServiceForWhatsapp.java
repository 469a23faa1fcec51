/*
 * Drives a pending message send inside WhatsApp. While PagerActivity.isAppRun is true, each event
 * from that package is used to climb from the input-focused node to the window root and click the
 * first node with the send view id. After the click it presses Back, clears the flag and hands
 * control back through STTHelper. onCreate and onServiceConnected both apply the same event
 * filter: all event types, that package only, with view ids reported. The lifecycle methods keep
 * PagerActivity's accessibilitySet field in step with the service.
 */
package com.quanofen.Helpers;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.quanofen.Activities.PagerActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @apiNote accessibility service that presses the send button in WhatsApp
 * and then goes back to the app
 */
public class AccessibilityServiceForWhatsapp extends AccessibilityService {

    public boolean send = false;
    private boolean repeatAction = false;
    private String TAG = "AccessibilityService";
    /**
     * Created by closeApp on its first call and reused for any later schedules.
     */
    private Timer timerNo;

    /**
     * Set to true in onCreate. onDestroy clears only the PagerActivity field, so this static value
     * stays true.
     */
    public static boolean accessibilitySet = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // PagerActivity.instance() can be null when no activity exists, so its flag is set only
        // when an instance is present.
        if(PagerActivity.instance() != null) {
            Log.d(TAG, "accessibilitySet = true, onCreate");
            PagerActivity.instance().accessibilitySet = true;
        }
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // FLAG_REPORT_VIEW_IDS is needed for findAccessibilityNodeInfosByViewId to match the send
        // button by resource id; FLAG_INCLUDE_NOT_IMPORTANT_VIEWS also exposes views the system
        // would otherwise hide.
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        Log.d(TAG, "Service onCreate");
        accessibilitySet = true;
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Limiting packageNames means onAccessibilityEvent only receives events from this package.
        info.packageNames = new String[]{"com.whatsapp"};
        setServiceInfo(info);
    }

    /**
     * findAccessibilityNodeInfosByViewId needs API 18, hence the JELLY_BEAN_MR2 requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "Event types"+String.valueOf(event.getEventType()));
        switch (event.getEventType()) {
        }
        // Clicks happen only while isAppRun is true, and the flag is cleared right after a send,
        // so one pending message gets at most one click.
        if(PagerActivity.isAppRun) {
            AccessibilityNodeInfo source = event.getSource();
            if (source == null) {
                return;
            }
            // The input-focused node is the starting point for the climb to the root. Events with
            // no focused input are ignored.
            AccessibilityNodeInfo rowNode = source.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
            if (rowNode != null) {
                AccessibilityNodeInfo root = rowNode.getParent();
                if (root == null) {
                    return;
                }

                // Traverse all the way up and get a handle on the root ("this") view
                while (root.getParent() != null) {
                    root = root.getParent();
                }

                List<AccessibilityNodeInfo> footer = root.findAccessibilityNodeInfosByViewId("com.whatsapp:id/footer");
                List<AccessibilityNodeInfo> send = root.findAccessibilityNodeInfosByViewId("com.whatsapp:id/send");
                // Only the first match is clicked. If the button isn't on screen yet, nothing
                // happens and a later event tries again while isAppRun stays true.
                if (send.size() > 0) {

                    // click on send button
                    send.get(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);

                    // Back is issued right after the click to leave WhatsApp. The send is done, so
                    // later WhatsApp events are left alone.
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    PagerActivity.isAppRun = false;

                    // Control returns to the voice flow only while a PagerActivity instance
                    // exists.
                    if (PagerActivity.instance() != null) {
                        STTHelper.getInstance().runAppForFirstScreen();
                    }
                }
            }
        }

    }
    /**
     * The method is to close the app .
     */

    private void closeApp() {
        if (timerNo == null) timerNo = new Timer();
        timerNo.schedule(new TimerTask() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_BACK);
                PagerActivity.isAppRun = false;
            }
        }, 2000);
    }

    @Override
    public void onInterrupt() {
        Log.d("TAG","onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d("TAG","onServiceConnected");
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.packageNames = new String[]{"com.whatsapp"};
        setServiceInfo(info);
        if(PagerActivity.instance() != null) {
            Log.d("TAG", "onServiceConnected + accessibilityset=true");
            PagerActivity.instance().accessibilitySet = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("TAG","onDestroy + accessibilityset=false");
        if(PagerActivity.instance() != null) {
            Log.d("TAG", "onDestroy + accessibilityset=false");
            PagerActivity.instance().accessibilitySet = false;
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {

        Log.d("TAG","onUnbind ");
        return super.onUnbind(intent);
    }
}
