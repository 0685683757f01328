/*
 * Reports whether a template name starts with entry 1, 4 or 8 of Constants.TEMPLATES; a null name
 * throws.
 */
package com.draviria.android.whiteandroid.utils;

import com.draviria.android.whiteandroid.config.Constants;

public class TemplateUtil {

    public static boolean isVirticalText(String templateName){
        return templateName.startsWith(Constants.TEMPLATES[1])
                || templateName.startsWith(Constants.TEMPLATES[4])
                || templateName.startsWith(Constants.TEMPLATES[8]);
    }
}
