// Stand-in for the GDT ad SDK's ADActivity: a plain Activity, named by the app only as a class.
// No ad is ever served, so nothing starts it.
package com.qq.e.ads;

import android.app.Activity;

public class ADActivity extends Activity {
}
