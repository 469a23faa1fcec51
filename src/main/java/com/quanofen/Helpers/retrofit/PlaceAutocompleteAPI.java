package com.quanofen.Helpers.retrofit;

import com.quanofen.Models.PlaceModel;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit access to places autocomplete. BASE_URL may be pointed at another server (a local
 * stand-in in tests) before getClient is called.
 */
public class PlaceAutocompleteAPI {
    public static String BASE_URL = "https://maps.googleapis.com/maps/api/place/";
    public static String KEY = "YOUR_GOOGLE_PLACES_API_KEY";

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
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
