/*
 * Holds one menu entry's title and icon resource id, starting as an empty title and icon -1.
 */
package com.menu;

public class DrawerMenuItem {
    private String title = "";
    private int iconRes = -1;

    public String getTitle () {
        return title;
    }

    public void setTitle (String title) {
        this. title = title;
    }

    public int getIcon () {
        return iconRes;
    }

    public void setIcon (int iconRes) {
        this. iconRes = iconRes;
    }
}
