/*
 * Stand-in for the library com.commit451:modalbottomsheetdialogfragment, which no registry serves:
 * one item of the bottom sheet, with the id and title of the menu item it came from.
 */
package com.commit451.modalbottomsheetdialogfragment;

public class Option {
    private final int id;
    private final CharSequence title;

    public Option(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }
}
