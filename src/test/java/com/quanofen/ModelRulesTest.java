/*
 * Robolectric tests of model rules: lists survive the ObjectSerializer string round trip, genre
 * selection, value equality of stations and contacts, and how LocaleHelper turns language codes
 * into the interface locale. Each test builds its own objects; the genre test puts the shared
 * genre list back to null before it asserts. The locale tests share the application context and
 * its preferences, so later calls see earlier settings.
 */
package com.quanofen;

import android.content.Context;

import com.quanofen.Helpers.LocaleHelper;
import com.quanofen.Helpers.ObjectSerializer;
import com.quanofen.Helpers.SharedPreferencesHelper;
import com.quanofen.Models.Contact;
import com.quanofen.Models.FavoriteContactModel;
import com.quanofen.Models.Genre;
import com.quanofen.Models.ModelHelper;
import com.quanofen.Models.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Builds a contact with the fields that equality is tested on.
     */
    private static Contact contact(String id, String phone, String name, int rate) {
        Contact contact = new Contact();
        contact.setId(id);
        contact.setPhone(phone);
        contact.setName(name);
        contact.setRate(rate);
        return contact;
    }

    /**
     * The first locale of the resources' configuration, as a two-letter language code.
     */
    private static String language(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void storedListsSurviveTheRoundTrip() throws Exception {
        ArrayList<RadioStation> stations = new ArrayList<>();
        stations.add(new RadioStation("Galgalatz", "Israel", "http://stream/glz", false, "42"));
        ArrayList<FavoriteContactModel> favorites = new ArrayList<>();
        favorites.add(new FavoriteContactModel("mom", contact("7", "+972500000000", "Dana Levi", 3)));

        ArrayList<?> stationsBack = (ArrayList<?>) ObjectSerializer.deserialize(ObjectSerializer.serialize(stations));
        ArrayList<?> favoritesBack = (ArrayList<?>) ObjectSerializer.deserialize(ObjectSerializer.serialize(favorites));
        // An empty list must also come back as a list, not as null.
        ArrayList<?> emptyBack = (ArrayList<?>) ObjectSerializer.deserialize(ObjectSerializer.serialize(new ArrayList<Contact>()));

        assertEquals(stations, stationsBack);
        assertEquals("42", ((RadioStation) stationsBack.get(0)).getId());
        assertEquals(favorites, favoritesBack);
        assertEquals(3, ((FavoriteContactModel) favoritesBack.get(0)).getContact().getRate());
        assertEquals(0, emptyBack.size());
    }

    // One selected genre, whose sub-genres are not selected, is the last one selected.
    @Test
    public void oneSelectedGenreIsTheLastSelected() {
        Genre pop = ModelHelper.initGenres("g1");
        pop.setSelected(true);
        pop.setSubGenresList(new ArrayList<>(Arrays.asList(ModelHelper.initGenres("g11"), ModelHelper.initGenres("g12"))));
        Genre.getInstance().setGenreList(new ArrayList<>(Arrays.asList(pop, ModelHelper.initGenres("g2"))));
        boolean last = Genre.getInstance().isLastSelected();
        Genre.getInstance().setGenreList(null); // the app's list, as the other tests find it
        assertTrue(last);
    }

    @Test(expected = IOException.class)
    public void aCorruptStoredStringIsAnIOException() throws Exception {
        // Any string that is not a serialized object ends in IOException.
        ObjectSerializer.deserialize("AAAA");
    }

    @Test
    public void copiesFromOtherSourcesAreEqualByValue() {
        // Built without an id, as from assets. Equality and hash ignore the id but not the stream
        // URL.
        RadioStation fromAssets = new RadioStation("Galgalatz", "Israel", "http://stream/glz", false);
        RadioStation fromServer = new RadioStation("Galgalatz", "Israel", "http://stream/glz", false, "42");
        assertEquals(fromAssets, fromServer);
        assertEquals(fromAssets.hashCode(), fromServer.hashCode());
        assertTrue(new ArrayList<>(Arrays.asList(fromServer)).contains(fromAssets));
        assertNotEquals(fromAssets, new RadioStation("Galgalatz", "Israel", "http://stream/other", false));

        Contact saved = contact("7", "+972500000000", "Dana Levi", 5);
        Contact fresh = contact("7", "+972500000000", "Dana Levi", 1);
        // Rate and order differ between saved and fresh copies; only the phone changes equality.
        fresh.setOrder(2.5);
        assertEquals(saved, fresh);
        assertEquals(saved.hashCode(), fresh.hashCode());
        assertNotEquals(saved, contact("7", "+972511111111", "Dana Levi", 5));
    }

    @Test
    public void speechTagsAndTwoLetterCodesBothSetTheInterfaceLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // Three-letter speech tags map to interface languages. Hebrew may report "iw" or "he"
        // depending on Java's locale naming.
        LocaleHelper.setLocale(context, "heb-ISR");
        assertTrue(Arrays.asList("iw", "he").contains(language(context)));
        LocaleHelper.setLocale(context, "jan-JPN");
        assertEquals("ja", language(context));
        LocaleHelper.setLocale(context, "eng-GBR");
        assertEquals("en", language(context));
        // A tag with no mapping falls back to English.
        LocaleHelper.setLocale(context, "spa-ESP");
        assertEquals("en", language(context));
        LocaleHelper.setLocale(context, "fr");
        assertEquals("fr", language(context));
    }

    @Test
    public void theKeptLanguageWinsOverTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing kept in preferences, onAttach uses its default.
        LocaleHelper.onAttach(context, "eng-GBR");
        assertEquals("en", language(context));
        // setLocale keeps the tag under "InterfaceLang", and onAttach then prefers that kept tag
        // over its "en" default.
        LocaleHelper.setLocale(context, "rus-RUS");
        LocaleHelper.onAttach(context, "en");
        assertEquals("ru", language(context));
        assertEquals("rus-RUS", new SharedPreferencesHelper(context).getString("InterfaceLang", ""));
    }
}
