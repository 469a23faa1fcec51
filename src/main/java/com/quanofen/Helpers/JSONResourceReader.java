/*
 * Reads raw resources as text and turns the flags resource, a JSON array of objects, into a map
 * from each "Country" value to its "URL_png250px" value.
 */
package com.quanofen.Helpers;

import android.content.res.Resources;
import android.util.Log;

import com.quanofen.Models.RadioStation;
import com.quanofen.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResourceReader {

    private static final String LOGTAG = JSONResourceReader.class.getSimpleName();

    /**
     * Joins the resource's lines with no separators, since readLine drops line breaks. On a read
     * error it logs and returns whatever was read so far, and the stream is closed in every case.
     */
    public static String readJSONFromRes(Resources res, int id)
    {
        // Open source file and prepare some variables.
        InputStream rawStream = res.openRawResource(id);
        Writer writer = new StringWriter();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(rawStream, "UTF-8"));
            String currentLine = reader.readLine();

            while (currentLine != null)
            {
                writer.write(currentLine);
                currentLine = reader.readLine();
            }
        }
        catch(Exception e)
        {
            Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
        }
        finally
        {
            try
            {
                rawStream.close();
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, "Unhandled exception while using JSONResourceReader", e);
            }
        }
        return writer.toString();
    }

    public static ArrayList<RadioStation> getRadioStationsByCountry(Resources res, String countryName){
        return new ArrayList<>();
    }

    public static HashMap<String, String> getCountryFlagMap(Resources res){
        JSONArray array;

        try{
            // If the whole text does not parse as an array, an empty map is returned.
            array = new JSONArray(readJSONFromRes(res, R.raw.flags));
        }catch(JSONException e){
            return new HashMap<>();
        }

        HashMap<String, String> flags = new HashMap<>();
        for(int i = 0; i < array.length(); i++){
            // An entry lacking either key is logged and skipped; a repeated country name keeps the
            // last URL.
            try{
                JSONObject country = array.getJSONObject(i);
                flags.put(country.getString("Country"), country.getString("URL_png250px"));
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        return flags;
    }
}
