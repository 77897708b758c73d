/*
 * Runs VideoCameraActivity on cameras set up through Robolectric shadows, and opens TestActivity
 * and EditProfileActivity. The video test first opens the screen with no camera feature. It then
 * registers front and back cameras, a profile and the feature, and follows the capture button
 * through its labels, reading the recorder from the screen's mediaRecorder field.
 */
package co.calvitro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.calvitro.im.videocamera.VideoCameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Recording a video, and TestActivity and EditProfileActivity open. */
public class ScreensTest extends AppTest {

	@Test
	public void recordVideoAndSwitchCamera() throws Exception {
		// Without the camera feature the screen says so and closes.
		assertTrue(Robolectric.buildActivity(VideoCameraActivity.class).setup().get().isFinishing());
		assertEquals("Sorry, your phone does not have a camera!", ShadowToast.getTextOfLatestToast());

		// The device: a front camera with id 0, a back camera with id 1 and its recording profile.
		camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		ShadowCamcorderProfile.addProfile(1, 0, ShadowCamcorderProfile.createProfile(
				30, 0, 64000, 1, 3, 44100, 2, 2000000, 2, 30, 640, 480));
		// The feature flag is set only now, so the first launch above sees no camera.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		VideoCameraActivity screen = Robolectric.buildActivity(VideoCameraActivity.class).setup().get();
		assertFalse(screen.isFinishing());
		// The back camera, id 1, is opened first, and each tap on switchCamera swaps to the other
		// id.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		screen.findViewById(R.id.switchCamera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		screen.findViewById(R.id.switchCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		Button capture = (Button) screen.findViewById(R.id.capture);
		capture.performClick();
		assertEquals("Stop", capture.getText().toString());
		// The recorder is private to the screen, so it is read by its field name.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) Host.field(screen, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals("/sdcard/myvideo.mp4", recorder.getOutputPath());
		assertNotNull(recorder.getCamera());
		// Capture goes through three labels: the first tap records and shows Stop, the second
		// releases the recorder and shows Ok, and the third finishes the screen.
		capture.performClick();
		assertEquals("Ok", capture.getText().toString());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// "Ok" ends the screen and keeps the recording.
		capture.performClick();
		assertTrue(screen.isFinishing());
		// Finishing drops the screen's reference to the released recorder.
		assertNull(Host.field(screen, "mediaRecorder"));

		// Paused while recording: the recording ends as Stop ends it.
		ActivityController<VideoCameraActivity> paused = Robolectric.buildActivity(VideoCameraActivity.class).setup();
		capture = (Button) paused.get().findViewById(R.id.capture);
		capture.performClick();
		recorder = shadowOf((MediaRecorder) Host.field(paused.get(), "mediaRecorder"));
		// Pausing and resuming while recording leaves the recorder released and the button on Ok,
		// just as tapping Stop does.
		paused.pause().resume();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("Ok", capture.getText().toString());
	}

	@Test
	public void testAndEditProfileScreensOpen() {
		PackageManager pm = Host.app().getPackageManager();
		// Both screens must be declared in the manifest, or resolveActivity finds nothing.
		assertNotNull(pm.resolveActivity(new Intent(Host.app(), TestActivity.class), 0));
		assertNotNull(pm.resolveActivity(new Intent(Host.app(), EditProfileActivity.class), 0));
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The content root's first child is the inflated layout, and that layout's first view
		// shows the app name.
		ViewGroup layout = (ViewGroup) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(test.getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText().toString());
		assertFalse(Robolectric.buildActivity(EditProfileActivity.class).setup().get().isFinishing());
	}

	/**
	 * Registers a camera with the given id and facing with the shadow Camera, so the screen's
	 * camera lookup sees it.
	 */
	private static void camera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}
}
