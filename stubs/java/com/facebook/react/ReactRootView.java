/*
 * Stand-in for React Native's ReactRootView: the view a React component is shown in. A plain
 * stand-in: the React Native JS engine cannot load on this JVM host, so the view shows the name
 * of the component it was asked to run.
 */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {

    private String moduleName;
    private Bundle appProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    /** Shows the named component of the manager's bundle (its name, in this stand-in). */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
                                      Bundle initialProperties) {
        this.moduleName = moduleName;
        this.appProperties = initialProperties;
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(moduleName);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the component off the view. */
    public void unmountReactApplication() {
        removeAllViews();
        moduleName = null;
        appProperties = null;
    }

    public String getJSModuleName() {
        return moduleName;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }
}
