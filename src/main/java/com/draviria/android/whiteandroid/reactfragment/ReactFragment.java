/*
 * Shows one React Native component in a support Fragment. Each time its view is created, it builds
 * a new ReactInstanceManager that loads the asset bundle, and a ReactRootView that starts the
 * component named in the fragment arguments. Resume, pause and destroy are passed on to the
 * manager, with the host activity as the back-press handler. The arguments must be set by Builder,
 * and the host must implement DefaultHardwareBackBtnHandler, or the cast in onResume fails.
 */
package com.draviria.android.whiteandroid.reactfragment;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draviria.android.whiteandroid.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * A support Fragment that shows one React Native component, named through Builder, from the
 * app's JS bundle. Its host activity must implement DefaultHardwareBackBtnHandler, and hands
 * key-up to onKeyUp first.
 */
public class ReactFragment extends Fragment {

    /**
     * The same key is written by Builder.build and read in onCreateView.
     */
    private static final String ARG_COMPONENT_NAME = "component_name";
    /**
     * Name of the asset the manager loads the JS bundle from.
     */
    private static final String JS_BUNDLE = "index.android.bundle";

    FrameLayout fl_react;

    private ReactRootView mReactRootView;
    private ReactInstanceManager mReactInstanceManager;
    /**
     * React Native's developer support is on in a debuggable build only.
     */
    private boolean mUseDeveloperSupport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_react, container, false);
        fl_react = (FrameLayout) v.findViewById(R.id.fl_react);

        // Tests the FLAG_DEBUGGABLE bit of the app's flags.
        mUseDeveloperSupport = 0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        // A new manager is built for each view creation, starting in the RESUMED lifecycle state.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getActivity().getApplication())
                .setBundleAssetName(JS_BUNDLE)
                .setUseDeveloperSupport(mUseDeveloperSupport)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
        mReactRootView = new ReactRootView(getActivity());
        // getArguments is non-null only when the fragment was made by Builder; no initial props
        // are passed.
        mReactRootView.startReactApplication(mReactInstanceManager,
                getArguments().getString(ARG_COMPONENT_NAME), null);
        fl_react.addView(mReactRootView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity receives back presses that React leaves to the app; a host without the
        // interface throws ClassCastException here.
        mReactInstanceManager.onHostResume(getActivity(), (DefaultHardwareBackBtnHandler) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host pause is sent to the manager after the superclass pause.
        mReactInstanceManager.onHostPause(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks cover a fragment destroyed before onCreateView ran.
        if (mReactRootView != null) {
            // The component is unmounted before the manager is told the host is gone.
            mReactRootView.unmountReactApplication();
        }
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostDestroy(getActivity());
        }
    }

    /**
     * With developer support on, the menu key opens React Native's developer options; true when
     * the key was used.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The null check covers a key event that arrives before the view and manager exist.
        if (mUseDeveloperSupport && KeyEvent.KEYCODE_MENU == keyCode && mReactInstanceManager != null) {
            mReactInstanceManager.showDevOptionsDialog();
            return true;
        }
        return false;
    }

    public static class Builder {
        private final String mComponentName;

        public Builder(String componentName) {
            mComponentName = componentName;
        }

        public ReactFragment build() {
            ReactFragment fragment = new ReactFragment();
            Bundle args = new Bundle();
            args.putString(ARG_COMPONENT_NAME, mComponentName);
            // Fragment arguments are restored when the system re-creates the fragment, so the
            // component name survives recreation.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
