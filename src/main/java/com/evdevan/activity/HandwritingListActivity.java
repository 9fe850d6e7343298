/*
 * An Activity with no behaviour beyond the platform defaults.
 */
package com.evdevan.activity;

import android.app.Activity;

public class HandwritingListActivity extends Activity {
}
