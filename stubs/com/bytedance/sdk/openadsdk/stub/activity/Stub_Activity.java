// Stand-in for the Pangle ad SDK's Stub_Activity: a plain Activity, named by the app only as a class.
// No ad is ever served, so nothing starts it.
package com.bytedance.sdk.openadsdk.stub.activity;

import android.app.Activity;

public class Stub_Activity extends Activity {
}
