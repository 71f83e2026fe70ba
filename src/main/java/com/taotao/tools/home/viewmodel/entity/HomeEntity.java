/*
 * Holds a single public, mutable name string with no behavior.
 */
package com.taotao.tools.home.viewmodel.entity;

public class HomeEntity {
    public String name;
}
