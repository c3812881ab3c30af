/*
 * Holds an Activity for subclasses through protected fields and constructor, and offers a static
 * factory that builds a plain instance.
 */
package me.welretor.ui.util;

import android.app.Activity;

import me.welretor.model.Admin;

public class FragmentActivityHelper {

    protected Activity mActivity;
    protected Admin admin;

    protected FragmentActivityHelper(Activity activity) {
        this.mActivity = activity;
    }

    public static FragmentActivityHelper createInstance(Activity activity) {

        return new FragmentActivityHelper(activity);
    }
}
