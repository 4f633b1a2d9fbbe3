// Stand-in for Chaquopy's AndroidPlatform: Python.start takes it; the python3 process needs no context.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
