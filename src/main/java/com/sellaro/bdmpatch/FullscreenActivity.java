package com.sellaro.bdmpatch;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: it opens the floating patch panel.
 */
public class FullscreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new PatchOverlayView(this);
	}
}
