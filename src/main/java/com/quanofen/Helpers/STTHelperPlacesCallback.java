/*
 * Retrofit callback for a places lookup that decides how the voice flow goes on: a missing body
 * does nothing, no places asks the user to try again, one place goes straight to a navigation
 * prompt, and several open a selection dialog whose pick triggers navigation. Failures are only
 * logged.
 */
package com.quanofen.Helpers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.quanofen.Activities.PagerActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class STTHelperPlacesCallback implements Callback<PlaceSerializer> {

    final STTHelper sttHelper;

    STTHelperPlacesCallback(STTHelper helper) {
        sttHelper = helper;
    }

    @Override
    public void onResponse(@NonNull Call<PlaceSerializer> call, @NonNull Response<PlaceSerializer> response) {
        Log.d("STThelper", "getitems response: " + response.message());
        PlaceSerializer placeSerializer = response.body();
        if (placeSerializer != null) {

            if (placeSerializer.getPlaces().size() > 0) {
                if (placeSerializer.getPlaces().size() == 1) {
                    sttHelper.askForNavigate(placeSerializer.getPlaces().get(0).getDescription());
                } else {
                    // Several results are appended to the helper's shared places list, the same
                    // list handed to the dialog below, and the multiple flag is set.
                    sttHelper.places.addAll(placeSerializer.getPlaces());
                    sttHelper.multiple = true;
                    sttHelper.askForNavigateMultiple(placeSerializer.getPlaces().get(0).getDescription());
                    // The dialog shows itself in its constructor, so it is built on the UI thread;
                    // list type 2 selects places, and the chosen row index is stored in the helper
                    // before acceptNavigate runs.
                    PagerActivity.instance().runOnUiThread(() -> sttHelper.voiceResultHelper = new VoiceResultHelper(PagerActivity.instance(), sttHelper.contacts, sttHelper.addresses, sttHelper.places, 2, seletedIndex -> {
                        sttHelper.seletedIndex = seletedIndex;
                        sttHelper.acceptNavigate();
                    }));
                }
            } else {
                sttHelper.sayTryAgainNavigation();
            }
        }
    }

    @Override
    public void onFailure(@NonNull Call<PlaceSerializer> call, @NonNull Throwable t) {
        Log.d("STThelper", "getitems response: fil");
    }
}
