package com.quanofen.Helpers.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.quanofen.Models.PlaceModel;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit access to places autocomplete. The system property quanofen.places.url points it at
 * another server (a local stand-in in runs and tests); BASE_URL is the default.
 */
public class PlaceAutocompleteAPI {
    /**
     * Retrofit requires a base URL ending in "/"; relative paths such as "autocomplete/json"
     * resolve under it.
     */
    public static String BASE_URL = "https://maps.googleapis.com/maps/api/place/";
    public static String KEY = "YOUR_GOOGLE_PLACES_API_KEY";

    public static Retrofit getClient() {
        // Builds a new client on every call and reads the property each time, so a later change to
        // the property takes effect.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("quanofen.places.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Replies on the main thread, as on Android, wherever the app runs.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public interface ApiInterface {
        /**
         * components restricts the country, e.g. "country:il".
         */
        @GET("autocomplete/json")
        Call<PlaceModel> getPredictions(@Query("key") String key, @Query("input") String input,
                                        @Query("components") String components);
    }
}
