/*
 * Loads a text file from the app's assets into one string, joining its lines with no separators;
 * if opening or reading throws, the stack trace is printed and whatever was read so far is
 * returned.
 */
package com.taotao.tools.relationship.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Utils {
    public static String getFromAssets(Context context,String path) {
        String ret="";
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(path));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line;
            while((line = bufReader.readLine()) != null)
                ret += line;
        } catch(Exception e){ e.printStackTrace(); }
        return ret;
    }
}
