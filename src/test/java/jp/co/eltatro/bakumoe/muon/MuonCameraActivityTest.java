/*
 * Robolectric tests for MuonCameraActivity and its CameraPreview, driving the camera surface by
 * hand through the fake surface holder. setUp builds and starts the activity; showSurface and
 * destroySurface then stand in for the window creating and tearing down the preview surface. Two
 * shadows swap in stricter camera behaviour: one mimics device parameter rules, the other refuses
 * the preview display. Private state (mCamera, mBitmap) is read by reflection, so renaming those
 * fields breaks these tests.
 */
package jp.co.eltatro.bakumoe.muon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuonCameraActivityTest {
	private ActivityController<MuonCameraActivity> controller;
	private MuonCameraActivity activity;
	private AbsoluteLayout layout;
	private CameraPreview preview;
	private ImageButton shotButton;
	private FakeSurfaceHolder holder;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the activity is already resumed when each test
		// begins.
		controller = Robolectric.buildActivity(MuonCameraActivity.class).setup();
		activity = controller.get();
		// The tests depend on a fixed view tree: content holds one AbsoluteLayout whose child 0 is
		// the preview and child 1 is the shot button.
		layout = (AbsoluteLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		preview = (CameraPreview) layout.getChildAt(0);
		shotButton = (ImageButton) layout.getChildAt(1);
		// The fake holder never raises surface events by itself, so no camera is opened until a
		// test calls showSurface.
		holder = shadowOf(preview).getFakeSurfaceHolder();
	}

	/** As on a device: parameters are copies; an unlisted preview size, or any while previewing, is refused. */
	@Implements(Camera.class)
	public static class ShadowDeviceCamera extends ShadowCamera {
		@Implementation
		protected Camera.Parameters getParameters() {
			// flatten then unflatten gives a detached copy, so edits to the returned parameters
			// reach the camera only through setParameters.
			Camera.Parameters copy = Camera.getEmptyParameters();
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Both refusals throw, as a real camera does, so the code under test must stop the
			// preview before changing its size and must survive an unlisted size.
			if (isPreviewing() || !parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}
	}

	@Implements(Camera.class)
	public static class ShadowRefusingDisplayCamera extends ShadowCamera {
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			throw new RuntimeException("setPreviewDisplay failed");
		}
	}

	private Camera camera() {
		// Null when no camera is open, for example after a refused display or while waiting for a
		// surface.
		return ReflectionHelpers.getField(preview, "mCamera");
	}

	/** The surface comes up at the view's size, as the window gives it. */
	private Camera showSurface() {
		// Every registered callback gets surfaceCreated before surfaceChanged, matching the order
		// the window uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		return camera();
	}

	private void destroySurface() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	@Test
	public void startShowsFullScreenPreviewAndShotButton() {
		Window window = activity.getWindow();
		assertTrue(shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertTrue(shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(Color.WHITE, ((ColorDrawable) layout.getBackground()).getColor());

		assertEquals(layout.getWidth(), preview.getWidth());
		assertEquals(layout.getHeight(), preview.getHeight());

		Display display = activity.getWindowManager().getDefaultDisplay();
		AbsoluteLayout.LayoutParams buttonParams = (AbsoluteLayout.LayoutParams) shotButton.getLayoutParams();
		// The button is centred minus 300 and placed 100 above the bottom; on a 1080-wide display
		// x would be 240.
		assertEquals(display.getWidth() / 2 - 300, buttonParams.x);
		assertEquals(display.getHeight() - 100, buttonParams.y);
		assertEquals(R.drawable.button_shot, shadowOf(shotButton.getDrawable()).getCreatedFromResId());
		assertNull(shotButton.getBackground());
	}

	@Test
	public void surfaceLifecycleDrivesCamera() {
		Camera camera = showSurface();
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertEquals(preview.getWidth(), shadowOf(camera.getParameters()).getPreviewWidth());
		assertEquals(preview.getHeight(), shadowOf(camera.getParameters()).getPreviewHeight());
		assertTrue(shadowOf(camera).isPreviewing());

		destroySurface();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void pauseReleasesCameraAndResumeReopensItOrWaitsForSurface() {
		Camera first = showSurface();
		controller.pause();
		assertFalse(shadowOf(first).isPreviewing());
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		Camera second = camera();
		assertNotSame(first, second);
		assertSame(holder, shadowOf(second).getPreviewDisplay());
		assertTrue(shadowOf(second).isPreviewing());

		destroySurface();
		controller.pause().resume();
		assertNull(camera());
		assertTrue(shadowOf(showSurface()).isPreviewing());
	}

	@Test
	public void shotSavesOneFrameToGalleryAndNullFrameNothing() {
		Camera camera = showSurface();
		// Two clicks before any frame arrives still yield a single insert below, so clicks do not
		// queue extra shots.
		shotButton.performClick();
		shotButton.performClick();
		// NV21 size: width*height luma bytes plus half as many interleaved chroma bytes, e.g. 16 +
		// 8 = 24 for 4x4.
		byte[] frame = new byte[preview.getWidth() * preview.getHeight() * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(camera).invokePreviewCallback(frame);

		List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		String title = inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		// The display name must match eight digits, an underscore, then two-digit fields separated
		// by dots.
		assertTrue(title, title.matches("\\d{8}_\\d{2}\\.\\d{2}\\.\\d{2}"));
		assertEquals("撮影に成功しました。ギャラリーに保存しました。", ShadowToast.getTextOfLatestToast());
		Bitmap saved = ReflectionHelpers.getField(preview, "mBitmap");
		assertEquals(preview.getWidth(), saved.getWidth());
		assertEquals(preview.getHeight(), saved.getHeight());
		assertEquals(0xff009a00, saved.getPixel(0, 0)); // an all-zero NV21 frame
		// Saving must not stop the preview.
		assertTrue(shadowOf(camera).isPreviewing());

		shotButton.performClick();
		// A null frame must save nothing and show no second toast, so the toast count stays at
		// one.
		shadowOf(camera).invokePreviewCallback(null);
		assertEquals(1, ShadowToast.shownToastCount());

		shotButton.performClick();
		// A fresh click after the null frame saves again, proving the null frame did not leave the
		// shot stuck.
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
	}

	@Test
	@Config(shadows = ShadowDeviceCamera.class)
	public void refusedPreviewSizeKeepsCamerasOwnForPreviewAndShot() {
		Camera camera = showSurface(); // the view's size isn't one the camera lists
		assertTrue(shadowOf(camera).isPreviewing());
		shotButton.performClick();
		// The bitmap width of 640 shows the shot was decoded at the camera's kept size, not the
		// view's.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // its own size
		assertEquals(640, ((Bitmap) ReflectionHelpers.getField(preview, "mBitmap")).getWidth());

		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 240);
		// ShadowDeviceCamera refuses any setParameters while previewing, so reaching 240 shows the
		// preview was stopped before the listed 320x240 size was applied.
		assertEquals(240, camera.getParameters().getPreviewSize().height);
	}

	@Test
	@Config(shadows = ShadowRefusingDisplayCamera.class)
	public void refusedDisplayLeavesNoCameraAndNothingCrashes() {
		// The display failure must leave mCamera null, and clicks and pause/resume afterwards must
		// not throw.
		assertNull(showSurface());
		shotButton.performClick();
		controller.pause().resume();
		assertNull(camera());
	}

	@Test
	public void decodeSharesChromaAcrossPixelPairsAndRowPairsAndClamps() {
		byte[] frame = new byte[4 * 4 * 3 / 2];
		java.util.Arrays.fill(frame, 0, 16, (byte) 82);
		// Each V,U pair covers a 2x2 block: the first colours the top-left block, the second the
		// top-right, the third the bottom-left and the fourth the bottom-right.
		byte[] chroma = { (byte) 240, 90, 0, 0, (byte) 255, (byte) 255, (byte) 128, (byte) 128 }; // V,U pairs
		System.arraycopy(chroma, 0, frame, 16, chroma.length);
		int[] argb = new int[16];
		CameraPreview.decodeYUV420SP(argb, frame, 4, 4);

		// With luma fixed at 82, the neutral pair (128,128) gives equal channels, while the
		// extreme pairs push channels past the 0..255 range and must clamp, leaving the zero
		// components seen in red, green and magenta.
		int red = 0xffff0000, green = 0xff00e600, magenta = 0xffff00ff, grey = 0xff4c4c4c;
		assertArrayEquals(new int[] {
				red, red, green, green,
				red, red, green, green,
				magenta, magenta, grey, grey,
				magenta, magenta, grey, grey }, argb);
	}
}
