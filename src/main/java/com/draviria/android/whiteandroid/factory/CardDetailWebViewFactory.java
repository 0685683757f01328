/*
 * Builds a WebView that renders a card's HTML string with DOM storage and database storage on, and
 * resolves relative resource paths against the app's bundled assets folder.
 */
package com.draviria.android.whiteandroid.factory;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CardDetailWebViewFactory
{
    public static WebView produce(Context context, String cardHtmlContent)
    {
        WebView wv = new WebView(context);
        WebSettings webSetting = wv.getSettings();
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        wv.loadDataWithBaseURL("file:///android_asset/", cardHtmlContent, "text/html;charset=UTF-8", null, null);
        return wv;
    }
}
