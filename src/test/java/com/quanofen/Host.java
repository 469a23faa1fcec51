package com.quanofen;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.stubs.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part shared by the tests: the server stand-in, time for answers that come from other threads, the phone book, posted notifications, and views found by their text. */
public final class Host {

    /** Starts the server stand-in once for the whole run and points the app at it; returns its base URL. */
    public static synchronized String server() throws Exception {
        // The property is the once-only guard: the first call starts the server and records its
        // base URL, and every later call in the same JVM returns that URL. synchronized keeps two
        // first callers from each starting a server.
        if (System.getProperty("quanofen.api.url") == null)
            System.setProperty("quanofen.api.url", ApiServer.start(0).baseUrl());
        return System.getProperty("quanofen.api.url");
    }

    /** Runs the main looper, in steps of app time and real time, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each 50 ms of looper time plus 50 ms of sleep, so the wait is
        // bounded at about 10 s. Idling runs delayed main-thread work, and sleeping lets other
        // threads post their results. A condition that is already true costs no round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked again because the last round may have made it true.
        if (!condition.getAsBoolean())
            throw new AssertionError("the app did not get there in time");
    }

    /**
     * Past the tutorial, the radio page loads its saved stations 1.1 s (real time) after it is made,
     * and that load pauses the radio and marks the music as playing; it is let finish before the test goes on.
     */
    public static void radioPageLoaded(PagerActivity pager) throws InterruptedException {
        // Only when both flags are set is the delayed load awaited; otherwise the method returns
        // at once. A non-empty first station name shows the load has run.
        if (pager.isTutorial && pager.isSkipTutorial)
            waitFor(() -> ((TextView) pager.findViewById(R.id.tv_radio_first_name0)).getText().length() > 0);
    }

    /** The first view under the root whose text is the given text. */
    public static View find(View view, String text) {
        // Depth-first: a matching parent wins over its children. The match is exact and
        // case-sensitive, and null comes back when nothing under the root matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        // A view that is not a group fails the instanceof test, so the loop ends without looking
        // for children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** A notification as the phone posts it to the app's notification listener. */
    public static StatusBarNotification posted(String pkg, int id, String title, String text) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "msg")
                .setContentTitle(title).setContentText(text).build();
        // Package, id and the tag derived from the id make up the notification's key, so posting
        // twice with one id stands for one notification reposted. The post time is now.
        return new StatusBarNotification(pkg, pkg, id, "tag" + id, 10123, 0, 0, notification, Process.myUserHandle(),
                System.currentTimeMillis());
    }

    /** The host's phone book (ContactsContract), read only: every query answers all its rows (id, number, name). */
    public static class Phonebook extends ContentProvider {
        /**
         * Static so a test can set the rows before the provider is queried. Each row holds id,
         * number and name, in the order of the columns list below. While it is empty, every query
         * answers an empty cursor.
         */
        public static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> columns = Arrays.asList(Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME);
            // The cursor's columns follow the caller's projection, so the caller must pass one:
            // its length is read below.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = columns.contains(projection[i]) ? row[columns.indexOf(projection[i])] : 0;
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
