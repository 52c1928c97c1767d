package cc.pelvavio.lovemaker;

import android.app.Application;

import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what every screen shares before the first one starts: the preferences, the storage
 * paths and the image loader.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Preference.pref.init(this);
		StorageUtil.init(this);
		ImageLoader.getInstance().init(
				new ImageLoaderConfiguration.Builder(this).build());
	}

	public ImageLoader getLoader() {
		return ImageLoader.getInstance();
	}
}
