/*
 * Turns JSON from the server into model objects and stores them in the User singleton. initUser
 * fills the whole profile at once, while updateUserSettings, updateUserRadioStation and
 * addRadioStation change one part later. Genres and news categories the user picked arrive as bare
 * ids and are kept as id-only objects. updateGenreList then matches those ids against the full
 * catalog to mark picks and sorts the result by name.
 */
package com.quanofen.Models;

import android.content.Context;
import android.util.Log;

import com.quanofen.Helpers.BMHelper;
import com.quanofen.Helpers.ObjectSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelHelper {
    /**
     * Maps each array element to a Genre with selection cleared; optString yields an empty string
     * for missing keys, and an element that is not an object is logged and skipped while the rest
     * continue.
     */
    public static List<Genre>initGenres(JSONArray jsonArray){
        List<Genre> genreList=new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++){
            try {
                JSONObject genreObject=jsonArray.getJSONObject(i);
                Genre genre=new Genre();
                genre.setId(genreObject.optString("_id"));
                genre.setUrl(genreObject.optString("url"));
                genre.setCode(genreObject.optString("code"));
                genre.setName(genreObject.optString("name"));
                genre.setType(genreObject.optString("type"));
                genre.setImage(genreObject.optString("image"));
                genre.setSelected(false);
                genreList.add(genre);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return genreList;
    }
    /**
     * Each section is optional: isNull is true when a key is missing or JSON null. A present key
     * of the wrong type makes getJSONArray throw, which ends the method at that point. Fields set
     * before then stay set, and the later sections, the log and the BMHelper call are skipped.
     */
    public static void initUser(JSONObject jsonObject,Context context){
        try {

            User.getInstance().setEmail(jsonObject.optString("Email"));
            User.getInstance().setFirstName(jsonObject.optString("FirstName"));
            User.getInstance().setLastName(jsonObject.optString("LastName"));
            User.getInstance().setUserId(jsonObject.optString("id"));
            if(!jsonObject.isNull("settings")) {
                // Missing settings keys fall back to opt defaults: empty strings, false, and 0 for
                // speedLimit.
                User.getInstance().setUserSettings(new UserSettings(jsonObject.optJSONObject("settings").optString("interfaceLang"),
                        jsonObject.optJSONObject("settings").optString("voiceLang"),
                        jsonObject.optJSONObject("settings").optBoolean("blockMessages"),
                        jsonObject.optJSONObject("settings").optBoolean("speedLimitAlert"),
                        jsonObject.optJSONObject("settings").optBoolean("oversteerAlert"),
                        jsonObject.optJSONObject("settings").optBoolean("drowsyDriving"),
                        jsonObject.optJSONObject("settings").optBoolean("severeWeather"),
                        jsonObject.optJSONObject("settings").optInt("speedLimit"),
                        jsonObject.optJSONObject("settings").optString("favoriteNavigation")));
            }

            if(!jsonObject.isNull("NewsChanels")) {
                JSONArray jsonArray = jsonObject.getJSONArray("NewsChanels");
                List<NewsCategory> newsCategoriesList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Only ids are stored; each NewsCategory here carries no name or selection.
                    newsCategoriesList.add(initNewsCategory(jsonArray.getString(i)));
                }
                User.getInstance().setNewsCategories(newsCategoriesList);
            }
            if(!jsonObject.isNull("Genres")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Genres");
                List<Genre> genreList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Calls the String overload, giving an id-only Genre that updateGenreList
                    // later matches against the catalog.
                    genreList.add(initGenres(jsonArray.getString(i)));
                }
                User.getInstance().setGenreList(genreList);
            }
            // Created outside the check so device-saved favourites are still added when the server
            // sends none.
            List<FavoriteModel> favoriteModelList = new ArrayList<>();
            if(!jsonObject.isNull("navigations")) {
                JSONArray jsonArray = jsonObject.getJSONArray("navigations");
                for (int i = 0; i < jsonArray.length(); i++) {
                   JSONObject favoriteObject=jsonArray.getJSONObject(i);
                    favoriteModelList.add(new FavoriteModel(favoriteObject.optString("name"),favoriteObject.optString("address"),favoriteObject.optString("id")));
                }
            }
            // The favourite places saved on this device (FavoritePlacesActivity, sp-key "navigationFavorite")
            // are not on the server: they are added to its list.
            try {
                // If the key is absent the default is a serialized empty list, so deserializing
                // adds nothing. A read failure is logged and the list keeps only the server
                // entries.
                favoriteModelList.addAll((List<FavoriteModel>) ObjectSerializer.deserialize(context.getSharedPreferences("sp-key",
                        Context.MODE_PRIVATE).getString("navigationFavorite", ObjectSerializer.serialize(new ArrayList<FavoriteModel>()))));
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            User.getInstance().setFavoriteModelList(favoriteModelList);
            if(!jsonObject.isNull("radiostations")) {
                JSONArray jsonArray = jsonObject.getJSONArray("radiostations");
                ArrayList<RadioStation> radioStationList = new ArrayList<>();
                RadioStation radioStationModel;
                JSONObject jsonObj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObj = jsonArray.optJSONObject(i);
                    // Stations from the server start with the boolean argument false.
                    radioStationModel = new RadioStation(jsonObj.optString("Radio_Station"),
                            jsonObj.optString("Country"),
                            jsonObj.optString("stream_url1"),
                            false,jsonObj.optString("id"));
                    radioStationList.add(radioStationModel);
                }
                User.getInstance().setRadioStationList(radioStationList);
            }
            Log.i("initUser", User.getInstance().toString());
            BMHelper.updateMixpanelUser(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the whole settings object, so keys missing from the payload reset:
     * {"speedLimit":90} yields speed limit 90 with empty language strings and every alert false.
     */
    public static void updateUserSettings(JSONObject jsonObject, Context context) {
        User.getInstance().setUserSettings(new UserSettings(jsonObject.optString("interfaceLang"),
         jsonObject.optString("voiceLang"),
         jsonObject.optBoolean("blockMessages"),
         jsonObject.optBoolean("speedLimitAlert"),
         jsonObject.optBoolean("oversteerAlert"),
         jsonObject.optBoolean("drowsyDriving"),
         jsonObject.optBoolean("severeWeather"),
         jsonObject.optInt("speedLimit"),
         jsonObject.optString("favoriteNavigation")));

        Log.i("initUser", User.getInstance().toString());
        BMHelper.updateMixpanelUser(context);

    }

    /**
     * Replaces the station list entirely. If "radiostations" is missing or not an array,
     * getJSONArray throws and the current list is kept.
     */
    public static void updateUserRadioStation(JSONObject jsonObject, Context context) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("radiostations");
            ArrayList<RadioStation> radioStationList = new ArrayList<>();
            RadioStation radioStationModel;
            JSONObject jsonObj;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObj = jsonArray.optJSONObject(i);
                radioStationModel = new RadioStation(jsonObj.optString("Radio_Station"),
                        jsonObj.optString("Country"),
                        jsonObj.optString("stream_url1"),
                        false,
                        jsonObj.optString("id")
                        );
                radioStationList.add(radioStationModel);
            }
            User.getInstance().setRadioStationList(radioStationList);

        } catch (JSONException e) {
            e.printStackTrace();
            BMHelper.updateMixpanelUser(context);
        }
    }
    /**
     * Builds one station from the same keys as the list parsers and appends it through User.
     */
    public static void addRadioStation(JSONObject jsonObject, Context context) {
        RadioStation radioStationModel;
        radioStationModel = new RadioStation(jsonObject.optString("Radio_Station"),
                jsonObject.optString("Country"),
                jsonObject.optString("stream_url1"),
                false,jsonObject.optString("id"));

       User.getInstance().addRadioStation(radioStationModel);
    }
    /**
     * An id-only placeholder; name and the other fields stay null.
     */
    public static Genre initGenres(String id){
        Genre genre=new Genre();
        genre.setId(id);
        return genre;
    }

    public static NewsCategory initNewsCategory(String id){
        NewsCategory newsCategory =new NewsCategory();
        newsCategory.setId(id);
        return newsCategory;
    }
    /**
     * Marks each catalog genre and sub-genre selected when its id equals any id in the user's
     * list, then returns a new list sorted by name ignoring case. It only sets flags to true,
     * never clears them, and it changes the passed Genre objects themselves. With no user list the
     * genres are only sorted. Example: names "rock", "Jazz", "blues" come back as blues, Jazz,
     * rock.
     */
    public static List<Genre> updateGenreList(List<Genre> fullGenreList){
        List<Genre> tempGenreList=new ArrayList<>();

        for (int i=0;i<fullGenreList.size();i++){
            Genre genre=fullGenreList.get(i);
            if(User.getInstance().getGenreList()!=null) {
                for (int k = 0; k < User.getInstance().getGenreList().size(); k++) {
                    if (User.getInstance().getGenreList().get(k).getId().equals(genre.getId())) {
                        genre.setSelected(true);
                    }
                }
                if (genre.getSubGenresList() != null) {
                    for (int j = 0; j < genre.getSubGenresList().size(); j++) {
                        Genre cgenre = genre.getSubGenresList().get(j);
                        for (int k = 0; k < User.getInstance().getGenreList().size(); k++) {
                            if (User.getInstance().getGenreList().get(k).getId().equals(cgenre.getId())) {
                                cgenre.setSelected(true);
                            }
                        }
                    }
                }
            }
            tempGenreList.add(genre);
        }
        Collections.sort(tempGenreList, new Comparator<Genre>() {
            @Override
            public int compare(Genre o1, Genre o2) {
                // Every genre needs a non-null name, since compareToIgnoreCase is called on it.
                return (o1.getName().compareToIgnoreCase(o2.getName()));
            }
        });
        return tempGenreList;
    }
}
