/*
 * Shows a live camera preview on a SurfaceView and, on request, saves one preview frame to the
 * gallery. The surface callbacks and the owner's onResume/onPause drive the camera: surfaceCreated
 * opens the camera and binds it to the surface, surfaceChanged sets the preview size and starts
 * previewing, and surfaceDestroyed or onPause releases it. takePicture installs a preview callback
 * that fires for a single frame; that frame is converted from NV21 to ARGB, inserted into
 * MediaStore, and the preview is restarted. The flags mCameraPreviewing and mProgress, and the
 * nulling of mCamera, keep start, stop, release and capture from running twice.
 */
package jp.co.eltatro.bakumoe.muon;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Context mContext;
	
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.Parameters mCamparam;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to reopen the camera on a
	 * surface that already exists instead of waiting for a callback.
	 */
	private boolean mHasSurface;
	/**
	 * Mirrors whether startPreview is in effect, so start and stop can each be called repeatedly
	 * without effect.
	 */
	private boolean mCameraPreviewing;	
	private Bitmap mBitmap;
	private boolean mProgress;
	
	public CameraPreview(Context context) {
		super(context);
		mContext = context;
		mHolder = getHolder();
		initSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// surfaceCreated leaves mCamera null when opening or binding failed, so there is nothing
		// to configure.
		if (mCamera == null) {
			return;
		}
		// No new preview size while previewing.
		stopCameraPreview();
		mCamparam = mCamera.getParameters();
		mCamparam.setPreviewSize(width, height);
		try {
			mCamera.setParameters(mCamparam);
		} catch (RuntimeException e) {
			// Refused: the camera keeps its own preview size.
		}
		startCameraPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamparam = mCamera.getParameters();
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// Camera.open may have succeeded before setPreviewDisplay threw, so release whatever
			// was opened and leave mCamera null for later calls to skip.
			if (mCamera != null) {
				mCamera.release();
			}
	        mCamera = null;
		}
		mHasSurface = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraDestroy();
		mHasSurface = false;
	}
	
	public void onResume() {
		if (mHasSurface) {
			// Reopens and rebinds the camera on the existing surface; the preview size is not set
			// again on this path.
			surfaceCreated(mHolder);
			startCameraPreview();
		} else {
			initSurface();
		}
	}
	
	public void onPause() {
		cameraDestroy();
	}
	
	private void initSurface() {
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	private void startCameraPreview() {
		if (mCameraPreviewing == false && mCamera != null) {
			mCamera.startPreview();
			mCameraPreviewing = true;
		}
	}
	
	private void stopCameraPreview() {
		if (mCameraPreviewing == true) {
			mCamera.stopPreview();
			mCameraPreviewing = false;
		}
	}
	
	/**
	 * Nulling mCamera makes repeated calls from onPause and surfaceDestroyed skip the release.
	 */
	private void cameraDestroy() {
		if (mCamera != null) {
			stopCameraPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * mProgress allows one pending capture at a time; it is cleared once the frame is handled.
	 */
	public void takePicture() {
		if (mProgress == false && mCamera != null) {
			mProgress = true;
			mCamera.setPreviewCallback(savePreviewImage);
		}
	}

	private final Camera.PreviewCallback savePreviewImage = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Removing the callback first makes the capture handle exactly one frame.
			mCamera.setPreviewCallback(null);
			stopCameraPreview();

			mProgress = true;		
			saveImage(data);
			mProgress = false;
			startCameraPreview();
		}			
	};
	
	/**
	 * The frame is decoded at the camera's preview size, which differs from the view's when the
	 * camera refused that size or was reopened without it.
	 */
	private boolean saveImage(byte[] data){
		if (data == null) {
			return false;
		}		
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		int w = size.width;
		int h = size.height;		
		// One ARGB int per pixel; a 640x480 preview needs 307200 entries.
		int[] buf = new int[w * h];		
		try {
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			decodeYUV420SP(buf, data, w, h);
			mBitmap.setPixels(buf, 0, w, 0, 0, w, h);
		} catch (Exception e) {
			return false;
		}		
		String title = createName(System.currentTimeMillis());
		String description = null;
		if (MediaStore.Images.Media.insertImage(this.getContext().getContentResolver(), mBitmap, title, description) == null) {
			return false;
		}
		Toast.makeText(this.getContext(), "撮影に成功しました。ギャラリーに保存しました。", Toast.LENGTH_LONG).show();
		return true;		
	}
	
	private String createName(long dateTaken) {
	    // The title has one-second resolution, so two captures within the same second get the same
	    // title.
	    return DateFormat.format("yyyyMMdd_kk.mm.ss", dateTaken).toString();
	}
	
	// Converts a YUV420SP (NV21) preview frame into opaque ARGB pixels.
	static public final void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
		// NV21 holds a full-resolution Y plane of width*height bytes followed by interleaved V,U
		// pairs at half resolution. Each chroma row serves two luma rows (j >> 1), and each pair
		// serves two pixels ((i & 1) == 0).
		final int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int y1192, b;
			for (int i = 0, r, g, u = 0, v = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				
				// Fixed-point conversion scaled by 1024: 1192/1024 ≈ 1.164, 1634/1024 ≈ 1.596, and
				// so on.
				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);
				
				// Each channel is clamped to 0..262143 (2^18 - 1), which is an 8-bit value shifted
				// left by 10.
				if (r < 0)
					r = 0;
				else if (r > 262143)
					r = 262143;
				
				if (g < 0)
					g = 0;
				else if (g > 262143)
					g = 262143;
				
				if (b < 0)
					b = 0;
				else if (b > 262143)
					b = 262143;				
				// r << 6 moves bits 10–17 to 16–23, g >> 2 moves them to 8–15, and b >> 10 moves
				// them to 0–7. For example, Y = 235 with neutral chroma gives 1192*219 = 261048,
				// which is 254 in every channel.
				rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
