package com.draviria.android.whiteandroid.config;

import com.draviria.android.whiteandroid.R;

import java.util.Locale;

public class Constants {
    /**
     * Theme names of the nine templates, in the order of pic_template1..9. Those at 1, 4 and 8
     * are the vertical-text templates (TemplateUtil.isVirticalText).
     */
    public static final String[] TEMPLATES = new String[]{
            "template1", "template2", "template3", "template4", "template5",
            "template6", "template7", "template8", "template9"};

    /**
     * Tone-curve files of the filters after "none", in FilterFragment.mFilterIds order; bw1 and
     * bw2 are the black-and-white ones.
     */
    public static final int[] FILTER_FILES = new int[]{
            R.raw.k1, R.raw.b1, R.raw.y1, R.raw.p1, R.raw.g1, R.raw.by1, R.raw.bw1, R.raw.bw2};

    /**
     * The device's language code (e.g. "en", "zh"), sent with profile updates.
     */
    public static final String LANGGUAGE = Locale.getDefault().getLanguage();
}
