package co.calvitro.im.videocamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import co.calvitro.im.extras.Utils;

/**
 * The surface VideoCameraActivity shows the camera preview on. The activity opens and releases
 * the cameras and hands the current one in through refreshCamera (it may still be null at
 * construction); the preview runs on whichever camera was handed in last.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		mHolder = getHolder();
		mHolder.addCallback(this);
		// needed before Android 3.0 for the camera to draw on the surface
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Stops the preview of the camera held so far (the activity may already have released it)
	 * and starts it on the given one.
	 */
	public void refreshCamera(Camera camera) {
		stopPreview();
		mCamera = camera;
		startPreview();
	}

	private void stopPreview() {
		if (mCamera == null)
			return;
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// no preview running, or the camera is already released
		}
	}

	/**
	 * Before the surface exists the start may fail; surfaceCreated starts it again.
	 */
	private void startPreview() {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Utils.log("CameraPreview", "cannot start preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		refreshCamera(mCamera);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity releases the camera in onPause
	}
}
