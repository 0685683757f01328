package com.draviria.android.whiteandroid.reactactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.BaseActivity;
import com.draviria.android.whiteandroid.reactfragment.ReactFragment;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * The live page on its own screen: one ReactFragment showing the live component, which gets
 * key-up first.
 */
public class LiveActivity extends BaseActivity implements DefaultHardwareBackBtnHandler {

    /**
     * The same component as MainActivity's live page.
     */
    private final static String COMPONENT_NAME = "WhiteEventWarmUp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ReactFragment.Builder(COMPONENT_NAME).build())
                    .commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment instanceof ReactFragment) {
            handled = ((ReactFragment) currentFragment).onKeyUp(keyCode, event);
        }
        return handled || super.onKeyUp(keyCode, event);
    }

    /**
     * React Native calls this when its component leaves a back press to the app: the screen
     * closes as usual.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
