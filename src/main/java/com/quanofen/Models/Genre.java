/*
 * Represents a music genre or mood entry. Through one lazily created shared instance, it also
 * holds the whole catalog and the user's picks. The catalog lives in the shared instance's
 * genreList, each entry may hold children in subGenresList, and the isSelected flag on entries at
 * either level records a pick. Static helpers read that shared list to filter selected or parent
 * entries and to count picks, so the catalog must be stored with setGenreList on getInstance()
 * before they are called.
 */
package com.quanofen.Models;

import java.util.ArrayList;
import java.util.List;

public class Genre {
    public static final int MODE_GENRE = 0;
    public static final int MODE_MOOD = 1;
    /**
     * Static and shared by every caller; holds MODE_GENRE or MODE_MOOD, starting at MODE_GENRE.
     */
    public static int currantMode = MODE_GENRE;

    /**
     * Created on the first getInstance call and then reused; ordinary instances made with new are
     * separate from it.
     */
    private static Genre instance;
    String name, id, Code, Type, Url, image;
    int order;
    int colorRandom;
    /**
     * subGenresList holds an entry's children; genreList holds the catalog, read through the
     * shared instance.
     */
    List<Genre> subGenresList,genreList;
    boolean isSelected;

    public static Genre getInstance() {
        if (instance == null) {
            instance = new Genre();
        }
        return instance;
    }




    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Creates the list when none is set, so getAllGenreList afterwards returns an empty list
     * rather than null. It then returns a new list with the same Genre objects: adding or removing
     * entries in the result leaves genreList unchanged, but changing an entry changes the catalog.
     */
    public List<Genre> getGenreList() {
        if(genreList==null){
           genreList=new ArrayList<>();
        }
        List<Genre> gList=new ArrayList<>();
        for (Genre genre:genreList
                ) {
            gList.add(genre);
        }
        return gList;
    }
    /**
     * Returns the stored list itself, or null if it was never set and no filtering getter has run
     * yet.
     */
    public List<Genre> getAllGenreList() {
        return genreList;
    }
    /**
     * Keeps entries whose name contains "Mood" anywhere, case-sensitive: "Happy Mood" matches,
     * "happy mood" does not. Each entry needs a non-null name, since getName().indexOf is called
     * on it.
     */
    public List<Genre> getMoodList() {
        if(genreList==null){
            genreList=new ArrayList<>();
        }
        List<Genre> gList=new ArrayList<>();
        for (Genre genre:genreList
                ) {
            if(genre.getName().indexOf("Mood")!=-1){
                gList.add(genre);
            }

        }
        return gList;
    }
    /**
     * Keeps entries whose name starts with "Trending": indexOf returns 0 only at the start, so
     * "Trending Now" matches and "Now Trending" does not.
     */
    public List<Genre> getCountriesList() {
        if(genreList==null){
            genreList=new ArrayList<>();
        }
        List<Genre> gList=new ArrayList<>();
        for (Genre genre:genreList
                ) {
            if(genre.getName().indexOf("Trending")==0){
                gList.add(genre);
            }

        }
        return gList;
    }

    public void setGenreList(List<Genre> genreList) {
        this.genreList = genreList;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public List<Genre> getSubGenresList() {
        return subGenresList;
    }

    public void setSubGenresList(List<Genre> subGenresList) {
        this.subGenresList = subGenresList;
    }

    /**
     * Checks only top-level entries of the shared catalog, not sub-genres, and returns an empty
     * list when no catalog is set.
     */
    public static List<Genre> getUserGenres() {
        List<Genre> userGenreList = new ArrayList<>();
        if (getInstance().getAllGenreList() == null) {
            return userGenreList;
        }
        for (int i = 0; i < getInstance().getAllGenreList().size(); i++) {
            Genre genre = getInstance().getAllGenreList().get(i);
            if (genre.isSelected()) {
                userGenreList.add(genre);
            }
        }
        return userGenreList;
    }

    /**
     * Collects entries that have a children list, even an empty one. Unlike getUserGenres it does
     * not check for a missing catalog, so the shared list must be set first.
     */
    public static List<Genre> getParentsGenres() {
        List<Genre> parentsGenresList = new ArrayList<>();
        for (int i = 0; i < getInstance().getAllGenreList().size(); i++) {
            Genre genre = getInstance().getAllGenreList().get(i);
            if (genre.getSubGenresList() != null) {
                parentsGenresList.add(genre);
            }
        }
        return parentsGenresList;
    }

    /**
     * True when at most one genre is selected, counting selected top-level genres and selected
     * sub-genres. It reads the singleton rather than this instance.
     */
    public Boolean isLastSelected() {
        List<Genre> userGenreList = new ArrayList<>();
        for (int i = 0; i < getInstance().getAllGenreList().size(); i++) {
            Genre genre = getInstance().getAllGenreList().get(i);
            if (genre.isSelected()) {
                userGenreList.add(genre);
            }
            if (genre.getSubGenresList() != null) {
                for (int k = 0; k < genre.getSubGenresList().size(); k++) {
                    if (genre.getSubGenresList().get(k).isSelected()) {
                        userGenreList.add(genre.getSubGenresList().get(k));
                    }
                }

            }
        }
        if (userGenreList.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * Counts the selected entries at both levels, as isLastSelected does. For example, one
     * selected parent with one of two children selected gives 2.
     */
    public static int getSelectedCount() {
        List<Genre> userGenreList = getInstance().getAllGenreList();
        int selectCount = 0;
        for (int i = 0; i < userGenreList.size(); i++) {
            Genre genre = userGenreList.get(i);
            if (genre.isSelected()) {
                selectCount++;
            }
            if (genre.getSubGenresList() != null) {
                for (int k = 0; k < genre.getSubGenresList().size(); k++) {
                    if (genre.getSubGenresList().get(k).isSelected()) {
                        selectCount++;
                    }
                }

            }
        }
        return selectCount;
    }

    /**
     * Compares every field, including the selection flag and both lists; the lists compare element
     * by element through this same method, so children are compared in depth.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Genre genre = (Genre) o;

        if (order != genre.order) return false;
        if (colorRandom != genre.colorRandom) return false;
        if (isSelected != genre.isSelected) return false;
        if (name != null ? !name.equals(genre.name) : genre.name != null) return false;
        if (id != null ? !id.equals(genre.id) : genre.id != null) return false;
        if (Code != null ? !Code.equals(genre.Code) : genre.Code != null) return false;
        if (Type != null ? !Type.equals(genre.Type) : genre.Type != null) return false;
        if (Url != null ? !Url.equals(genre.Url) : genre.Url != null) return false;
        if (image != null ? !image.equals(genre.image) : genre.image != null) return false;
        if (subGenresList != null ? !subGenresList.equals(genre.subGenresList) : genre.subGenresList != null)
            return false;
        return genreList != null ? genreList.equals(genre.genreList) : genre.genreList == null;

    }

    /**
     * Folds the same fields as equals with the multiplier 31, so equal genres give equal hashes;
     * since isSelected is included, toggling selection changes the hash.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (Code != null ? Code.hashCode() : 0);
        result = 31 * result + (Type != null ? Type.hashCode() : 0);
        result = 31 * result + (Url != null ? Url.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + order;
        result = 31 * result + colorRandom;
        result = 31 * result + (subGenresList != null ? subGenresList.hashCode() : 0);
        result = 31 * result + (genreList != null ? genreList.hashCode() : 0);
        result = 31 * result + (isSelected ? 1 : 0);
        return result;
    }


    public int getColorRandom() {
        return colorRandom;
    }

    public void setColorRandom(int colorRandom) {
        this.colorRandom = colorRandom;
    }
}
