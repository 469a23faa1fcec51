/*
 * Watches posted notifications from the com.whatsapp package and, when the "getEmail" preference
 * is on, from two mail packages. Each one that passes the filters becomes a WhatsappNotification
 * (kind 2 for chat, 1 for mail), which is handed to NotificationManager and to the pager's
 * notification tabs. Nothing runs unless PagerActivity exists with both tutorial flags set and the
 * user's settings enable message blocking. Posted notifications collect in statusBarList, which is
 * seeded with the active chat ones on connection, and new chat ones are checked against it for
 * repeats. Group titles are kept in a blacklist serialized into the "sp-key" preferences that
 * onBind opens.
 */
package com.quanofen.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.BlackListWhatsAppModel;
import com.quanofen.Models.User;
import com.quanofen.Models.WhatsappNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetInfoNotificationListener13 extends NotificationListenerService {
    private static final String TAG = "GetInfoNotification";
    /**
     * Set true when the listener connects and when the service is bound, and set false only in
     * onUnbind; a disconnect just logs, so the flag stays true until an unbind.
     */
    public static boolean isNotificationAccessEnabled;
    /**
     * Entries are only ever appended in this class, never removed, so duplicate checks scan every
     * notification stored since the service started.
     */
    private List<StatusBarNotification> statusBarList = new ArrayList<>();
    /**
     * In-memory copy of the persisted blacklist; it is replaced from preferences before each chat
     * title check, and addToBlackList appends to it and writes it back whole.
     */
    private ArrayList<BlackListWhatsAppModel> blackList = new ArrayList<>();
    /**
     * Stays null until onBind assigns it, so the mail branch and the blacklist reads depend on the
     * service having been bound first.
     */
    SharedPreferences sp;
    /**
     * Wall-clock milliseconds of the most recent onBind call.
     */
    public static long time;


    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        isNotificationAccessEnabled = true;
        Log.d(TAG, "isNotificationAccessEnabled = true;");
        // getActiveNotifications may return null, hence the guard; seeding with the chat
        // notifications already shown lets the first new ones be compared against them.
        StatusBarNotification[] notifications = this.getActiveNotifications();
        if(notifications != null) {
            for (StatusBarNotification notification : notifications) {
                if (notification.getPackageName().equalsIgnoreCase("com.whatsapp")) {
                    statusBarList.add(notification);
                }
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        Log.d(TAG, " onlistenerdisconnected isNotificationAccessEnabled = false;");
    }

    /**
     * Marks access as enabled, records the bind time and opens the private "sp-key" preferences
     * before returning the binder the superclass created.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "isNotificationAccessEnabled = true;");
        isNotificationAccessEnabled = true;


        IBinder binder = super.onBind(intent);

        time = System.currentTimeMillis();
        sp = this.getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean unbound = super.onUnbind(intent);
        isNotificationAccessEnabled = false;
        Log.d(TAG, "isNotificationAccessEnabled = false");
        return unbound;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cancelAllNotifications();
    }

    /**
     * The framework's default version of this overload calls the single-argument one below, so
     * delegating to super keeps that path.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationPosted(sbn, rankingMap);
    }

    /**
     * Set only when a chat notification is handled while statusBarList holds at most one entry;
     * cleared by updateNotifcation, by each true result of groupAddToBlackList and when a summary
     * is consumed. While it is set, the next summary-style chat notification is reported instead
     * of dropped.
     */
    boolean firstAttempt = false;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        super.onNotificationPosted(sbn);

        // Every condition must hold, otherwise the notification is ignored without being stored;
        // later calls into PagerActivity.instance() rely on it being non-null here.
        if (PagerActivity.instance() != null && PagerActivity.instance().isTutorial &&
                PagerActivity.instance().isSkipTutorial && User.getInstance() != null &&
                User.getInstance().getUserSettings() != null && User.getInstance().getUserSettings().isBlockMessages()
                && sbn != null) {
            if (sbn.getPackageName().equalsIgnoreCase("com.whatsapp")) {
                String message = "";
                String userName = "";
                WhatsappNotification notification;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Bundle extras = sbn.getNotification().extras;
                    // String.valueOf turns a missing text into the four-letter string "null", so
                    // message is never null after this line and its null checks always pass.
                    message = String.valueOf(extras.getCharSequence("android.text"));
                    userName = extras.getString("android.title");

                    // Matches summary-style notifications, where the title or the text contains
                    // one of the listed phrases or ends with "new messages" in any case.
                    if (userName != null && message != null && (message.contains("הודעות חדשות") || message.contains("сообщения") || message.contains("nouveaux") || message.contains("сообщение")
                            || message.contains("сообщений") || message.toLowerCase().endsWith("new messages") || message.contains("messages") || message.contains("WhatsApp Web") || message.contains("WhatsApp") ||
                            userName.contains("הודעות חדשות") || userName.contains("сообщения") || userName.contains("nouveaux") || userName.contains("сообщение")
                            || userName.contains("сообщений") || userName.toLowerCase().endsWith("new messages") || userName.contains("messages") || userName.contains("WhatsApp Web") || message.contains("WhatsApp"))) {
                        // Summary notifications are dropped unless firstAttempt is set; for
                        // example, the first chat notification stored into an empty list sets it,
                        // and a summary arriving next is reported once.
                        if(!firstAttempt)
                        return;
                        firstAttempt = false;
                        Bundle localExtras = sbn.getNotification().extras;
                        String localMessage = String.valueOf(localExtras.getCharSequence("android.text"));
                        String localUserName = localExtras.getString("android.title");

                        if (groupAddToBlackList(localUserName))
                            return;

                        // Keeps the title before the first ":" and then before the first " ("; for
                        // example, "Bob (3 messages)" becomes "Bob".
                        String userNameWithMsg = localUserName != null ? localUserName.split(":")[0].split(" \\(")[0] : "unknown";

                        // Pairs the summary's text with the id, post time and tag of the newest
                        // stored entry; the list is never empty here because firstAttempt is only
                        // set on a path that leaves at least one entry in it.
                        notification = new WhatsappNotification(statusBarList.get(statusBarList.size() - 1).getId(), userNameWithMsg,
                                message, statusBarList.get(statusBarList.size() - 1).getPostTime(), getContactPhoneNumberByAuthor(userNameWithMsg),
                                statusBarList.get(statusBarList.size() - 1).getTag(), 2);

                        // No return follows, so the same notification goes on through the checks
                        // below.
                        updateNotifcation(localMessage, notification);

                    }

                    // Any title containing "WhatsApp" stops here, whether or not a summary was
                    // just reported.
                    if (userName != null && userName.contains("WhatsApp")) {
                        return;
                    }

                    //    This is a hack to ignore repeated alarms (android sends several alarms for the same message)
                    if (statusBarList.size() > 1) {
                        // Processing ends if a stored entry has the same title, text and tag as
                        // this one. It also ends if a stored entry's title and text equal this
                        // title, with ":" and the listed mark removed and trimmed, followed by
                        // this text. For example, title "Bob: " with text "hi" matches a stored
                        // "Bob" with "hi" even when the tags differ.
                        for (int i = 0; i < statusBarList.size(); i++) {
                            Bundle localExtras = statusBarList.get(i).getNotification().extras;
                            String localMessage = String.valueOf(localExtras.getCharSequence("android.text"));
                            String localUserName = localExtras.getString("android.title");

                            if ((userName + message + sbn.getTag()).equals(localUserName + localMessage +
                                    statusBarList.get(i).getTag())) {
                                return;
                            }

                            if (userName != null && localUserName != null) {
                                String strippedUserName = userName.replace(":", "").replace("\u200B", "").trim();
                                if ((localUserName + localMessage).equals(strippedUserName + message)) {
                                    return;
                                }
                            }

                        }
                    } else {
                        // With zero or one stored entries, firstAttempt is armed before deciding,
                        // so a following summary can be reported against this entry.
                        firstAttempt = true;

                        // The very first chat notification is only stored, never reported.
                        if(statusBarList.size() == 0){
                            statusBarList.add(sbn);
                            return;
                        }

                        Bundle localExtras = statusBarList.get(0).getNotification().extras;
                        String localMessage = String.valueOf(localExtras.getCharSequence("android.text"));
                        String localUserName = localExtras.getString("android.title");

                        // With exactly one stored entry, a notification whose title and text
                        // differ from it is stored and dropped; only one that matches it, also in
                        // the stripped form below, goes on to be reported.
                        if (!(userName + message).equals(localUserName + localMessage)) {
                            statusBarList.add(sbn);
                            return;
                        }

                        if (userName != null && localUserName != null) {
                            String strippedUserName = userName.replace(":", "").replace("\u200B", "").trim();
                            if (!(localUserName + localMessage).equals(strippedUserName + message)) {
                                statusBarList.add(sbn);
                                return;
                            }
                        }
                    }

                    try {
                        // Reloads the blacklist from preferences, defaulting to a serialized empty
                        // list when the key is absent; clearing first means a failed read leaves
                        // the list empty instead of stale.
                        blackList.clear();
                        blackList = (ArrayList<BlackListWhatsAppModel>) ObjectSerializer.deserialize(sp.getString("blackList",
                                ObjectSerializer.serialize(new ArrayList<BlackListWhatsAppModel>())));
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (userName != null) {
                        if (blackList.size() > 0) {
                            // The chat name is the title before the first ":", trimmed, then the
                            // part after the first "@" if present; for example, "Ann @ Team: hi"
                            // gives "Team".
                            String groupName = userName.split("\\:")[0].trim();
                            if (groupName.contains("@")) {
                                groupName = groupName.split("\\@")[1].trim();
                            }
                            for (int i = 0; i < blackList.size(); i++) {
                                if (blackList.get(i).getGroupName().equals(groupName)) {
                                    if (blackList.get(i).isBlocked()) {
                                        return;
                                    } else {

                                        if (message != null) {
                                            if (message.length() > 1) {
                                                // Text whose first two chars equal one of the three
                                                // listed emoji sequences is skipped here, as it also
                                                // is in updateNotifcation.
                                                if (message.substring(0, 2).equals("📷") ||
                                                        message.substring(0, 2).equals("\uD83C\uDFA5") ||
                                                        message.substring(0, 2).equals("\uD83C\uDFA4")) {

                                                    return;
                                                } else {

                                                    // Both outcomes return, so a chat on the list that
                                                    // is not blocked is never forwarded from here
                                                    // either. This still needs QuanofenFragment and its
                                                    // music service to be non-null.
                                                    boolean isNowPlayingThisNoti = QuanofenFragment.instance().musicSrv.msgPlayed;
                                                    boolean isNowPlayingCurrentBlockListChat = PagerActivity.instance().isAddingToBlockList;

                                                    if (isNowPlayingThisNoti || isNowPlayingCurrentBlockListChat) {
                                                        return;
                                                    } else {
                                                        return;
                                                    }
                                                }
                                            } else {
                                                boolean isNowPlaying = QuanofenFragment.instance().musicSrv.msgPlayed;
                                                boolean isNowPlayingCurrentBlockListChat = PagerActivity.instance().isAddingToBlockList;

                                                if (isNowPlaying || isNowPlayingCurrentBlockListChat) {
                                                    return;
                                                } else {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }


                        // Titles not on the list still go through group detection, which may add
                        // them to it and stop the report.
                        if (groupAddToBlackList(userName)) {
                            return;
                        }
                    }


                    // Same name trimming as above, but the entry uses this notification's own id,
                    // post time and tag.
                    String userNameWithMsg = userName != null ? userName.split(":")[0].split(" \\(")[0] : "unknown";
                    notification = new WhatsappNotification(sbn.getId(), userNameWithMsg, message,
                            sbn.getPostTime(), getContactPhoneNumberByAuthor(userNameWithMsg), sbn.getTag(), 2);


                } else {
                    // Before KitKat no extras are read: the ticker text becomes the shown message,
                    // the sender label is fixed as "Whatsapp", and message itself is left
                    // unchanged for updateNotifcation.
                    String userNameWithMsg = userName.split(":")[0].split(" \\(")[0];
                    notification = new WhatsappNotification(sbn.getId(), "Whatsapp", sbn.getNotification().tickerText.toString(), sbn.getPostTime(),
                            getContactPhoneNumberByAuthor(userNameWithMsg), sbn.getTag(), 2);
                }

                // Stored before reporting so that later notifications are checked against it.
                statusBarList.add(sbn);

                updateNotifcation(message, notification);

            } else if ((sbn.getPackageName().equalsIgnoreCase("com.google.android.gm") || sbn.getPackageName().equalsIgnoreCase("com.zoho.mail"))
                    && sp.getBoolean("getEmail", false)) {
                String message = "";
                String userName = "";
                WhatsappNotification notification;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Bundle extras = sbn.getNotification().extras;
                    message = String.valueOf(extras.getCharSequence("android.text"));
                    userName = extras.getString("android.title");

                    if (userName != null && message != null && (message.contains("הודעות חדשות") || message.contains("сообщения") || message.contains("nouveaux") || message.contains("сообщение")
                            || message.contains("сообщений") || message.toLowerCase().endsWith("new messages") || message.contains("messages") || message.contains("WhatsApp Web") || message.contains("WhatsApp") ||
                            userName.contains("הודעות חדשות") || userName.contains("сообщения") || userName.contains("nouveaux") || userName.contains("сообщение")
                            || userName.contains("сообщений") || userName.toLowerCase().endsWith("new messages") || userName.contains("messages") || userName.contains("WhatsApp Web") || message.contains("WhatsApp"))) {
                        // Mail gets no duplicate or blacklist checks; only summary-style
                        // notifications and titles containing "WhatsApp" are skipped.
                        return;
                    } else if (userName != null && userName.contains("WhatsApp")) {
                        return;
                    } else {
                        userName = userName != null ? userName.split(":")[0].split(" \\(")[0] : "unknown";
                        notification = new WhatsappNotification(sbn.getId(), userName, message, sbn.getPostTime(),
                                getContactPhoneNumberByAuthor(userName), sbn.getTag(), 1);
                    }

                } else {
                    String userNameWithMsg = userName.split(":")[0].split(" \\(")[0];

                    notification = new WhatsappNotification(sbn.getId(), "Whatsapp", sbn.getNotification().tickerText.toString(), sbn.getPostTime(),
                            getContactPhoneNumberByAuthor(userNameWithMsg), sbn.getTag(), 1);
                }

                // Mail notifications share statusBarList with chat ones, so they enter later chat
                // duplicate checks and can be the newest entry a summary is paired with.
                statusBarList.add(sbn);
                updateNotifcation(message, notification);

            }
        }
    }

    /**
     * Resets firstAttempt, then reports the notification unless its text starts with one of the
     * three listed two-char emoji sequences; texts of length 0 or 1 are always reported. message
     * must be non-null, which the callers' String.valueOf reads ensure, and
     * PagerActivity.instance() must exist.
     */
    public void updateNotifcation(String message, WhatsappNotification notification) {
        firstAttempt = false;
        if (message.length() > 1) {
            if (message.substring(0, 2).equals("📷") ||
                    message.substring(0, 2).equals("\uD83C\uDFA5") ||
                    message.substring(0, 2).equals("\uD83C\uDFA4")) {

            } else {
                NotificationManager.getInstance().addNotification(notification);
                PagerActivity.instance().updateNotificationTabs();
            }
        } else {
            NotificationManager.getInstance().addNotification(notification);
            PagerActivity.instance().updateNotificationTabs();
        }


    }

    /**
     * Treats a title of the form "name: rest" as a group, records name as blocked and returns true
     * so callers drop the notification; userName must be non-null. For example, "Team: Ann" gives
     * from "Team" and message "Ann", so "Team" is added. Without ":", or with nothing usable after
     * it, only titles containing "@" are recorded; the others return false.
     */
    public boolean groupAddToBlackList(String userName) {
        String from = "";
        String message = "";

//        Group
        if (userName.contains(":")) {
            // The limit -1 keeps an empty part after a trailing ":", so message is then "".
            String[] fullSplit = userName.split(":", -1);
            from = fullSplit[0].trim();
            // Only the piece between the first and second ":" becomes message.
            message = fullSplit[1].trim();
        }


        boolean isGroupWithoutName = false;

        if (message.equals("\u200F\u202A\u200B\u202C\u200F") || message.equals("") || message.equals("\u200B")) {
            isGroupWithoutName = true;
        }

        // Both branches apply the same rules, but the second also cuts from at "("; it runs before
        // Android M or whenever statusBarList is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && statusBarList.size() > 0) {

            if (userName.contains("@")) {

                if (from.contains("@")) {
                    // For "Ann @ Team: hi", from becomes "Team".
                    from = from.split("@")[1].trim();
                }

                // Adds a blocked entry unless entries equal to both the unblocked and the blocked
                // form of the name are already present.
                if (!blackList.contains(new BlackListWhatsAppModel(from, false)) ||
                        !blackList.contains(new BlackListWhatsAppModel(from, true))) {
                    addToBlackList(new BlackListWhatsAppModel(from, true));
                }
                firstAttempt = false;
                return true;
            }

            if (!isGroupWithoutName) {
                if (!blackList.contains(new BlackListWhatsAppModel(from, false)) ||
                        !blackList.contains(new BlackListWhatsAppModel(from, true))) {
                    addToBlackList(new BlackListWhatsAppModel(from, true));
                }
                firstAttempt = false;
                return true;
            } else {
                // todo case when the group has no name
            }
        } else {
            if (userName.contains("@")) {
                if (from.contains("@")) {
                    from = from.split("@")[1].trim();
                }

                if(from.contains("(")){
                    from = from.split("\\(")[0].trim();
                }


                if (!blackList.contains(new BlackListWhatsAppModel(from, false)) ||
                        !blackList.contains(new BlackListWhatsAppModel(from, true))) {
                    addToBlackList(new BlackListWhatsAppModel(from, true));
                }
                firstAttempt = false;
                return true;
            }

            if (!isGroupWithoutName) {
                if (!blackList.contains(new BlackListWhatsAppModel(from, false)) ||
                        !blackList.contains(new BlackListWhatsAppModel(from, true))) {
                    addToBlackList(new BlackListWhatsAppModel(from, true));
                }
                firstAttempt = false;
                return true;
            } else {
                // todo case when the group has no name
            }
        }
        // Reached only for titles without "@" whose part after ":" is missing, empty or one of the
        // listed marks.
        return false;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Looks up a phone number by a display-name substring match in the contacts provider,
     * returning the first row's number, or "Unsaved" when nothing matches or the query yields no
     * cursor.
     */
    public String getContactPhoneNumberByAuthor(String contactName) {

        if (contactName.contains("\u200E\u202B")) {
            contactName = contactName.replace("\u200E\u202B", "");
        }

        // Escapes the LIKE wildcards with a backslash to match the escape clause, so "50%_off"
        // becomes "50\%\_off" and is matched literally inside "%...%".
        String likePattern = contactName.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");

        String phoneNumber = null;
        String selection = "display_name like ? escape '\\'";
        String[] selectionArgs = new String[]{"%" + likePattern + "%"};
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};

        Cursor contactLookup = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (contactLookup != null) {
            if (contactLookup.moveToFirst()) {
                phoneNumber = contactLookup.getString(0);
            }
            // Closed on both the found and the empty path.
            contactLookup.close();
        }

        if (phoneNumber == null) {
            phoneNumber = "Unsaved";
        }

        return phoneNumber;
    }

    /**
     * Appends to the in-memory list and rewrites the whole serialized list under "blackList";
     * apply writes asynchronously, and if serialization fails the editor is applied with no
     * change.
     */
    private void addToBlackList(BlackListWhatsAppModel whatsAppModel) {
        blackList.add(whatsAppModel);

        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("blackList", ObjectSerializer.serialize(blackList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }
}
