/*
 * Represents a news category. Through one lazily created shared instance, it also holds the full
 * category catalog, with the user's picks marked by isSelected. The shared instance's
 * newsCategoryList holds the catalog; the static helpers and isLastSelected read it to list, test
 * or count selected entries, so it must be set on getInstance() first. Unlike Genre there is one
 * level only, with no children.
 */
package com.quanofen.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewsCategory {
    private static NewsCategory instance;

    String name, id, description, color;
    int order;
    int colorRandom;
    /**
     * Kept as the raw JSON array, not converted to Java types.
     */
    JSONArray langs;
    List<NewsCategory> newsCategoryList;
    boolean isSelected;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static NewsCategory getInstance() {
        if (instance == null) {
            instance = new NewsCategory();
        }
        return instance;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<NewsCategory> getNewsCategoryList() {
        return newsCategoryList;
    }

    public void setNewsCategoryList(List<NewsCategory> newsCategoryList) {
        this.newsCategoryList = newsCategoryList;
    }

    public JSONArray getLangs() {
        return langs;
    }

    public void setLangs(JSONArray langs) {
        this.langs = langs;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getColorRandom() {
        return colorRandom;
    }

    public void setColorRandom(int colorRandom) {
        this.colorRandom = colorRandom;
    }

    /**
     * Returns an empty list when the catalog is unset; otherwise it returns the selected entries
     * in catalog order.
     */
    public static List<NewsCategory> getUserNewsCategories() {
        List<NewsCategory> userNewsCategoryList = new ArrayList<>();
        if (getInstance().getNewsCategoryList() == null) {
            return userNewsCategoryList;
        }
        for (int i = 0; i < getInstance().getNewsCategoryList().size(); i++) {
            NewsCategory newsCategory = getInstance().getNewsCategoryList().get(i);
            if (newsCategory.isSelected()) {
                userNewsCategoryList.add(newsCategory);
            }
        }
        return userNewsCategoryList;
    }

    /**
     * Reads the shared catalog, not this object's list, and answers true when zero or one entry is
     * selected: with two selected the list holds 2 and the result is false. Needs the catalog set.
     */
    public Boolean isLastSelected() {
        List<NewsCategory> userNewsCategoryList = new ArrayList<>();
        for (int i = 0; i < getInstance().getNewsCategoryList().size(); i++) {
            NewsCategory newsCategory = getInstance().getNewsCategoryList().get(i);
            if (newsCategory.isSelected()) {
                userNewsCategoryList.add(newsCategory);
            }
        }
        if (userNewsCategoryList.size() > 1) {
            return false;
        }
        return true;
    }
    /**
     * Gives the same count that isLastSelected builds a list for; also needs the catalog set, as
     * there is no null check.
     */
    public static int getSelectedCount() {
        List<NewsCategory> userNewsCategoryList = getInstance().getNewsCategoryList();
        int selectCount = 0;
        for (int i = 0; i < userNewsCategoryList.size(); i++) {
            NewsCategory newsCategory = userNewsCategoryList.get(i);
            if (newsCategory.isSelected()) {
                selectCount++;
            }
        }
        return selectCount;
    }
}
