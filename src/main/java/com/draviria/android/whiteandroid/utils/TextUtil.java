package com.draviria.android.whiteandroid.utils;

import java.util.regex.Pattern;

public class TextUtil {
    private static final Pattern ENGLISH = Pattern.compile("[A-Za-z]");

    /**
     * True when the text holds at least one Latin letter.
     */
    public static boolean hasEnglish(String text) {
        return ENGLISH.matcher(text).find();
    }
}
