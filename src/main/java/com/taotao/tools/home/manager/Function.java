package com.taotao.tools.home.manager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One tool tile: its name, the screen it opens, its icon, its place in the list and its group.
 * Functions sort by order, ascending.
 */
public class Function implements Comparable<Function> {

    private final String name;
    private final Class<? extends AppCompatActivity> targetClass;
    private final int icon;
    private final int order;
    private final String category;
    private boolean hide;

    public Function(String name, Class<? extends AppCompatActivity> targetClass, int icon, int order, String category) {
        this.name = name;
        this.targetClass = targetClass;
        this.icon = icon;
        this.order = order;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public Class<? extends AppCompatActivity> getTargetClass() {
        return targetClass;
    }

    public int getIcon() {
        return icon;
    }

    public String getCategory() {
        return category;
    }

    public boolean isHide() {
        return hide;
    }

    @Override
    public int compareTo(Function other) {
        return Integer.compare(order, other.order);
    }
}
