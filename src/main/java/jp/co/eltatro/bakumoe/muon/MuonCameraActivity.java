/*
 * Runs a full-screen, screen-on activity that places a CameraPreview filling the window and a
 * shutter ImageButton on an AbsoluteLayout. Clicks on the button call the preview's takePicture.
 * onResume and onPause are forwarded so the preview reopens and releases the camera with the
 * activity.
 */
package jp.co.eltatro.bakumoe.muon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

public class MuonCameraActivity extends Activity implements View.OnClickListener {

	private static final int WC = LayoutParams.WRAP_CONTENT;
	private static final int FP = LayoutParams.FILL_PARENT;
	
	private CameraPreview mCameraPreview;
	private ImageButton shot_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, which sets the content below;
		// Android throws if this order is reversed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int width  = disp.getWidth();
        int height = disp.getHeight();
        
        AbsoluteLayout layout = new AbsoluteLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);

        mCameraPreview = new CameraPreview(this);
        mCameraPreview.setLayoutParams(new AbsoluteLayout.LayoutParams(FP, FP, 0, 0));
        layout.addView(mCameraPreview);

        shot_button = new ImageButton(this);
        shot_button.setImageResource(R.drawable.button_shot);
        shot_button.setBackgroundResource(0);
        // The button is placed at absolute pixel coordinates derived from the display size; on a
        // 1280x720 display it sits at (340, 620).
        shot_button.setLayoutParams(new AbsoluteLayout.LayoutParams(WC, WC, (width / 2 - 300), height - 100));
        layout.addView(shot_button);
        shot_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == shot_button) {
			mCameraPreview.takePicture();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mCameraPreview.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The preview releases the camera here; the later onResume reopens it if the surface still
		// exists.
		mCameraPreview.onPause();
	}
}
