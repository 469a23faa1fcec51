/*
 * Drives the settings screen: it finds every view, fills the labels, restores each switch, then
 * attaches listeners that save changes. Some switches are saved only in the private
 * SharedPreferences file `sp`. Others go through putSettingsBoolean, which sends a PUT to the
 * "users" endpoint and passes the returned settings to ModelHelper. While the activity is alive,
 * EventBus events refresh the favourite counts, the navigation label and the battery text.
 * Registration in onCreate is paired with unregistration in onDestroy. initLayout must run before
 * any setup method, because every setup method writes into views that initLayout looks up.
 */
package com.quanofen.Activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.Activities.CountryAndRadioChannels.SelectCountryAndRadioChannelActivity;
import com.quanofen.Componenets.GenreChoiceView;
import com.quanofen.Componenets.NavigationView;
import com.quanofen.Folders.FolderActivity;
import com.quanofen.Fragments.FavoriteDialogFragment;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.InterfaceLanguageDialog;
import com.quanofen.Helpers.LocaleHelper;
import com.quanofen.Helpers.MixpanelHelper;
import com.quanofen.Helpers.NetworkManager;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.STTEngineDialog;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Helpers.SpeedLimitDialog;
import com.quanofen.Helpers.eventBusClasses.UpdateBatteryStatus;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Helpers.eventBusClasses.UpdateNavigation;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.FavoriteModel;
import com.quanofen.Models.InterfaceLanguage;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.STTLanguage;
import com.quanofen.Models.User;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves every clickable row and the close and blacklist buttons, and it picks
 * the action by the clicked view's id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These rows are all registered with this activity as their click listener in onCreate and
     * handled by id in onClick.
     */
    View interfaceLangView, voiceLangView, navView, navFavoriteView, quanofenMusicView, localMusicView,
            editStationsView, speedLimitView, tutorialView,
            contactUsView, rateUsView, shareView, aboutView, logoutView, contactFavoriteView, faqView;

    /**
     * speedLimitText holds the numeric limit plus a unit, Mp/h or Km/h, chosen from the network
     * country in initLayout and again in the speed-limit dialog callback.
     */
    TextView interfaceLangText, voiceLangText, navText, versionText, speedLimitText;

    /**
     * Their checked state is restored in onCreate before any listener is attached, so restoring
     * does not save anything locally or send anything to the server.
     */
    SwitchCompat speedLimitSwitch, emailSwitch, multiSuppSwitch, cornerAlertSwitch, welcomeSwitch, addressValidationSwitch,
            getMessagesSwitch, childAlertSwitch, severeSwitch;
    /**
     * This is a plain Switch rather than a SwitchCompat. It is saved only locally under
     * "getMessageType" and has no ON/OFF label.
     */
    Switch typeMessageSwitch;

    /**
     * Each of these ON/OFF labels sits beside one switch and is written only by its matching
     * check* method.
     */
    private TextView tvOnOffMultiSupp;
    private TextView tvOnOffCCorner;
    private TextView tvOnOffSevereMessage;
    private TextView tvOnOffChild;
    private TextView tvOnOffSpeed;
    private TextView tvEmailOnOff;
    private TextView tvWelcomeSwitch;
    private TextView tvOnOffMessage;
    private TextView tvAddressValidation;
    private TextView tvLabelNavigation;

    private RelativeLayout rlClose;
    private RelativeLayout rlBlackList;

    /**
     * The welcome-action choice. Its four buttons are enabled only while welcomeSwitch is on, and
     * the selection is saved as an int under "getWelcomeType".
     */
    private RadioGroup radioGroup;
    private RadioButton rbCall;
    private RadioButton rbMusic;
    private RadioButton rbNavigaiton;
    private RadioButton rbWhatsaap;

    private TextView navFavoriteText;
    private TextView tvCountFavContact;

    /**
     * genreChoiceView is an overlay opened from the music row, and onBackPressed hides it before
     * it would finish the activity.
     */
    public GenreChoiceView genreChoiceView;
    private NavigationView navigationView;
    /**
     * This field is filled only when the contact-us row is clicked. setupVersion uses its own
     * local variable instead.
     */
    private String versionName = "";

    /**
     * Favorite destination list
     */
    private List<FavoriteModel> favoritesList;
    /**
     * setFavoriteContactCount replaces this list wholesale with the deserialized one, so the list
     * created in onCreate only matters until the first successful read.
     */
    private List<FavoriteContactModel> favoriteContactList;

    /**
     * Holds the locally saved switch states and the welcome type. Logout clears the whole file.
     */
    SharedPreferences sp;

    private TextView tvBatteryStatus;

    private FavoriteDialogFragment dialog;
    /**
     * tm is looked up once in initLayout and reused by the speed-limit dialog callback to pick the
     * speed unit.
     */
    private TelephonyManager tm;
    private LinearLayout linerSettingsLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocaleHelper.onAttach is called before setContentView, so the layout is inflated after
        // the locale call has run.
        LocaleHelper.onAttach(this, "en");
        setContentView(R.layout.activity_settings);

        sp = getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        // Both lists must exist before setFavoriteCount and setFavoriteContactCount call clear()
        // on them.
        favoritesList = new ArrayList<>();
        favoriteContactList = new ArrayList<>();
        // initLayout runs first because every later step, including the sticky battery event
        // delivered at registration, writes into views it finds.
        initLayout();
        // EventBus delivers the sticky UpdateBatteryStatus event at registration, and that event
        // writes to tvBatteryStatus, which initLayout has already found by this point.
        EventBus.getDefault().register(this);
        setupVersion();
        setupNav();
        setupVoiceLanguage();
        setupInterfaceLanguage();
        setFavoriteCount();
        setFavoriteContactCount();

        interfaceLangView.setOnClickListener(this);
        voiceLangView.setOnClickListener(this);
        navView.setOnClickListener(this);
        navFavoriteView.setOnClickListener(this);

        quanofenMusicView.setOnClickListener(this);

        localMusicView.setOnClickListener(this);
        editStationsView.setOnClickListener(this);
        speedLimitView.setOnClickListener(this);
        tutorialView.setOnClickListener(this);
        contactUsView.setOnClickListener(this);
        rateUsView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        rlClose.setOnClickListener(this);
        rlBlackList.setOnClickListener(this);
        faqView.setOnClickListener(this);
        contactFavoriteView.setOnClickListener(this);
        // The oversteer switch is enabled unconditionally, whatever state the layout gave it.
        cornerAlertSwitch.setEnabled(true);


        // If a NullPointerException occurs here, the restore stops at that point. Later switches
        // keep their layout state, but the listeners below are still attached.
        try {
            multiSuppSwitch.setChecked(sp.getBoolean("spMultiSupport", false));
            childAlertSwitch.setChecked(sp.getBoolean("childAlertStatus", false));
            emailSwitch.setChecked(sp.getBoolean("getEmail", false));
            typeMessageSwitch.setChecked(sp.getBoolean("getMessageType", false));
            welcomeSwitch.setChecked(sp.getBoolean("getWelcomeSwitch", false));
            // Address validation defaults to true, so on a first run it shows ON. Every other
            // local switch defaults to false.
            addressValidationSwitch.setChecked(sp.getBoolean("getADDress", true));


            // No listener is attached yet, so each ON/OFF label is synced by hand to the state
            // just restored.
            checkSupp(multiSuppSwitch.isChecked());
            checkAddressValidation(addressValidationSwitch.isChecked());
            checkChildAlert(childAlertSwitch.isChecked());
            checkEmail(emailSwitch.isChecked());
            checkWelcome(welcomeSwitch.isChecked());

            // Enables or disables the welcome radio buttons to match the switch and checks the
            // saved welcome type. The radio group listener is not attached yet, so nothing is
            // rewritten here.
            checkRadioButton(welcomeSwitch.isChecked());

            // The four server-backed switches come from the User singleton's settings. If the user
            // or the settings object is null, these switches keep their layout state and their
            // labels stay unset.
            if (User.getInstance() != null && User.getInstance().getUserSettings() != null) {
                severeSwitch.setChecked(User.getInstance().getUserSettings().isSevereWeather());
                speedLimitSwitch.setChecked(User.getInstance().getUserSettings().isSpeedLimitAlert());
                getMessagesSwitch.setChecked(User.getInstance().getUserSettings().isBlockMessages());
                cornerAlertSwitch.setChecked(User.getInstance().getUserSettings().isOversteerAlert());


                checkSpeed(User.getInstance().getUserSettings().isSpeedLimitAlert());
                checkSevere(User.getInstance().getUserSettings().isSevereWeather());
                checkMessages(User.getInstance().getUserSettings().isBlockMessages());
                checkCorner(User.getInstance().getUserSettings().isOversteerAlert());
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Server-backed switches update their label right away, without waiting for the PUT, so a
        // failed request leaves the switch showing the new value.
        speedLimitSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            putSettingsBoolean("speedLimitAlert", isChecked);
            checkSpeed(isChecked);
        });
        // Multi-support is saved only locally and is never sent to the server.
        multiSuppSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sp.edit().putBoolean("spMultiSupport", isChecked).apply();

            checkSupp(isChecked);
        });
        cornerAlertSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            putSettingsBoolean("oversteerAlert", isChecked);
            checkCorner(isChecked);
        });
        severeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            putSettingsBoolean("severeWeather", isChecked);
            checkSevere(isChecked);
        });
        // Child alert, address validation, email and welcome are saved only locally, each with
        // apply(), which writes in the background.
        childAlertSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkChildAlert(isChecked);
            sp.edit().putBoolean("childAlertStatus", isChecked).apply();
        });
        addressValidationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkAddressValidation(isChecked);
            sp.edit().putBoolean("getADDress", isChecked).apply();
        });
        emailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkEmail(isChecked);
            sp.edit().putBoolean("getEmail", isChecked).apply();
        });

        // Toggling welcome also re-enables or disables the four radio buttons and re-checks the
        // saved type. Checking the button that is already selected changes nothing.
        welcomeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkWelcome(isChecked);
            sp.edit().putBoolean("getWelcomeSwitch", isChecked).apply();


            checkRadioButton(isChecked);
        });

        typeMessageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            sp.edit().putBoolean("getMessageType", isChecked).apply();

        });

        // Turning this on opens the system notification-access screen. Turning it off only stores
        // the value. The server update is sent in both cases, whatever the user does on that
        // screen.
        getMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), Constants.REQUEST_CODE_NOTIFICATIONS);
            }

            checkMessages(isChecked);
            putSettingsBoolean("blockMessages", isChecked);

        });


        // Maps each radio id to the int that checkRadioButton reads back. For example, choosing
        // radio_waze stores 1. An id not listed here stores nothing.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            switch (checkedId) {

                //GET WELCOME TYPE 0 - MUSIC / 1 - NAVIGATION   2 - MAKE A CALL / 3 - WHATSAPP
                case R.id.radio_music:
                    sp.edit().putInt("getWelcomeType", 0).apply();
                    break;
                case R.id.radio_waze:
                    sp.edit().putInt("getWelcomeType", 1).apply();
                    break;
                case R.id.radio_make_a_call:
                    sp.edit().putInt("getWelcomeType", 2).apply();
                    break;
                case R.id.radio_whatsapp:
                    sp.edit().putInt("getWelcomeType", 3).apply();
                    break;


            }

        });
    }

    /**
     * The saved int selects the button: 0 music, 1 waze (rbNavigaiton), 2 call, 3 whatsapp.
     * RadioButton.toggle only checks a button that is unchecked, so for a saved 2 rbCall becomes
     * checked and the group unchecks the others. A value outside 0 to 3 leaves the selection as it
     * was. Buttons are checked even while disabled.
     */
    private void checkRadioButton(boolean isChecked) {
        if (isChecked) {
            rbWhatsaap.setEnabled(true);
            rbNavigaiton.setEnabled(true);
            rbMusic.setEnabled(true);
            rbCall.setEnabled(true);


        } else {
            rbWhatsaap.setEnabled(false);
            rbNavigaiton.setEnabled(false);
            rbMusic.setEnabled(false);
            rbCall.setEnabled(false);
        }

        switch (sp.getInt("getWelcomeType", 0)) {
            case 0:
                rbMusic.toggle();
                break;
            case 1:
                rbNavigaiton.toggle();
                break;
            case 2:
                rbCall.toggle();
                break;
            case 3:
                rbWhatsaap.toggle();
                break;
        }
    }

    /**
     * Each check* method only writes the literal "ON" or "OFF", not a string resource, into its
     * label and never saves anything. This one follows the block-messages switch, which is saved
     * on the server as "blockMessages".
     */
    private void checkMessages(boolean isChecked) {
        if (isChecked) {

            tvOnOffMessage.setText("ON");

        } else {

            tvOnOffMessage.setText("OFF");

        }
    }

    /**
     * This label follows childAlertSwitch, which is saved locally under "childAlertStatus".
     */
    private void checkChildAlert(boolean isChecked) {
        if (isChecked) {

            tvOnOffChild.setText("ON");

        } else {

            tvOnOffChild.setText("OFF");

        }
    }

    /**
     * This label follows addressValidationSwitch, saved locally under "getADDress". Because that
     * key defaults to true, the label reads ON until the user turns it off.
     */
    private void checkAddressValidation(boolean isChecked) {
        if (isChecked) {

            tvAddressValidation.setText("ON");

        } else {

            tvAddressValidation.setText("OFF");

        }
    }


    /**
     * This label follows severeSwitch, which is sent to the server as "severeWeather".
     */
    private void checkSevere(boolean isChecked) {
        if (isChecked) {

            tvOnOffSevereMessage.setText("ON");

        } else {

            tvOnOffSevereMessage.setText("OFF");

        }
    }

    /**
     * This label follows cornerAlertSwitch, which is sent to the server as "oversteerAlert".
     */
    private void checkCorner(boolean isChecked) {
        if (isChecked) {

            tvOnOffCCorner.setText("ON");

        } else {

            tvOnOffCCorner.setText("OFF");

        }
    }

    /**
     * This label shows only whether the speed-limit alert is on, saved on the server as
     * "speedLimitAlert". The limit value itself is shown in speedLimitText.
     */
    private void checkSpeed(boolean isChecked) {
        if (isChecked) {

            tvOnOffSpeed.setText("ON");

        } else {

            tvOnOffSpeed.setText("OFF");

        }
    }

    /**
     * This label follows emailSwitch, which is saved locally under "getEmail".
     */
    private void checkEmail(boolean isChecked) {
        if (isChecked) {

            tvEmailOnOff.setText("ON");

        } else {

            tvEmailOnOff.setText("OFF");

        }
    }

    /**
     * This label covers only the welcome switch itself. Enabling the radio buttons is done
     * separately by checkRadioButton.
     */
    private void checkWelcome(boolean isChecked) {
        if (isChecked) {

            tvWelcomeSwitch.setText("ON");

        } else {

            tvWelcomeSwitch.setText("OFF");

        }
    }

    /**
     * This label follows multiSuppSwitch, which is saved locally under "spMultiSupport".
     */
    private void checkSupp(boolean isChecked) {
        if (isChecked) {

            tvOnOffMultiSupp.setText("ON");

        } else {

            tvOnOffMultiSupp.setText("OFF");

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every time the screen comes to the front, NotificationManager.cancelAll removes all
        // notifications this app has posted.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancelAll();

        }

    }

    /**
     * Copies the favourites from the User singleton and shows a count. For example, 3 favourites
     * show "3 " followed by the destination string. User.getInstance() must be non-null here,
     * because only the list it returns is null-checked.
     */
    private void setFavoriteCount() {
        favoritesList.clear();
        if (User.getInstance().getFavoriteModelList() != null) {
            favoritesList.addAll(User.getInstance().getFavoriteModelList());
        }

        if (favoritesList.size() > 0) {
            navFavoriteText.setText(favoritesList.size() + " " + getString(R.string.destination));
        } else {
            navFavoriteText.setText(R.string.no_destination_selected);
        }
    }

    /**
     * Reads the Java-serialized contact list from "contactFavorite". The default is a serialized
     * empty list, so a missing key gives a count of 0. If deserialization throws, the assignment
     * never happens and the list stays empty from clear(). For example, 2 saved contacts show "2 "
     * followed by the favorite_contacts string.
     */
    private void setFavoriteContactCount() {
        favoriteContactList.clear();
        try {
            favoriteContactList = (ArrayList<FavoriteContactModel>) ObjectSerializer.deserialize(sp.getString("contactFavorite", ObjectSerializer.serialize(new ArrayList<FavoriteContactModel>())));

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (favoriteContactList.size() > 0) {
            tvCountFavContact.setText(favoriteContactList.size() + " " + getString(R.string.favorite_contacts));
        } else {
            tvCountFavContact.setText(R.string.no_favorites_selected);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so events stop reaching the views of a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted when favourites change elsewhere. Both counts are rebuilt from their sources rather
     * than patched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateFavoriteInSettings settings) {
        setFavoriteCount();
        setFavoriteContactCount();
    }

    /**
     * Rebuilds the navigation label after the choice is changed, for example from navigationView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateNavigation navigation) {
        setupNav();
    }

    /**
     * Battery text is rounded down to tens, so 47 shows "40%" and 100 "100%". Anything below 20
     * shows the low-battery string instead. The wheel's last level comes as a sticky event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBatteryUpdate(UpdateBatteryStatus batteryStatus) {
        String text;
        if (batteryStatus.getStatus() < 20) {
            text = getString(R.string.low_battery);
        } else {
            // The boundary is inclusive at 20: a status of 20 shows "20%", while 19 shows the
            // low-battery string.
            text = batteryStatus.getStatus() / 10 * 10 + "%";
        }

        tvBatteryStatus.setText(text);
    }

    /**
     * Shows only the version name. If the package lookup throws, the label is set to an empty
     * string. The local versionName leaves the field of the same name untouched.
     */
    private void setupVersion() {
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(versionName);
    }

    /**
     * Picks the label from the user's favorite navigation. A null user, null settings or null
     * value each fall back to the Google label. A value other than google, waze or yandex leaves
     * the text as it was, for example an earlier label when the method is called again from an
     * event.
     */
    private void setupNav() {

        new SharedPreferencesHelper(SettingsActivity.this).getInstance(this).getString("defaultNavigation", "google");

        if (User.getInstance() != null) {
            if (User.getInstance().getUserSettings() != null) {
                if (User.getInstance().getUserSettings().getFavoriteNavigation() != null) {
                    switch (User.getInstance().getUserSettings().getFavoriteNavigation()) {
                        case "google":
                            navText.setText(getResources().getString(R.string.label_google_navigation));
                            break;
                        case "waze":
                            navText.setText(getResources().getString(R.string.label_navigation_waze));
                            break;
                        case "yandex":
                            navText.setText(getResources().getString(R.string.label_navigation_yandex));
                            break;
                    }
                } else {
                    navText.setText(getResources().getString(R.string.label_google_navigation));
                }
            } else {
                navText.setText(getResources().getString(R.string.label_google_navigation));
            }
        } else {
            navText.setText(getResources().getString(R.string.label_google_navigation));
        }
    }

    /**
     * Looks up the saved speech-to-text code, defaulting to "eng-GBR", in STTLanguage's default
     * list and shows the matching name. With no match the label keeps its text. With several
     * matches the last one wins.
     */
    private void setupVoiceLanguage() {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(SettingsActivity.this);
        String defVoice = sharedPreferencesHelper.getString("defaultSTTLangCode", "eng-GBR");

        List<STTLanguage> sttLanguageList = STTLanguage.getDefaultList();
        for (STTLanguage language : sttLanguageList) {
            if (language.getCode().equals(defVoice)) {
                voiceLangText.setText(language.getName());
            }
        }
    }

    /**
     * Works like setupVoiceLanguage but reads "InterfaceLang" and the InterfaceLanguage list, with
     * the same no-match and last-match behaviour.
     */
    private void setupInterfaceLanguage() {
        SharedPreferencesHelper sharedPreferencesHelper =
                new SharedPreferencesHelper(SettingsActivity.this);
        String defInterfaceLang = sharedPreferencesHelper.getString("InterfaceLang", "eng-GBR");

        List<InterfaceLanguage> interfaceLanguageList = InterfaceLanguage.getDefaultList();
        for (InterfaceLanguage language : interfaceLanguageList) {
            if (language.getCode().equals(defInterfaceLang)) {
                interfaceLangText.setText(language.getName());
            }
        }

    }

    //navigatioListener
    public interface NavigationListener {
        void onItemClick();
    }

    /**
     * A callback that receives a single string value through onItemClick.
     */
    public interface SpeechListener {
        void onItemClick(String value);
    }

    /**
     * Back closes an open overlay before it leaves the screen, checking the navigation view first
     * and then the genre view. It calls finish directly instead of super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (navigationView.isVisible()) {
            navigationView.hide();
            return;
        }
        if (genreChoiceView.isVisible()) {
            genreChoiceView.hide();
            return;
        }
        finish();
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout. It also fills
     * the speed-limit text once at startup.
     */
    private void initLayout() {
        faqView = findViewById(R.id.settingsActivity_faq);
        tvBatteryStatus = (TextView) findViewById(R.id.settingsActivity_battery);
        genreChoiceView = (GenreChoiceView) findViewById(R.id.genre_choise_view);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        interfaceLangView = findViewById(R.id.settingsActivity_languageView);
        voiceLangView = findViewById(R.id.settingsActivity_voiceView);
        navView = findViewById(R.id.settingsActivity_navigationView);
        navFavoriteView = findViewById(R.id.settingsActivity_navigationFavoriteView);
        contactFavoriteView = findViewById(R.id.settingsActivity_favorite_contact);
        tvCountFavContact = (TextView) findViewById(R.id.settingsActivity_tv_fav_contact);
        quanofenMusicView = findViewById(R.id.settingsActivity_quanofenMusicView);
        localMusicView = findViewById(R.id.settingsActivity_localMusicView);
        editStationsView = findViewById(R.id.settingsActivity_editStationsView);
        speedLimitView = findViewById(R.id.settingsActivity_speedLimitView);
        tutorialView = findViewById(R.id.settingsActivity_tutorialView);
        contactUsView = findViewById(R.id.settingsActivity_contactUsView);
        rateUsView = findViewById(R.id.settingsActivity_rateUsView);
        shareView = findViewById(R.id.settingsActivity_shareView);
        aboutView = findViewById(R.id.settingsActivity_aboutView);
        logoutView = findViewById(R.id.settingsActiivty_logOut);

        rlClose = (RelativeLayout) findViewById(R.id.img_close);
        rlBlackList = (RelativeLayout) findViewById(R.id.rl_whatsapp_blacklist);

        interfaceLangText = (TextView) findViewById(R.id.settingsActivity_languageText);
        voiceLangText = (TextView) findViewById(R.id.settingsActivity_voiceText);
        navText = (TextView) findViewById(R.id.settingsActivity_navText);
        navFavoriteText = (TextView) findViewById(R.id.settingsActivity_navFavoriteText);
        versionText = (TextView) findViewById(R.id.settingsActivity_versionText);
        speedLimitText = (TextView) findViewById(R.id.settingsActivity_speedText);

        speedLimitSwitch = (SwitchCompat) findViewById(R.id.settingsActivity_speedLimitSwitch);
        emailSwitch = (SwitchCompat) findViewById(R.id.settingActivity_getMessagesSwitchEmail);
        cornerAlertSwitch = (SwitchCompat) findViewById(R.id.settingActivity_cornerSwitch);
        typeMessageSwitch = (Switch) findViewById(R.id.settingActivity_typeMessage);
        welcomeSwitch = (SwitchCompat) findViewById(R.id.settingActivity_getWelcomeScreen);
        addressValidationSwitch = (SwitchCompat) findViewById(R.id.settingActivity_addressvalidation);
        getMessagesSwitch = (SwitchCompat) findViewById(R.id.settingActivity_getMessagesSwitch);
        childAlertSwitch = (SwitchCompat) findViewById(R.id.settingActivity_childAlert);
        severeSwitch = (SwitchCompat) findViewById(R.id.settingActivity_severeWeather);
        multiSuppSwitch = (SwitchCompat) findViewById(R.id.settingActivity_multisupportswitch);

        tvOnOffMessage = (TextView) findViewById(R.id.tv_on_off_messages);
        tvOnOffMultiSupp = (TextView) findViewById(R.id.tv_on_off_multisupport);
        tvOnOffCCorner = (TextView) findViewById(R.id.tv_on_off_steer);
        tvAddressValidation = (TextView) findViewById(R.id.tv_on_off_addressvalidation);
        tvOnOffSevereMessage = (TextView) findViewById(R.id.tv_on_off_severe);
        tvOnOffSpeed = (TextView) findViewById(R.id.tv_on_off_speed);
        tvOnOffChild = (TextView) findViewById(R.id.tv_on_off_child_alert);
        tvEmailOnOff = (TextView) findViewById(R.id.tv_on_off_email);
        tvWelcomeSwitch = (TextView) findViewById(R.id.tv_on_off_welcome);


        rbCall = (RadioButton) findViewById(R.id.radio_make_a_call);
        rbMusic = (RadioButton) findViewById(R.id.radio_music);
        rbNavigaiton = (RadioButton) findViewById(R.id.radio_waze);
        rbWhatsaap = (RadioButton) findViewById(R.id.radio_whatsapp);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (User.getInstance() != null && User.getInstance().getUserSettings() != null) {
                // countries that measure speed in miles per hour
                if (tm.getNetworkCountryIso().toLowerCase().equals("lr") || tm.getNetworkCountryIso().toLowerCase().equals("mm") ||
                        tm.getNetworkCountryIso().toLowerCase().equals("us")) {
                    speedLimitText.setText(User.getInstance().getUserSettings().getSpeedLimit() + " Mp/h");
                } else {
                    speedLimitText.setText(User.getInstance().getUserSettings().getSpeedLimit() + " Km/h");
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        tvLabelNavigation = (TextView) findViewById(R.id.tv_label_navigation);
        // The navigation section title is set in code from the label_navigation resource.
        tvLabelNavigation.setText(getResources().getString(R.string.label_navigation));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsActivity_languageView:
                // The chosen value is sent to the server as "interfaceLang".
                // setupInterfaceLanguage then reads the code from SharedPreferencesHelper, not
                // from the server reply, so the label shows whatever is stored locally under
                // "InterfaceLang".
                InterfaceLanguageDialog interfaceLanguageDialog = new InterfaceLanguageDialog(SettingsActivity.this,
                        interfaceLang -> {
                            putSettingsBoolean("interfaceLang", interfaceLang);

                            setupInterfaceLanguage();
                        });
                interfaceLanguageDialog.setCancelable(true);
                interfaceLanguageDialog.show();
                break;

            case R.id.settingsActivity_voiceView:
                STTEngineDialog sttEngineDialog = new STTEngineDialog(SettingsActivity.this,
                        sttEngine -> {
                            // The speech engine is sent as "voiceLang", while setupVoiceLanguage
                            // reads the local key "defaultSTTLangCode". The label therefore
                            // follows the local store.
                            putSettingsBoolean("voiceLang", sttEngine);

                            setupVoiceLanguage();
                        });
                sttEngineDialog.setCancelable(true);
                sttEngineDialog.show();
                break;
            case R.id.settingsActivity_navigationView:
                navigationView.show();
                break;
            case R.id.settingsActivity_navigationFavoriteView:
                startActivity(new Intent(SettingsActivity.this, FavoritePlacesActivity.class));
                break;
            case R.id.settingsActivity_faq:
                startActivity(new Intent(SettingsActivity.this, FaqActivity.class));
                break;
            case R.id.settingsActivity_quanofenMusicView:
                genreChoiceView.show();
                break;
            case R.id.settingsActivity_localMusicView:
                startActivity(new Intent(SettingsActivity.this, FolderActivity.class));

                break;
            case R.id.settingsActivity_editStationsView:

                // The stations screen is opened and this activity finishes, so pressing back from
                // stations does not return here.
                startActivity(new Intent(SettingsActivity.this, SelectCountryAndRadioChannelActivity.class));

                finish();

                break;

            case R.id.settingsActivity_speedLimitView:

                SpeedLimitDialog speedLimitDialog = new SpeedLimitDialog(SettingsActivity.this,
                        speedLimit -> {
                            // The label is rewritten at once with the same unit rule used in
                            // initLayout, without waiting for the server reply.
                            putSettingsBoolean("speedLimit", speedLimit);

                            if (tm.getNetworkCountryIso().toLowerCase().equals("lr") || tm.getNetworkCountryIso().toLowerCase().equals("mm") ||
                                    tm.getNetworkCountryIso().toLowerCase().equals("us")) {
                                speedLimitText.setText(speedLimit + " Mp/h");
                            } else {
                                speedLimitText.setText(speedLimit + " Km/h");
                            }
                        });
                speedLimitDialog.setCancelable(true);
                speedLimitDialog.show();

                break;

            case R.id.settingsActivity_tutorialView:
                startActivity(new Intent(SettingsActivity.this, TutorialActivity.class));
                break;
            case R.id.settingsActivity_contactUsView:
                try {
                    // Fills the versionName field just before building the support mail. If the
                    // lookup fails, the field keeps its previous value, which is empty the first
                    // time.
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // phoneNumber stays "denied" unless READ_PHONE_STATE is granted. getLine1Number
                // can return null, which string concatenation prints as "null".
                String phoneNumber = "denied";
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (telephonyManager != null) {
                        phoneNumber = telephonyManager.getLine1Number();
                    }
                }
                //send email
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Quanofen Customer Support");
                // The body lists the device model, OS release, phone number and app version, one
                // per line. The chooser lets the user pick a mail client.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "  \"Device model: " + Build.MODEL
                        + "\n" + "  \"System version: " + Build.VERSION.RELEASE +
                        "\n" + "  \"Customer phone number: " + phoneNumber +
                        "\n" + "  \"App version: " + versionName +
                        "\n");
                startActivity(Intent.createChooser(emailIntent, "Send mail using..."));

                break;
            case R.id.settingsActivity_rateUsView:
                //go to appstore and rate it
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket =
                        new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store as its own document task and keep it out of this
                // task's back history.
                goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.settingsActivity_shareView:
                // Any exception from building or starting the share chooser is swallowed, so the
                // click then does nothing.
                try {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareBody = "https://play.google.com/store/apps/details?id=" + getPackageName();

                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "QuanoFen");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, ""));
                } catch (Exception e) {
                    e.toString();
                }
                break;
            case R.id.settingsActivity_aboutView:
                // The "about" extra set to true is passed to AboutActivity.
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class).putExtra("about", true));
                break;
            case R.id.settingsActiivty_logOut:
                // clear local user data and return to the login screen
                MixpanelHelper.getInstance(this).track("log out");

                User.getInstance().clear();

                SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(SettingsActivity.this);

                sharedPreferencesHelper.clear();

                sp.edit().putBoolean("ttsGreetingsRegister", false).apply();
                sp.edit().putBoolean("ttsGreetingsPreLogin", false).apply();
                sp.edit().putBoolean("ttsGreetingsLogin", false).apply();

                sp.edit().clear().apply();

                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                startActivity(intent);
                // finishAffinity closes this activity and every activity below it in the task, so
                // pressing back from the login screen cannot reach signed-in screens.
                finishAffinity();
                break;
            case R.id.img_close:
                // The close button finishes the activity directly, without hiding any open overlay
                // first.
                finish();
                break;
            case R.id.rl_whatsapp_blacklist:
                startActivity(new Intent(this, BlackListActivity.class));
                break;
            case R.id.settingsActivity_favorite_contact:
                startActivity(new Intent(SettingsActivity.this, FavoriteContactsActivity.class));
                break;
        }
    }

    /**
     * Despite its name, val can be any JSON value. For example, putSettingsBoolean("speedLimit",
     * 80) sends {"settings":{"speedLimit":80}} as a PUT to "users". Callers update their UI before
     * this returns and do not learn whether the request succeeded.
     */
    public void putSettingsBoolean(String key, Object val) {
        JSONObject parameters = null;
        try {
            parameters = new JSONObject();
            JSONObject settings = new JSONObject();
            settings.put(key, val);
            parameters.put("settings", settings);
            NetworkManager.getInstance().put("users", parameters,
                    SettingsActivity.this, new NetworkManager.NetworkListener() {
                        @Override
                        public void OnSuccess(String response) {
                            try {
                                // The reply must contain a user.settings object. If it is missing
                                // or malformed, JSONException is caught and the stored settings
                                // are not updated.
                                JSONObject userSettings = new JSONObject(response).
                                        getJSONObject("user")
                                        .getJSONObject("settings");
                                ModelHelper.updateUserSettings(userSettings, SettingsActivity.this);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void OnFailure(String response) {
                            // On failure only a long toast with fixed text is shown. The switch
                            // keeps the state the user set.
                            Toast.makeText(SettingsActivity.this, "WWWWWWW", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void OnStart() {

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
