/*
 * Turns an incoming SMS into a WhatsappNotification, but only when PagerActivity exists, both
 * tutorial flags are set and the user's settings have message blocking on. The PDUs in the intent
 * are parsed in order and their bodies concatenated. The notification built for the last PDU is
 * stored in NotificationManager and the activity's notification tabs are refreshed. The sender's
 * contact name is looked up through BMHelper from the originating address.
 */
package com.quanofen.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.MyApp;
import com.quanofen.Helpers.NotificationManager;
import com.quanofen.Models.User;
import com.quanofen.Models.WhatsappNotification;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Standard extra key of an SMS broadcast, holding an array of raw PDU byte arrays.
     */
    public static final String SMS_BUNDLE = "pdus";
    SharedPreferences sp =  MyApp.getContext().getSharedPreferences("sp-key", 0);

    public void onReceive(Context context, Intent intent) {
        if(PagerActivity.instance() != null && PagerActivity.instance().isTutorial && PagerActivity.instance().isSkipTutorial){
            if (User.getInstance() != null && User.getInstance().getUserSettings() != null && User.getInstance().getUserSettings().isBlockMessages()){
                Bundle intentExtras = intent.getExtras();
                if (intentExtras != null) {
                    Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
                    String smsMessageStr = "";
                    WhatsappNotification whatsappNotification = null;
                    // A long message arrives as several PDUs. Each iteration replaces the
                    // notification but keeps appending text, so PDUs Hel and lo end as one
                    // notification reading Hello, with the last PDU's sender, index and timestamp.
                    for (int i = 0; i < sms.length; ++i) {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])sms[i]);

                        String smsBody = smsMessage.getMessageBody();

                        smsMessageStr += smsBody;

                        whatsappNotification = new WhatsappNotification(smsMessage.getIndexOnIcc(), BMHelper.getContactName(smsMessage.getOriginatingAddress(), context), smsMessageStr, smsMessage.getTimestampMillis(),
                                smsMessage.getOriginatingAddress(), "", 0);
                    }

                    // With an empty PDU array the notification is still null here. Any exception
                    // from storing it or refreshing the tabs is caught and logged.
                    try {
                        NotificationManager.getInstance().addNotification(whatsappNotification);
                        PagerActivity.instance().updateNotificationTabs();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
