/*
 * Caches typefaces loaded from the app's fonts asset folder, so each file is read on first use and
 * the same object is handed to every view afterwards. Each getter checks its static field, calls
 * Typeface.createFromAsset only while the field is null, and then returns the stored object. The
 * Context only supplies the AssetManager, so any context works. getInstance builds an object with
 * double-checked locking, but all caching lives in static fields reached through the class.
 */
package com.renlaria.android.ui;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {

    private static volatile Fonts instance = null;

    /**
     * Each field stays null until its getter first runs, and from then on it keeps that typeface
     * for the life of the process.
     */
    private static Typeface fontOswaldDemiBold;
    private static Typeface fontOswaldBold;
    private static Typeface fontRobotoCondensedBold;
    private static Typeface fontRobotoCondensed;
    private static Typeface fontRobotoRegular;
    private static Typeface fontRobotoMedium;
    private static Typeface fontRobotoBold;

    public static Fonts getInstance() {
        if (instance == null) {
            synchronized (Fonts.class) {
                if (instance == null) {
                    instance = new Fonts();
                }
            }
        }
        return instance;
    }

    public static Typeface getOswaldDemiBold (Context context) {
        if (fontOswaldDemiBold==null) {
            // createFromAsset throws a RuntimeException when the asset cannot be found. The field
            // then stays null, so the next call tries again.
            fontOswaldDemiBold =Typeface.createFromAsset(context.getAssets(), "fonts/OSWALDDEMIBOLD.TTF");
        }
        return fontOswaldDemiBold;
    }

    public static Typeface getOswaldBold (Context context) {
        if (fontOswaldBold ==null) {
            fontOswaldBold =Typeface.createFromAsset(context.getAssets(), "fonts/OSWALDBOLD.TTF");
        }
        return fontOswaldBold;
    }

    public static Typeface getRobotoCondensed (Context context) {
        if (fontRobotoCondensed ==null) {
            fontRobotoCondensed =Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        }
        return fontRobotoCondensed;
    }

    public static Typeface getRobotoCondensedBold (Context context) {
        if (fontRobotoCondensedBold ==null) {
            fontRobotoCondensedBold =Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        }
        return fontRobotoCondensedBold;
    }

    public static Typeface getRobotoRegular (Context context) {
        if (fontRobotoRegular ==null) {
            fontRobotoRegular =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return fontRobotoRegular;
    }

    public static Typeface getRobotoMedium (Context context) {
        if (fontRobotoMedium ==null) {
            fontRobotoMedium =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
        return fontRobotoMedium;
    }

    public static Typeface getRobotoBold (Context context) {
        if (fontRobotoBold ==null) {
            fontRobotoBold =Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        }
        return fontRobotoBold;
    }

}
