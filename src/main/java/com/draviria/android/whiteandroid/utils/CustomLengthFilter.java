package com.draviria.android.whiteandroid.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits the input to a length in which an ASCII character counts 1 and any other character
 * (e.g. Chinese) counts 2. Input beyond the limit is cut off.
 */
public class CustomLengthFilter implements InputFilter {
    private final int mMax;

    public CustomLengthFilter(int max) {
        mMax = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left by the text that stays.
        int keep = mMax - (length(dest, 0, dstart) + length(dest, dend, dest.length()));
        if (keep <= 0) {
            return "";
        }
        if (length(source, start, end) <= keep) {
            return null;
        }
        int i = start;
        while (i < end && keep - weight(source.charAt(i)) >= 0) {
            keep -= weight(source.charAt(i));
            i++;
        }
        return source.subSequence(start, i);
    }

    private static int length(CharSequence s, int start, int end) {
        int length = 0;
        for (int i = start; i < end; i++) {
            length += weight(s.charAt(i));
        }
        return length;
    }

    private static int weight(char c) {
        return c < 128 ? 1 : 2;
    }
}
