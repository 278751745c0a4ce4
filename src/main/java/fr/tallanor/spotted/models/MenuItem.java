/*
 * Builds a menu entry from a map of loosely typed values keyed by name, then exposes them through
 * getters; only the page can be replaced afterwards. Each value is cast to its expected type, so a
 * wrong type throws ClassCastException.
 */
package fr.tallanor.spotted.models;

import android.graphics.drawable.Drawable;
import android.util.Log;

import fr.tallanor.framework.facebook.models.Page;

import java.util.HashMap;

public class MenuItem {
    public enum MenuType {TYPE_NORMAL, TYPE_SEARCH};
    public enum MenuItemAction {ACTION_OPEN_PAGE, ACTION_OPEN_NOTIFICATIONS_SETTINGS, ACTION_OPEN_ABOUT};
    // Variables
    boolean hasHeaderSection;
    String sectionName;
    String title;
    String imgUrl;
    Drawable imageDrawable;
    MenuItemAction action;
    String pageId;
    Page page;

    /**
     * Absent optional keys leave fields null or false; "title" and "action" are read unchecked, so
     * if missing they become null.
     */
    public MenuItem(HashMap<String, Object> menuHash) {
        Log.d("MenuItem", menuHash.toString());
        if(menuHash.containsKey("hasHeaderSection")) {
            // A present but null value here throws NullPointerException on unboxing; the section
            // name is read only when this is true.
            hasHeaderSection = (Boolean) menuHash.get("hasHeaderSection");
            if(hasHeaderSection)
                sectionName = (String) menuHash.get("sectionName");
        }
        title = (String) menuHash.get("title");
        if(menuHash.containsKey("imageUrl"))
            imgUrl = (String) menuHash.get("imageUrl");
        if(menuHash.containsKey("imageDrawable"))
            imageDrawable = (Drawable) menuHash.get("imageDrawable");
        action = (MenuItemAction) menuHash.get("action");
        if(menuHash.containsKey("pageId"))
            pageId = (String) menuHash.get("pageId");
        if(menuHash.containsKey("page"))
            page = (Page) menuHash.get("page");
    }

    public boolean hasHeaderSection() {
        return hasHeaderSection;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public MenuItemAction getAction() {
        return action;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Helpers
     */
    public void setPage(Page page) {
        // Replaces any page supplied through the constructor's map.
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
