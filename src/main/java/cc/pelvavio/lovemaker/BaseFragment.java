/*
 * Gives app fragments shared helpers. In onCreate it fetches the application's image loader. It
 * launches activities with a right-to-left slide, binds images into views with placeholder and
 * cache options, shows toasts and error messages, checks login state, asks yes/no questions
 * through a dialog and reads serialized objects back from storage. Subclasses react to the dialog
 * by overriding onYes and onNo. Helpers that use getActivity or the loader field assume the
 * fragment is attached and onCreate has run.
 */
package cc.pelvavio.lovemaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import me.drakeet.materialdialog.MaterialDialog;

public class BaseFragment extends Fragment {

	private MyApplication app;
	/**
	 * Set from the application in onCreate and null before that, so getImage and loadLocalImage
	 * must not run earlier; the other load helpers use the library singleton instead.
	 */
	protected ImageLoader imageLoader;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the host application class is MyApplication; any other application
		// class throws ClassCastException here.
		app = (MyApplication) getActivity().getApplication();
		imageLoader = app.getLoader();
	}
	
	protected void startActivity(Class<?> toActivity) {
		Intent intent = new Intent(getActivity(),
				toActivity);
		getActivity().startActivity(intent);
		// Applied right after starting, so the new screen slides in from the right while the
		// current one slides out to the left.
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}
	
	protected void startActivity(Bundle bundle,Class<?> toActivity) {
		Intent intent = new Intent(getActivity(),
				toActivity);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	protected void startActivityForResult(Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(getActivity(),
				toActivity);
		// Started through the host activity, so the result arrives in the activity's
		// onActivityResult, not this fragment's.
		getActivity().startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	protected void startActivityForResult(Class<?> toActivity) {
		Intent intent = new Intent(getActivity(),
				toActivity);
		// Started through the fragment with the fixed request code 1, so the result is delivered
		// to this fragment's onActivityResult.
		this.startActivityForResult(intent, 1);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}
	
	protected void loadImage(ImageView iv, String url) {
		// The same default background shows while loading and on failure, the image is cached in
		// memory and on disk, and it fades in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.bg_default)
				.showImageOnLoading(R.drawable.bg_default).cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}
	
	protected void loadRoundedImage(ImageView iv, String url) {
		// Like loadImage, but the corners are rounded with radius 10 instead of fading in.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.bg_default)
				.showImageOnLoading(R.drawable.bg_default).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(10)).cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	/**
	 * No loading placeholder and no displayer animation; only a failure shows the default
	 * background.
	 */
	protected void loadImageNoAnim(ImageView iv, String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.bg_default).cacheInMemory(true)
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	protected void loadLocalImage(ImageView iv, String uri) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_default)
				.showImageOnFail(R.drawable.bg_default).cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(uri, iv, options);
		imageLoader.displayImage("file://" + uri, iv);
	}

	protected void loadAvatar(ImageView iv, String uri) {
		// The default avatar covers loading, failure and an empty uri, so a user without an avatar
		// still gets an image.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnLoading(R.drawable.avatar_default)
				.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(300))
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(uri, iv, options);
	}

	protected Bitmap getImage(ImageView iv, String uri) {
		// loadImageSync blocks the calling thread until the bitmap is ready; a null view just
		// returns the bitmap without touching any view.
		Bitmap bmp = imageLoader.loadImageSync(uri);
		if (iv != null) {
			iv.setImageBitmap(bmp);
		}
		return bmp;
	}
	
	public void showToast(String s) {
		// Any exception from building or showing the toast is swallowed, so the message is simply
		// skipped.
		try {
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			
		}
	}
	
	public void showToast(int s) {
		try {
			// Resolves the string resource id and then delegates; a failure while resolving is
			// swallowed as well.
			showToast(getResources().getString(s));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Read the saved draft from file.
	 */
	public Draft readDraft() {
		Draft draft = null;
		// Returns null when the draft file is missing, unreadable or holds another type;
		// callers must check for null. The streams close in every case.
		try (FileInputStream fis = new FileInputStream(StorageUtil.DRAFTPATH);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			draft = (Draft) ois.readObject();
		} catch (Exception e) {
			System.out.println(e);
		}
		return draft;
	}
	/**
	 * Handle the exception by error code.
	 * @param errCode the error code.
	 */
	protected void handleError(int errCode) {
		// Codes 1 to 6 and 999 map to fixed user messages, with 999 meaning a connection timeout;
		// any other code shows nothing.
		switch (errCode) {
			case 1:
				showToast("用户名已存在");
				break;
			case 2:
				showToast("您还没有登录，无法进行此操作");
				break;
			case 3:
				showToast("参数不正确");
				break;
			case 4:
				showToast("用户名或密码错误");
				break;
			case 5:
				showToast("资源缺失");
				break;
			case 6:
				showToast("您还没有登录");
				break;
			case 999:
				showToast("连接超时,请检查您的网络连接");
				break;
			default:
				break;
		}
	}
	
	protected boolean isLogin() {
		// Only a null uid counts as logged out, so an empty uid string still returns true.
		if (Preference.pref.getUid() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	protected void showDialog(String question) {
		// Declared final so both button listeners can dismiss this same dialog.
		final MaterialDialog mMaterialDialog = new MaterialDialog(
				getActivity());
		mMaterialDialog.setTitle("提示").setMessage(question)
				.setPositiveButton("是", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The subclass hook runs before the dialog closes.
						onYes();
						mMaterialDialog.dismiss();
					}
				}).setNegativeButton("否", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onNo();
						mMaterialDialog.dismiss();
					}
				});
		mMaterialDialog.show();
	}
	
	/**
	 * Empty by default; subclasses override it to act on the positive answer.
	 */
	protected void onYes() {
		
	}
	
	/**
	 * Empty by default; subclasses override it to act on the negative answer.
	 */
	protected void onNo() {
		
	}

	/**
	 * Same contract as readDraft, but for the local video list file: it returns null on any
	 * failure.
	 */
	public LocalVideos readLocalVideos() {
		LocalVideos localvideos = null;
		try (FileInputStream fis = new FileInputStream(
					StorageUtil.LOCALVIDEOPATH);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			localvideos = (LocalVideos) ois.readObject();
		} catch (Exception e) {
			System.out.println(e);
		}
		return localvideos;
	}
}
