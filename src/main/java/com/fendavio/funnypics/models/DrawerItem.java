/*
 * Immutable holder for one drawer row: three ints for icon, title and id, each set once in the
 * constructor.
 */
package com.fendavio.funnypics.models;

public class DrawerItem {

    private int icon;
    private int title;
    private int id;

    public DrawerItem(int icon, int title, int id) {
        this.icon = icon;
        this.title = title;
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }
}
