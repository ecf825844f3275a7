package com.velraria;

import android.content.Context;

/**
 * The application's context, set by the launcher before the settings open.
 */
public class ApplicationLoader {
    public static volatile Context applicationContext;
}
