// Stand-in for LitePal's entry point (LitePal is not served here): a small working replacement
// over android.database.sqlite, configured by assets/litepal.xml. See LitePalDatabase.
package org.litepal;

import android.content.Context;

public final class LitePal {

    private LitePal() {
    }

    /** Remembers the application context; the database opens on first use. */
    public static void initialize(Context context) {
        LitePalDatabase.init(context);
    }
}
