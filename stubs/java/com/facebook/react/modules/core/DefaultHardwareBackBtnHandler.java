/*
 * Stand-in for React Native's DefaultHardwareBackBtnHandler: the host activity's back action,
 * called when the React content does not take a back press itself.
 */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {

    void invokeDefaultOnBackPressed();
}
