/*
 * Looks up the app's own layout and view ids by resource name at runtime; getIdentifier returns 0
 * when no resource has that name.
 */
package com.oblalio.core.res;

import android.content.Context;

public class UIManager {

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getID(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
