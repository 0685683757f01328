/*
 * Stand-in for the LeanCloud SDK's GetCallback: receives one object, on the main thread.
 */
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {

    /** object is null when e is set. */
    public abstract void done(T object, AVException e);
}
