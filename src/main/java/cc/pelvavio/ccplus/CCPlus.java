/*
 * Static front end to the native ccplus renderer, with helpers for an off-screen OpenGL ES 2
 * context and for unpacking bundled assets. createGLContext builds an EGL display, a window
 * surface over a private SurfaceTexture and a context, then makes them current on the calling
 * thread. destroyGLContext tears the same static state down, and createGLContext calls it first.
 * copyAssets unzips the raw resource into the assets directory and gives that path to native code.
 * Render jobs are addressed by an integer index passed to each native job call.
 */
package cc.pelvavio.ccplus;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.util.Log;

import cc.pelvavio.mevideolib.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

@TargetApi(14)
public class CCPlus {
	/**
	 * Set by RenderController.render. copyAssets reads it to find both the assets directory and
	 * the raw resource.
	 */
	static Context appContext;
	static {
		System.loadLibrary("ccplus");
	}
	
	private static SurfaceTexture surfaceTex = null;
	private static EGLDisplay display;
	private static EGLContext context;
	private static EGLSurface surface;
	
	public static void createGLContext() {
		// Any earlier display, surface and context are destroyed first, so a second call replaces
		// them instead of piling up new ones.
		destroyGLContext();
		
		surfaceTex = new SurfaceTexture(4095);

		EGL10 egl = (EGL10) EGLContext.getEGL();
		// eglInitialize writes the EGL major and minor version into this array, overwriting the
		// initial values.
		int[] version = new int[] {2, 0};
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, version);

		int[] configAttributes = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
		
		// The first eglChooseConfig call passes no array and only counts the matching configs. The
		// second fills an array of that size, and the first match is used.
		int[] num_config = new int[1];
        egl.eglChooseConfig(display, configAttributes, null, 0, num_config);

        int configsCount = num_config[0];

        // With no matching config nothing further is created: display is set, but surface and
        // context stay null.
        if (configsCount == 0) {
    		Log.e("CCPlus", "Can't initialize gl context");
        } else {
        	Log.v("CCPlus", "Available gl configs: " + configsCount);
            EGLConfig[] configs = new EGLConfig[configsCount];
            egl.eglChooseConfig(display, configAttributes, configs, configsCount,  num_config);
            EGLConfig eglConfig = configs[0];
            
            // The surface draws into the SurfaceTexture rather than an on-screen window, which
            // gives an off-screen render target.
            surface = egl.eglCreateWindowSurface(display, eglConfig, surfaceTex, null);

        	int[] contextAttributes = new int[] {
        			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        			EGL14.EGL_NONE
        	};
        	
        	context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
            
            egl.eglMakeCurrent(display, surface, surface, context);
            Log.v("CCPlus", "GL make current");
        }
	}
	
	public static void destroyGLContext() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Handles are destroyed only when a display exists, but the fields are cleared either way,
		// so the next create starts from nulls.
		if (display != null) {
			if (context != null) {
				egl.eglDestroyContext(display, context);
			}
			if (surface != null){
				egl.eglDestroySurface(display, surface);
			}
			if (surfaceTex != null) {
				surfaceTex.release();
			}
		}
		display = null;
		context = null;
		surface = null;
		surfaceTex = null;
		System.gc();
	}

	public static void init(final Context context) {
		ctx = context;
	}
	
	private static Context ctx;
	private static boolean copied = false;
	
	public static void copyAssets() {
		// copied becomes true only after the unzip succeeds, so a failed attempt is tried again on
		// the next call.
		if (!copied) {
			File dir = Config.assetsDir(appContext);
			
			CCPlus.setAssetsPath(dir.getAbsolutePath());

			InputStream is = appContext.getResources().openRawResource(R.raw.ccplus_assets);
			try {
				// The old folder is deleted before unzipping, so no leftover files mix with the
				// fresh copy.
				PUtil.removeRecursive(dir);
				PUtil.unzip(is, dir);
				copied = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
    public static native void          go(int index, int frameRate, String mixConfigFilePath, String output, int mode); 
    public static native void          stop(int index);
    public static native void          waitFinish(int index);
    public static native int           getProgress(int index);
    public static native boolean       isActive(int index);
    public static native boolean       isPending(int index);
    public static native boolean       isProcessing(int index);
    public static native void          setAudioSampleRate(int frequency);
    public static native void          setOutputPath(String path);
    public static native void          setAssetsPath(String path);
    public static native void          setCollectorThreadsNumber(int number);
    public static native void          setFrameRate(int frameRate);
    public static native int           getFrameRate();
    public static native void          setRenderMode(int number);
    public static native void           onPause();
    public static native void           onResume();
    
    /**
     * Values for go's mode argument. PreviewPlayer renders with PREVIEW_MODE, and RenderController
     * defaults to FINAL_MODE.
     */
    static final int PREVIEW_MODE = 0;
    static final int FINAL_MODE = 1;
}
