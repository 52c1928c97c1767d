/*
 * Declares the recording controls a camera preview object must offer.
 */
package cc.pelvavio.camera;

import java.io.File;

public interface IVideoCamera {
	void start();
	void pause();
	void reset();
	void stop();
	void save(File dir);
	void setUseFrontCamera(boolean useFront);
}
