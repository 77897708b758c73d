package co.calvitro.im.videocamera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.calvitro.im.R;

import java.io.IOException;

/**
 * Records video from one of two cameras to a fixed file. The capture button's tag holds whether
 * recording is under way.
 */
public class VideoCameraActivity extends ActionBarActivity {

    private Camera mCamera;
    private CameraPreview mPreview;

    // Recording goes straight to a file: the output file is set before
    // recording starts, and the recorder is released when recording stops.
    private MediaRecorder mediaRecorder;
    private Button switchCamera, capture, quality;    
    private LinearLayout cameraPreview;    

    //Index 0 holds the back camera id, index 1 the front camera id.
    Integer[] cameras = new Integer[2];
    int cameraQuality=0;
    boolean recording = false;

    /**
     * Index into cameras, so only 0 (back) or 1 (front) are meaningful.
     */
    int currentCamera;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //Hide the action bar.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_video_camera);     
        switchCamera = (Button) findViewById(R.id.switchCamera);
        capture = (Button) findViewById(R.id.capture);
        quality = (Button) findViewById(R.id.quality);
        cameraPreview = (LinearLayout) findViewById(R.id.cameraPreview);
        initialize();
        mPreview = new CameraPreview(this, mCamera);
        cameraPreview.addView(mPreview);

        //Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Impelement switch button.
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the back (0) and front (1) slots of cameras.
                if (currentCamera == 0) {
                    setCamera(1);
                } else {
                    setCamera(0);
                }

            }
        });

        // The tag starts false, so the first click takes the start-recording branch.
        capture.setTag(false);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                // Reads the state from the view's tag, not from the recording field, which this
                // local shadows.
                boolean recording = (Boolean)v.getTag();
                    if (recording) {
                        //Stop
                        mediaRecorder.stop();
                        // Releasing also relocks the camera, so the preview can keep using it.
                        releaseMediaRecorder();
                         capture.setText("Ok");
                         capture.setOnClickListener(captureListener);
                    } else {                                

                    //Start recording
                        if (prepareMediaRecorder()) {
                            try {
                                mediaRecorder.start();
                                v.setTag(true);
                                capture.setText("Stop");
                                return;
                            } catch(Exception e) {
                                //A failed start releases the recorder, as a failed prepare does.
                                releaseMediaRecorder();
                            }
                        } 
                        Toast.makeText(VideoCameraActivity.this, "Unable to start recording", Toast.LENGTH_SHORT).show();

                    }                
            }
        });

    }      

    /**
     * Any held camera is released first, since a camera cannot be opened twice.
     */
    @SuppressLint("NewApi")
    private void setCamera(int newCamera) {
        //Try and set camera
        int cameraId = cameras[newCamera];
        //switching only works if you've a second camera
        releaseCamera();
        // Camera.open throws if the id is unavailable or still held elsewhere.
        mCamera = Camera.open(cameraId);    
        currentCamera = newCamera;
        mPreview.refreshCamera(mCamera);
    }

    @SuppressLint("NewApi")
    private @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    void initialize() {
        // Camera.getNumberOfCameras and CameraInfo exist only from API 9 on. Below that, cameras
        // keeps its initial nulls.
        if (Build.VERSION.SDK_INT > 8) {

                // map the back and front cameras to their ids
                int numberOfCameras = Camera.getNumberOfCameras();
                // If several cameras face the same way, the one with the highest id wins its slot.
                for (int t = 0; t < numberOfCameras; t++) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(t, info);
                    switch (info.facing) {
                        case Camera.CameraInfo.CAMERA_FACING_BACK:
                            cameras[0]=t;
                            break;
                        case Camera.CameraInfo.CAMERA_FACING_FRONT:
                            cameras[1] = t;
                            break;


                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasCamera()) {
            //No camera found
            Toast.makeText(this, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
            finish();
        } else {
            //We've got a camera, set it up
            releaseCamera();
            setCamera(currentCamera);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();        
        // A running recording ends as Stop ends it, so "Ok" keeps the file after resuming.
        if (mediaRecorder != null)
            capture.performClick();
        // Held cameras block other apps, and the camera is reopened in onResume.
        releaseCamera();      // release the camera immediately on pause event
    }    

    // Check if the device has active cameras.
    private boolean hasCamera() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset(); // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            // MediaRecorder needs the camera unlocked, so it must be locked again before the app
            // itself can use it.
            mCamera.lock(); // lock camera for later use
        }
    }

    // In spite of the name, it really instantiates the recorder, not Surface or SurfaceHolder
    private boolean prepareMediaRecorder() {
        mediaRecorder = new MediaRecorder();
        // Must come before setCamera, or the recorder cannot take over the camera.
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Uses the low-quality profile of the default camera. setProfile must come after both sources are set.
        mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));        
        mediaRecorder.setOutputFile("/sdcard/myvideo.mp4");
        try {
            // On failure the recorder is torn down and the camera relocked. The caller then gets
            // false and skips start().
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    // Releases the camera if one is held.
    private void releaseCamera() {
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    // "Ok" after a recording: the screen ends and the file is kept.
    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };   
}
