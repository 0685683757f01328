/*
 * Stand-in for the LeanCloud SDK's FindCallback: receives the objects a query found, on the
 * main thread.
 */
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {

    /** list is null when e is set, and may be empty otherwise. */
    public abstract void done(List<T> list, AVException e);
}
