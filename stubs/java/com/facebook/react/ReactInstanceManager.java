/*
 * Stand-in for React Native's ReactInstanceManager: the owner of the JS engine that runs the app's
 * bundle. A plain stand-in: the React Native JS engine cannot load on this JVM host, so it only
 * follows the host activity's life and names the bundle it would run.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactInstanceManager {

    private final String bundleAssetName;
    private final boolean useDeveloperSupport;
    private LifecycleState lifecycleState;
    private Activity currentActivity;

    private ReactInstanceManager(Builder builder) {
        bundleAssetName = builder.bundleAssetName;
        useDeveloperSupport = builder.useDeveloperSupport;
        lifecycleState = builder.initialLifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** No JS takes back presses here, so defaultBackButtonImpl is never needed. */
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        currentActivity = activity;
        lifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) currentActivity = null;
        lifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    /**
     * Developer options exist only with developer support on; then a dialog on the resumed host
     * says that no JS engine runs here.
     */
    public void showDevOptionsDialog() {
        if (!useDeveloperSupport || currentActivity == null) return;
        new AlertDialog.Builder(currentActivity)
                .setTitle("React Native")
                .setMessage("No JS engine runs on this host; " + bundleAssetName + " is not loaded.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static class Builder {
        private String bundleAssetName;
        private boolean useDeveloperSupport;
        private LifecycleState initialLifecycleState = LifecycleState.BEFORE_CREATE;

        /** The application the engine would run in; nothing to keep for the stand-in. */
        public Builder setApplication(Application application) {
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            this.bundleAssetName = bundleAssetName;
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            this.useDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            this.initialLifecycleState = initialLifecycleState;
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
