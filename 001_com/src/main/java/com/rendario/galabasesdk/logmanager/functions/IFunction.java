package com.rendario.galabasesdk.logmanager.functions;

import android.app.Activity;

/**
 * One callable entry: takes its arguments as a single string plus the calling activity.
 */
public interface IFunction {
    Object call(String args, Activity activity);
}
