/*
 * Shows a live camera preview on a TextureView and implements the recording interface, of which
 * only stop and front or back camera choice have any effect. The constructor opens the camera at
 * once if the view's surface already exists; otherwise it registers itself as the surface listener
 * and opens the camera when onSurfaceTextureAvailable fires. initCamera is the one place a camera
 * is opened, and it releases any camera it holds first, so setUseFrontCamera can call it again to
 * switch lenses. When the surface is destroyed, stop releases the camera.
 */
package cc.pelvavio.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;

public class VideoCamera implements IVideoCamera, TextureView.SurfaceTextureListener {
	private TextureView display;
	private Camera camera;
	
	private boolean useFront = false;
	private boolean stopped = false;
	
	private final int width;
	private final int height;
	
	public VideoCamera(TextureView display, int width, int height) {
		this.width = width;
		this.height = height;
		this.display = display;
		
		// initCamera needs the view's SurfaceTexture for setPreviewTexture, so it runs now only if
		// that texture already exists.
		if (display.isAvailable()) {
			initCamera();
		} else {
			display.setSurfaceTextureListener(this);
		}
	}
	
	@Override
	public void start() {
	}
	@Override
	public void pause() {
	}
	@Override
	public void reset() {
	}
	
	@Override
	public void stop() {
		if (camera != null) {
			camera.release();
		}
		camera = null;
		stopped = true;
	}
	@Override
	public void save(File dir) {
	}
	@Override
	public void setUseFrontCamera(boolean useFront) {
		this.useFront = useFront;
		// If the surface is not there yet, only the flag changes, and the choice takes effect when
		// onSurfaceTextureAvailable calls initCamera.
		if (display.isAvailable()) {
			initCamera();
		}
	}
	
	protected void initCamera() {
		// A held camera is released before opening another, because Camera.open fails while the
		// device is still in use.
		if (camera != null) camera.release();
		camera = null;
		
		if (useFront) {
			Camera.CameraInfo info = new Camera.CameraInfo(); 
			int cameraCount = Camera.getNumberOfCameras(); 
			// If no camera faces front, camera stays null here and the default one opens below.
			for ( int i = 0; i < cameraCount; i++ ) { 
				Camera.getCameraInfo( i, info ); 
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { 
				    camera = Camera.open( i ); 
				    break; 
				} 
			}
		}
		if (camera == null) {
			camera = Camera.open();
		}
		
		Camera.Parameters param = camera.getParameters();
		param.setPreviewFpsRange(15, 15);
		param.setPreviewSize(width, height);
		camera.setDisplayOrientation(90);

		try {
			camera.setPreviewTexture(display.getSurfaceTexture());
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		initCamera();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stop();
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) { }

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		System.out.println("frame:" + display.getBitmap().getWidth());
	}
}
