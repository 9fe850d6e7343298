// Stand-in for the QR code scanner screen (com.zxing.codescan), which needs a camera: it scans
// nothing and finishes at once with RESULT_CANCELED. A real scan answers RESULT_OK with extra "result".
package com.zxing.codescan.activity;

import android.app.Activity;
import android.os.Bundle;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
