package com.taotao.tools.home.viewmodel.entity;

/** A grid entry: an icon resource (-1 for none) and its title. */
public class Icon {

    private final int icon;
    private final String title;

    public Icon(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
