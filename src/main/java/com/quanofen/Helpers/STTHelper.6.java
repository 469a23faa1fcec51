package com.quanofen.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;
import com.nuance.speechkit.AudioPlayer;
import com.quanofen.Activities.PagerActivity;
import com.quanofen.Fragments.QuanofenFragment;
import com.quanofen.Models.Address;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.FavoriteModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class STTHelper implements MediaPlayer.OnCompletionListener, AudioPlayer.Listener, MediaPlayer.OnErrorListener, RecognitionListener {
    private String[] numbers = {"20", "30", "40", "50", "60", "70", "80", "90"};

    public VoiceResultHelper voiceResultHelper;
    public boolean isStartListening = false;
    public ArrayList<Contact> contacts = new ArrayList<>();
    private ArrayList<Contact> contactsSorted = new ArrayList<>();
    public ArrayList<Address> addresses = new ArrayList<>();
    public ArrayList<PlaceSerializer.Place> places = new ArrayList<>();
    private List<String> mathes;
    private List<String> mathesNumber;
    private ArrayList<Contact> contactsListSaved;
    private List<FavoriteModel> favoritesList;
    private ArrayList<FavoriteContactModel> favoriteContactsList;
    private SharedPreferences sp;
    private Handler checkDismissHandler = new Handler(), autoStartProcessHandler = new Handler();
    public boolean multiple = false;
    public int whatAddress = 1;
    public int seletedIndex;
    private int number;
    public Constants.BLE_MODE ble_mode;
    private static STTHelper instance;
    private Activity activity;
    Intent intent;
    private String originalWord = "";
    private String worldAfterTranslateForSort = "";
    private boolean longForDroptask = false;
    private Runnable startProcessRunnable;

    /**
     * Handles one recognized phrase. All per-search state is reset first so results from an
     * earlier phrase never leak into this one; the branch taken then depends on ble_mode.
     */
    private void onFindResults(String key) {
        longForDroptask = false;
        contacts.clear();
        whatAddress = 1;
        multiple = false;
        sortedBefore = false;
        sortMatchesCount = 0;
        worldAfterTranslateForSort = "";
        addresses.clear();
        places.clear();
        mathes.clear();
        mathesNumber.clear();
        // mathes collects number words and mathesNumber collects tens digits from the phrase; only
        // the first entry of each is used below.
        mathes.addAll(filter(numbersWord, key));
        mathesNumber.addAll(filter(numbers, key));
        String findresult = key;
        // This joins a spoken tens value and a unit word into one number. Example: if mathesNumber
        // holds "40" and the first word maps to 3, t becomes 43. The word is removed, double
        // spaces collapse to one, and "40" in the phrase becomes "43".
        if (mathes.size() > 0) {
            String s = mathes.get(0);
            // Each case label maps a matched word to a unit digit from 1 to 9. A word not listed
            // leaves number at whatever value it already had.
            switch (s) {
                case "ואחד":
                    number = 1;
                    break;
                case "ושתיים":
                    number = 2;
                    break;
                case "ושלוש":
                    number = 3;
                    break;
                case "וארבע":
                    number = 4;
                    break;
                case "וחמש":
                    number = 5;
                    break;
                case "ושש":
                    number = 6;
                    break;
                case "ושבע":
                    number = 7;
                    break;
                case "ושמונה":
                    number = 8;
                    break;
                case "ותשע":
                    number = 9;
                    break;
            }
            int t = number;
            // Assumes a tens entry was found whenever a unit word was. An empty mathesNumber
            // throws here.
            t += Integer.valueOf(mathesNumber.get(0));
            s = String.valueOf(t);
            String replaced = key.replace(mathes.get(0), "");
            replaced = replaced.replace("  ", " ");
            findresult = replaced.replace(mathesNumber.get(0), s);
            Toast.makeText(activity, key, Toast.LENGTH_SHORT).show();

        }

        if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_ADDRESS || ble_mode == Constants.BLE_MODE.QUESTION_FOR_NAVIGATION) {
            // When "getADDress" is false, no lookup is done. The raw text becomes the only
            // address, with coordinates 0.0, 0.0.
            if (sp.getBoolean("getADDress", true)) {
                if (favoritesList.size() > 0) {
                    for (int i = 0; i < favoritesList.size(); i++) {
                        // A favorite whose trimmed, lower-cased name equals the phrase replaces
                        // the search text with its stored full address.
                        if (favoritesList.get(i).name.toLowerCase().trim().equals(key.toLowerCase().trim())) {
                            findresult = favoritesList.get(i).fullAddress;
                            addresses = getAddresses(findresult);
                            break;
                        }
                    }
                    // If no favorite matched, or the favorite's address found nothing, the lookup
                    // falls back to the current search text.
                    if (addresses.size() == 0) {
                        addresses = getAddresses(findresult);
                    }
                } else {
                    addresses = getAddresses(findresult);
                }

                if (addresses.size() > 0) {
                    if (addresses.size() == 1) {
                        askForNavigate(addresses.get(0).getAddress());
                    } else {
                        multiple = true;
                        askForNavigateMultiple(addresses.get(0).getAddress());
                        // The picker takes 1 to select among addresses; the contact pickers below
                        // pass 0. The chosen index is stored in seletedIndex before navigation is
                        // accepted.
                        voiceResultHelper = new VoiceResultHelper(PagerActivity.instance(), contacts, addresses, places, 1, selectedNumber -> {
                            seletedIndex = selectedNumber;
                            STTHelper.this.acceptNavigate();
                        });
                    }
                } else {
                    // No address was found, so the same text is passed on to getItems.
                    getItems(findresult);
                }

            } else {
                addresses.add(new Address(findresult, 0.0, 0.0));
                askForNavigate(addresses.get(0).getAddress());
            }
        } else if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_MESSAGE) {
            try {
                MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - reply message", new JSONObject().put("message type", QuanofenFragment.instance().replayNotification.getType()).put("reply phone", QuanofenFragment.instance().replayNotification.getSenderPhone()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // In message mode the whole phrase becomes the SMS body, addressed to the sender of
            // the notification being replied to.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", QuanofenFragment.instance().replayNotification.getSenderPhone());
            sendIntent.putExtra("sms_body", key);
            activity.startActivity(sendIntent);
            onFinishSTT();
        } else {
            // A favorite contact whose name matches exactly is used alone, skipping the phonebook
            // search. originalWord is not updated on this path.
            if (favoriteContactsList.size() > 0) {
                for (int i = 0; i < favoriteContactsList.size(); i++) {
                    if (favoriteContactsList.get(i).getName().toLowerCase().trim().equals(key.trim().toLowerCase())) {
                        contacts.add(favoriteContactsList.get(i).getContact());
                        retrieveNumber(key);
                        return;
                    }
                }
            }

            getContactByName(key);
            // originalWord is saved so getNumberFromMore can repeat this search later.
            originalWord = key;
            retrieveNumber(key);
        }
    }


    /**
     * Replacements run in sequence, each on the output of the one before. The single-letter
     * patterns match any word ending in that letter followed by a space and the digit.
     */
    private String replaceContains(String sentence) {
        if (sentence.contains("אחת 10"))
            sentence = sentence.replace("אחת 10", "11");
        if (sentence.contains("שלוש 10"))
            sentence = sentence.replace("שלוש 10", "13");
        if (sentence.contains("ארבע 10"))
            sentence = sentence.replace("ארבע 10", "14");
        if (sentence.contains("חמש 10"))
            sentence = sentence.replace("חמש 10", "15");
        if (sentence.contains("שש 10"))
            sentence = sentence.replace("שש 10", "16");
        if (sentence.contains("שבע 10"))
            sentence = sentence.replace("שבע 10", "17");
        if (sentence.contains("שמונה 10"))
            sentence = sentence.replace("שמונה 10", "18");
        if (sentence.contains("תשע 10"))
            sentence = sentence.replace("תשע 10", "19");
        if (sentence.contains("ה 4"))
            sentence = sentence.replace("ה 4", "הארבעה");
        if (sentence.contains("ה 5"))
            sentence = sentence.replace("ה 5", "החמישה");
        if (sentence.contains("ה 6"))
            sentence = sentence.replace("ה 6", "השישה");
        if (sentence.contains("ה 7"))
            sentence = sentence.replace("ה 7", "השבעה");
        return sentence;
    }


    /**
     * Restores the previous mode and repeats the last contact search for originalWord.
     */
    public void getNumberFromMore() {
        contacts.clear();
        PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.getLast_ble_mode());
        ble_mode = PagerActivity.instance().app.getBle_mode();
        getContactByName(originalWord);
        retrieveNumber(originalWord);
    }

    private int sortMatchesCount = 0;
    private boolean sortedBefore = false;

    /**
     * Moves contacts whose name equals the text (ignoring case) to the front and appends the rest
     * in their current order. The contains checks mean repeated passes of the outer loop never add
     * a contact twice. After a first sort, new exact matches are inserted after the entries sorted
     * earlier rather than at index 0. Text of length 0 or 1 runs no pass and leaves contacts
     * unchanged.
     */
    private void sortContactsByMatches(String findedText) {
        if (sortedBefore) {
            sortMatchesCount = contactsSorted.size();
        }
        for (int i = findedText.length(); i > 1; i--) {
            for (int k = 0; k < contacts.size(); k++) {
                if (contacts.get(k).getName().toLowerCase().equals(findedText.toLowerCase())) {
                    if (!contactsSorted.contains(contacts.get(k)))
                        if (sortedBefore) {
                            contactsSorted.add(sortMatchesCount, contacts.get(k));
                        } else {
                            contactsSorted.add(0, contacts.get(k));
                        }
                } else
                    if (!contactsSorted.contains(contacts.get(k)))
                        contactsSorted.add(contacts.get(k));
            }
        }
        // sortedBefore only becomes true once a pass has actually produced entries.
        if (contactsSorted.size() > 0) {
            contacts.clear();
            contacts.addAll(contactsSorted);
            contactsSorted.clear();
            sortedBefore = true;
        }
    }

    /**
     * Contacts that were called before (contactsListSaved) are moved to the head of the list, in
     * the order they appear in the saved list.
     */
    private void checkForChosenContacts() {
        ArrayList<Contact> sortedTogether = new ArrayList<>();
        if (contactsListSaved.size() > 0) {
            for (int i = 0; i < contactsListSaved.size(); i++) {
                for (int j = 0; j < contacts.size(); j++) {
                    if (contacts.get(j).equals(contactsListSaved.get(i))) {
                        contacts.remove(j);
                        sortedTogether.add(contactsListSaved.get(i));
                    }
                }
            }
            contacts.addAll(0, sortedTogether);
        }
    }

    /**
     * If any contact's trimmed name equals the text, the list is narrowed to those contacts only.
     * If none match, the list is left as is.
     */
    private void checkForFullMatch(String findedText) {
        ArrayList<Contact> done = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (findedText.trim().toLowerCase().equals(contacts.get(i).getName().trim().toLowerCase())) {
                done.add(contacts.get(i));
            }
        }
        if (done.size() > 0) {
            contacts.clear();
            contacts.addAll(done);
        }
    }

    /**
     * Names that contain the text sort first, alphabetically among themselves. All other pairs
     * compare as equal, so Collections.sort, being stable, keeps their existing order.
     */
    private void checkForPriority(String findedText) {
        Collections.sort(contacts, (o1, o2) -> {
            if (o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return o1.getName().toLowerCase().trim().compareTo(o2.getName().toLowerCase().trim());
            } else if (o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    !o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return -1;
            } else if (!o1.getName().toLowerCase().trim().contains(
                    findedText.trim().toLowerCase()) &&
                    o2.getName().toLowerCase().trim().contains(
                            findedText.trim().toLowerCase())) {
                return 1;
            }
            return 0;
        });
    }


    /**
     * Order matters here: previously chosen contacts are moved forward first, then the list is
     * narrowed to exact matches.
     */
    private void retrieveNumber(String findedText) {
        if (contacts.size() > 0) {
            checkForChosenContacts();
        }
        checkForFullMatch(findedText);
        if (ble_mode == Constants.BLE_MODE.RECOGNIZE_VOICE_CALL || ble_mode == Constants.BLE_MODE.QUESTION_FOR_DIAL) {
            // Spaces are stripped only when the rest is all digits. Otherwise the original text is
            // tested, so a spoken name is not glued into a phone-like string.
            String phone = findedText.replace(" ", "");
            if (phone.matches("[0-9]+")) {
                phone = phone.replace(" ", "");
            } else {
                phone = findedText;
            }
            // Text that is itself a phone number is dialed directly, with no contact lookup.
            if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                if (checkDismissHandler != null)
                    checkDismissHandler.removeCallbacks(dismissRunnable);
                onFinishSTT();
                intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    activity.startActivity(intent);
                    AudioManager m_amAudioManager;
                    m_amAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (m_amAudioManager != null) {
                        // After the call starts, audio is routed through Bluetooth SCO in
                        // communication mode.
                        m_amAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        m_amAudioManager.startBluetoothSco();
                        m_amAudioManager.setBluetoothScoOn(true);
                    }
                }
            } else {
                if (contacts != null && contacts.size() > 0) {
                    // With several candidates, a picker is shown and the spoken prompt names the
                    // first one. A single candidate only needs a confirmation.
                    if (contacts.size() > 1) {
                        multiple = true;
                        voiceResultHelper = new VoiceResultHelper(activity, contacts, addresses, places, 0, dialNumber -> {
                            callToContact(dialNumber);
                            if (checkDismissHandler != null)
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                            if (voiceResultHelper != null && voiceResultHelper.isShowing()) {
                                voiceResultHelper.dismiss();
                                voiceResultHelper.dismissRunnable();
                            }
                        });
                        askForValidatingDialNumberMultiple(contacts.get(0).getName());
                    } else {
                        askForValidatingDialNumber(contacts.get(0).getName());
                    }
                } else sayTryAgainContact();
            }
        } else if (ble_mode == Constants.BLE_MODE.NEW_MESSAGE_WATS_UP || ble_mode == Constants.BLE_MODE.NEW_MESSAGE_SMS) {
            String phone = findedText.replace(" ", "");
            if (phone.matches("[0-9]+")) {
                phone = phone.replace(" ", "");
            } else {
                phone = findedText;
            }
            if (PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                onFinishSTT();
            } else {
                if (contacts != null && contacts.size() > 0) {
                    if (contacts.size() > 1) {
                        multiple = true;
                        voiceResultHelper = new VoiceResultHelper(activity, contacts, addresses, places, 0, selectedNumber -> {
                            // After a pick, the previous mode is restored before the message is
                            // sent.
                            PagerActivity.instance().app.setBle_mode(PagerActivity.instance().app.getLast_ble_mode());
                            ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                            isStartListening = false;
                            sendWhatsAppMessage();
                            if (checkDismissHandler != null)
                                checkDismissHandler.removeCallbacks(dismissRunnable);
                        });
                        askForValidatingNumberForMessageMultiple(contacts.get(0).getName());
                    } else {
                        askForValidatingMessageNumber(contacts.get(0).getName());
                    }
                } else sayTryAgainContact();
            }
        } else
            onFinishSTT();
    }

    /**
     * Rate starts at 1 for a first call. If the contact was saved before, its rate becomes the
     * saved rate plus 1, and the old entry is replaced by one at the end. The list is then
     * serialized to preferences under "contactModelList". Any exception, such as an out-of-range
     * index, is only logged.
     */
    private void saveContact(int dialNumber) {
        try {
            if (contacts.size() > 0) {
                Contact contact = contacts.get(dialNumber);
                if (contact.getRate() == 0)
                    contact.setRate(1);
                if (contactsListSaved.size() > 0) {
                    for (int j = 0; j < contactsListSaved.size(); j++) {
                        if (contactsListSaved.get(j).equals(contact)) {
                            contact.setRate(contactsListSaved.get(j).getRate() + 1);
                            contactsListSaved.remove(j);
                        }
                    }
                }
                contactsListSaved.add(contact);
                SharedPreferences.Editor editor = sp.edit();
                try {
                    editor.putString("contactModelList", ObjectSerializer.serialize(contactsListSaved));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                editor.apply();
                sortContactSavedArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pending dismiss and auto-start callbacks are removed first, so they cannot fire while the
     * call is being placed.
     */
    public void callToContact(int dialNumber) {
        if (checkDismissHandler != null)
            checkDismissHandler.removeCallbacks(dismissRunnable);
        if (autoStartProcessHandler != null)
            autoStartProcessHandler.removeCallbacks(startProcessRunnable);
        if (contacts.size() > 0) {
            saveContact(dialNumber);
            releaseMusicPlayer();
            countryTryToAll();
            PagerActivity.instance().isProcessGoing = false;
            if (PhoneNumberUtils.isGlobalPhoneNumber(contacts.get(dialNumber).getPhone().replace(" ", ""))) {
                try {
                    MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - call", new JSONObject().put("phone number", contacts.get(dialNumber).getPhone()).put("contact name", contacts.get(dialNumber).getName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.get(dialNumber).getPhone()));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // ble_mode and last_ble_mode are swapped right before the call starts, so the
                    // mode that was active now sits in last_ble_mode.
                    Constants.BLE_MODE tempMode = PagerActivity.instance().app.getBle_mode();
                    PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                    PagerActivity.instance().app.last_ble_mode = tempMode;
                    activity.startActivity(intent);
                    contacts.clear();
                    // A new list replaces contacts after clearing, so the next search starts
                    // empty.
                    contacts = new ArrayList<>();
                }
            } else {
                try {
                    MixpanelHelper.getInstance(activity).trackWithProperties("recognition voice - call", new JSONObject().put("phone number", contacts.get(dialNumber).getPhone()).put("contact name", contacts.get(dialNumber).getName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contacts.get(dialNumber).getPhone()));
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Constants.BLE_MODE tempMode = PagerActivity.instance().app.getBle_mode();
                    PagerActivity.instance().app.ble_mode = PagerActivity.instance().app.getLast_ble_mode();
                    PagerActivity.instance().app.last_ble_mode = tempMode;
                    activity.startActivity(intent);
                    contacts.clear();
                    contacts = new ArrayList<>();
                }
            }
        } else {
            // Nothing is left to call, so the task is reported as canceled.
            taskHabBeenCanceled();
        }
    }
}
