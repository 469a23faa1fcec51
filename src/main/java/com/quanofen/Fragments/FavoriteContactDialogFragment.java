/*
 * Shows a dialog that pairs a nickname with one phone entry picked from a searchable list of the
 * device's contacts, for adding or editing a favourite. Favourites live as one serialized
 * ArrayList in the "sp-key" preferences under "contactFavorite"; onCreateDialog reads it and each
 * save rewrites the whole list. An arguments bundle switches the dialog to edit mode and supplies
 * the name, the Contact and the list position to replace. Speech capture goes through STTHelper
 * and the app's BLE mode, while EventBus brings recognized names and panel requests in and carries
 * saved favourites out, between registration in onCreateDialog and unregistration in onDestroy.
 */
package com.quanofen.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanofen.Adapters.ContactsRecyclerAdapter;
import com.quanofen.Helpers.Constants;
import com.quanofen.Helpers.MyApp;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.STTHelper;
import com.quanofen.Helpers.eventBusClasses.ShowSearchField;
import com.quanofen.Helpers.eventBusClasses.UpdateButtonState;
import com.quanofen.Helpers.eventBusClasses.UpdateContactName;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteCOntactEvent;
import com.quanofen.Helpers.eventBusClasses.UpdateFavoriteInSettings;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoriteContactDialogFragment extends DialogFragment implements View.OnClickListener {

    public MyApp myApp;
    private Bundle args;
    public int process = 0;
    private boolean edit = false;
    private TextView edtName, edtSelectContact;
    private TextView tvTitle;
    private RecyclerView rvContacts;
    private RelativeLayout btnCancel, btnOk, rlSearchContact, rlRecordContact;
    private RelativeLayout rlSearch;
    private EditText edtSearch;
    private ImageView imgClose, imgCloseDialogSearch;
    private TextView tvProcess;
    private SharedPreferences sp;
    /**
     * Phone rows from the contacts provider, collapsed to one per contact id before they reach the
     * adapter.
     */
    private ArrayList<Contact> contactsList;
    /**
     * The whole stored favourites list; null means it could not be deserialized, and saving is
     * then refused.
     */
    private ArrayList<FavoriteContactModel> favoritesList;
    private ContactsRecyclerAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Index of the favourite being edited, from the "position" argument; posted with the update
     * event.
     */
    private int position;
    /**
     * Contact a save will store: from the arguments in edit mode, replaced whenever a list row is
     * tapped.
     */
    private Contact currentContact;
    private TextView tvPhoneNumber, tvFavContactName;

    /**
     * getContactByName must run before the TextWatcher is attached, because afterTextChanged
     * filters through the adapter that call creates.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.favorite_contact_layout, null);
        // requireNonNull fails fast when the fragment is not attached, since the Application cast
        // needs an activity.
        myApp = (MyApp) Objects.requireNonNull(getActivity()).getApplication();

        edtName = view.findViewById(R.id.edt_name);
        edtSelectContact = view.findViewById(R.id.edt_select_contact);
        edtSearch = view.findViewById(R.id.search_contact);
        imgClose = view.findViewById(R.id.img_clear);
        btnCancel = view.findViewById(R.id.rl_cancel);
        rlSearch = view.findViewById(R.id.rl_search);
        btnOk = view.findViewById(R.id.rl_save);
        tvProcess = view.findViewById(R.id.tv_text_process);
        rlSearchContact = view.findViewById(R.id.rl_search_contact);
        rlRecordContact = view.findViewById(R.id.rl_dictate_contact);
        imgCloseDialogSearch = view.findViewById(R.id.img_close_dialog_search);
        tvPhoneNumber = view.findViewById(R.id.tv_phone_number);
        tvFavContactName = view.findViewById(R.id.tv_fav_contact_name);
        contactsList = new ArrayList<>();

        // Needed for the @Subscribe handlers below to receive events; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        tvTitle = view.findViewById(R.id.tv_title);
        rvContacts = view.findViewById(R.id.rv_contacts);


        playSelectContactPrompt();

        // Any arguments bundle means edit mode, so it must hold "contact" and "position"; without
        // a contact, getName below throws.
        if (getArguments() != null) {
            edit = true;
            tvTitle.setText("Edit your favourite contact");
            tvFavContactName.setText(getArguments().getString("name"));
            currentContact = (Contact) getArguments().getSerializable("contact");
            // Prefilling this field lets the save check, which needs more than one character here,
            // pass in edit mode without picking a contact again.
            tvPhoneNumber.setText(currentContact.getName());
            position = getArguments().getInt("position");
        } else {
            edit = false;
            tvTitle.setText(R.string.add_new_favorite_contact);
        }

        sp = getContext().getSharedPreferences("sp-key", Context.MODE_PRIVATE);

        if (favoritesList == null) {
            favoritesList = new ArrayList<>();
        }

        // The default value is a serialized empty list, so a first run yields an empty list. If
        // deserializing fails, the list is null and nothing is saved, so the stored contacts are
        // not overwritten.
        try {
            favoritesList = (ArrayList<FavoriteContactModel>) ObjectSerializer.deserialize(sp.getString("contactFavorite",
                    ObjectSerializer.serialize(new ArrayList<FavoriteContactModel>())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            favoritesList = null;
        }


        getContactByName();
        edtSelectContact.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        rlRecordContact.setOnClickListener(this);
        rlSearchContact.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        imgCloseDialogSearch.setOnClickListener(this);
        // Each edit shows the clear icon only while the box has text and refilters the adapter
        // with the full current text.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    imgClose.setVisibility(View.VISIBLE);
                } else {
                    imgClose.setVisibility(View.GONE);
                }
                adapter.filter(s.toString());
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    /**
     * Plays the res/raw prompt named for the app's language code. getIdentifier returns 0 when no
     * such clip exists, MediaPlayer.create then returns null, and the catch logs the resulting
     * exception with no sound. The player releases itself when playback completes.
     */
    private void playSelectContactPrompt() {
        try {
            MediaPlayer mp = MediaPlayer.create(getContext(), getResources().getIdentifier("select_your_contact_" + myApp.languageCodeForMp3, "raw", getActivity().getPackageName()));
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Bus handlers run on the main thread because they touch views, and each first hides the soft
     * keyboard through the activity window, so the fragment must be attached. This one shows a
     * recognized nickname.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateScreen(UpdateContactName event) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        tvFavContactName.setText(event.getName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateProgressButton(UpdateButtonState event) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Opens the contact panel at once, without the fade used by show().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openContacts(ShowSearchField event) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        rlSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Appends and rewrites the full serialized list; apply writes asynchronously. If serialization
     * fails, the stored value stays unchanged while the in-memory list keeps the new entry.
     */
    void addFavourite(FavoriteContactModel favoriteContactModel) {
        if (favoritesList == null) {
            favoritesList = new ArrayList<>();
        }
        favoritesList.add(favoriteContactModel);

        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("contactFavorite", ObjectSerializer.serialize(favoritesList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Replaces the entry at position, which must lie within the list or set throws
     * IndexOutOfBoundsException, then rewrites the whole list as addFavourite does. The list must
     * not be null.
     */
    void updateFavorite(FavoriteContactModel favoriteContactModel, int position) {
        favoritesList.set(position, favoriteContactModel);

        SharedPreferences.Editor editor = sp.edit();
        try {
            editor.putString("contactFavorite", ObjectSerializer.serialize(favoritesList));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Tells other subscribers that favourites may have changed, whether or not anything was saved,
     * then unregisters to balance the register in onCreateDialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new UpdateFavoriteInSettings());
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close_dialog_search:
                hide();
                break;

            case R.id.edt_name:
                recordContact();
                break;

            case R.id.img_clear:
                if (edtSearch.getText().toString().length() > 0) {
                    edtSearch.setText("");
                    imgClose.setVisibility(View.GONE);
                }
                break;

            case R.id.rl_cancel:
                // Cancel ends any running speech recognition through STTHelper before closing.
                STTHelper.getInstance().onFinishSTT();
                dismiss();
                break;

            case R.id.rl_save:
                // A null list means the stored favourites could not be read, so nothing is written
                // and the dialog stays open.
                if (favoritesList == null) {
                    Toast.makeText(getContext(), "Your favourite contacts could not be read", Toast.LENGTH_SHORT).show();
                } else if (getArguments() != null) {
                    // Both fields need at least two characters: "Al" passes while "A" or an empty
                    // field shows the toast. The index comes from the arguments, the same value as
                    // the position field.
                    if (tvFavContactName.getText().length() > 1 && tvPhoneNumber.getText().length() > 1) {
                        updateFavorite(new FavoriteContactModel(tvFavContactName.getText().toString(), currentContact),
                                getArguments().getInt("position"));
                        // Subscribers get the same index, name and contact that were just stored.
                        EventBus.getDefault().post(new UpdateFavoriteCOntactEvent(position, tvFavContactName.getText().toString(), currentContact));
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Input something", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (tvFavContactName.getText().length() > 1 && tvPhoneNumber.getText().length() > 1) {
                        addFavourite(new FavoriteContactModel(tvFavContactName.getText().toString(), currentContact));
                        // The new favourite model is itself posted as the bus event.
                        EventBus.getDefault().post(new FavoriteContactModel(tvFavContactName.getText().toString(), currentContact));
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Input something", Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case R.id.rl_dictate_contact:
                recordContact();

                break;

            case R.id.edt_select_contact:
                selectContact();
                break;

            case R.id.rl_search_contact:
                playSelectContactPrompt();
                selectContact();

                break;
        }
    }

    /**
     * If recognition is awaiting validation, it stops speech recognition and takes the recognized
     * name. Otherwise it starts recognition, through QuanofenFragment when that exists or
     * directly through STTHelper when it does not.
     */
    private void recordContact() {
        if (QuanofenFragment.instance() != null) {
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                STTHelper.getInstance().dismissRunnableOutside();
                STTHelper.getInstance().onFinishSTT();
                tvFavContactName.setText(STTHelper.getInstance().favoriteContactName);
            } else {
                QuanofenFragment.instance().recognizeFavContact();
            }
        } else {
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                STTHelper.getInstance().dismissRunnableOutside();
                STTHelper.getInstance().onFinishSTT();
                tvFavContactName.setText(STTHelper.getInstance().favoriteContactName);
                // Without QuanofenFragment, the contact panel also opens once the name is taken.
                show();
            } else {
                // recordContact and selectContact take the recognized name only while the app's
                // mode reads RECORD_FAV_CONTACT_VALIDATION; here the mode is set to
                // RECORD_FAV_CONTACT and STTHelper is started with the validation mode.
                myApp.setBle_mode(Constants.BLE_MODE.RECORD_FAV_CONTACT);
                STTHelper.getInstance().init(getActivity(), Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION);
            }

        }
    }

    /**
     * Opens the contact panel; when recognition is awaiting validation, it first cancels
     * STTHelper's pending runnable, ends recognition and takes the recognized name. The outcome is
     * the same whether or not QuanofenFragment exists.
     */
    private void selectContact() {
        if (QuanofenFragment.instance() != null) {
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                STTHelper.getInstance().dismissRunnableOutside();
                STTHelper.getInstance().onFinishSTT();
                tvFavContactName.setText(STTHelper.getInstance().favoriteContactName);
                show();
            } else {
                show();
            }
        } else {
            if (myApp.getBle_mode() == Constants.BLE_MODE.RECORD_FAV_CONTACT_VALIDATION) {
                STTHelper.getInstance().dismissRunnableOutside();
                STTHelper.getInstance().onFinishSTT();
                tvFavContactName.setText(STTHelper.getInstance().favoriteContactName);
                show();
            } else {
                show();
            }
        }
    }

    /**
     * Loads one Contact per phone-number row, so a contact with several numbers arrives as several
     * entries sharing an id, which hasDuplicates collapses in place. try-with-resources closes the
     * cursor; a null cursor leaves the list empty. The adapter is kept in the field the search
     * filter uses.
     */
    private void getContactByName() {
        try (Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY}, null, null, null)) {
            if (cursor != null)
                while (cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setId(cursor.getString(0));
                    contact.setPhone(cursor.getString(1));
                    contact.setName(cursor.getString(2));
                    // IS_SUPER_PRIMARY is nonzero for the number marked as the contact's default;
                    // hasDuplicates keys on it.
                    contact.setDefaultNumber(cursor.getInt(3));
                    contactsList.add(contact);
                }

        }

        // The list is changed in place, so the returned reference is not needed.
        hasDuplicates(contactsList);

        ContactsRecyclerAdapter adapter = new ContactsRecyclerAdapter(getActivity(), contactsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvContacts.setAdapter(adapter);
        rvContacts.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_adapter));
        rvContacts.addItemDecoration(dividerItemDecoration);

        this.adapter = adapter;
        mLayoutManager = layoutManager;

        // Tapping a row closes the panel, shows that row's number and makes it the contact a save
        // will store.
        adapter.setOnItemClickListener((view, contact, position) -> {
            hide();
            tvPhoneNumber.setText(contact.getPhone());
            tvPhoneNumber.setVisibility(View.VISIBLE);
            currentContact = contact;
        });

    }

    /**
     * Keeps one entry per contact id in first-seen order. A later row with the same id replaces
     * the kept one when its default flag is nonzero and is dropped otherwise. Example: rows A(0),
     * B(0), A(1) give idCache [A, B]; the third row overwrites index 0, leaving [A(1), B].
     * ArrayList.set is not a structural change, so the iterator keeps working after it.
     */
    public ArrayList<Contact> hasDuplicates(ArrayList<Contact> list) {
        List<String> idCache = new ArrayList<>();
        Iterator<Contact> itr = list.iterator();
        while (itr.hasNext()) {
            Contact contact = itr.next();
            String id = contact.getId();
            if (idCache.contains(id)) {
                if (contact.getDefaultNumber() == 0) {
                    itr.remove();
                } else {
                    // kept entries line up with idCache, so replace the earlier entry of this contact
                    list.set(idCache.indexOf(id), contact);
                    itr.remove();
                }
            } else
                idCache.add(id);
        }
        return list;
    }

    /**
     * The panel is made visible before the fade-in starts, so it is on screen for the whole
     * animation; the listener does nothing.
     */
    public void show() {
        rlSearch.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rlSearch.startAnimation(animation);
    }

    /**
     * The panel stays visible until the fade-out ends; only then is it set to GONE and the
     * listener dropped.
     */
    public void hide() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rlSearch.setVisibility(View.GONE);
                fadeOut.setAnimationListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        rlSearch.startAnimation(fadeOut);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
