/*
 * Gives each screen a shared setup followed by three hooks that onCreate runs once: the image
 * loader and the thumbnail edge `size` are set before any hook, so views and data code can rely on
 * them. Navigation helpers pair every launch or finish with either the slide animation or none.
 * Dialogs report answers through the overridable onYes and onNo. Drafts and video lists are stored
 * with Java serialization at the StorageUtil paths. Bitmap helpers decode with power-of-two
 * sampling and then cut a square or the item's stored crop.
 */
package cc.pelvavio.lovemaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.bean.LocalVideos;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.net.bean.Version;
import cc.pelvavio.lovemaker.preference.Preference;
import cc.pelvavio.lovemaker.utils.StorageUtil;
import cc.pelvavio.lovemaker.utils.VideoUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Activity base: onCreate sets the content, finds the views and loads the data, in that order.
 * It shares the application's image loader, slide-in launches, toasts, dialogs, the serialized
 * draft and local videos, and thumbnails.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * The cast requires the manifest to declare MyApplication as the application class; otherwise
	 * onCreate throws ClassCastException.
	 */
	private MyApplication app;
	protected ImageLoader imageLoader;
	/** edge in px of a thumbnail in a grid of four columns */
	protected int size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		imageLoader = app.getLoader();
		// On a screen 1080 px wide this gives 270. It is computed before the hooks so that
		// initView and initData can size grid cells with it.
		size = getResources().getDisplayMetrics().widthPixels / 4;
		// The content must be set before initView can find views in it, and initData runs last
		// because it fills those views.
		setContent();
		initView();
		initData();
	}

	protected abstract void setContent();

	protected abstract void initView();

	protected abstract void initData();

	/**
	 * The toolbar's home arrow closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the id the toolbar's up arrow reports once
		// setDisplayHomeAsUpEnabled(true) is on.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void startActivity(Class<?> toActivity) {
		startActivity(new Intent(this, toActivity));
		// overridePendingTransition has to come right after startActivity to replace the animation
		// of that transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void startActivity(Bundle bundle, Class<?> toActivity) {
		Intent intent = new Intent(this, toActivity);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void startActivityForResult(Class<?> toActivity, int requestCode) {
		startActivityForResult(new Intent(this, toActivity), requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void startActivityForResult(Bundle bundle, Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(this, toActivity);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void startActivityForResultNoAnim(Bundle bundle, Class<?> toActivity, int requestCode) {
		Intent intent = new Intent(this, toActivity);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
		// Passing 0 for both animations switches the transition animation off.
		overridePendingTransition(0, 0);
	}

	protected void finishRight() {
		finish();
		// The same slide pair as the launches is used, so closing the screen also moves content
		// leftwards.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected void finishNoAnim() {
		finish();
		overridePendingTransition(0, 0);
	}

	public void showToast(String s) {
		// Any exception from making or showing the toast is swallowed, so callers never get an
		// error from it.
		try {
			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	public void showLongToast(String s) {
		try {
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		} catch (Exception e) {

		}
	}

	protected boolean isLogin() {
		// Any stored uid, even an empty string, counts as logged in; only a null uid means logged
		// out.
		return Preference.pref.getUid() != null;
	}

	protected void showConfirmDialog(String question) {
		final MaterialDialog mMaterialDialog = new MaterialDialog(this);
		mMaterialDialog.setTitle("提示").setMessage(question)
				.setPositiveButton("是", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The subclass hook runs before the dialog is dismissed; the default hooks
						// do nothing.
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

	protected void onYes() {

	}

	protected void onNo() {

	}

	/**
	 * Offers the new version; updating opens its download address.
	 */
	protected void showUpdateDialog(final Version v) {
		final MaterialDialog mMaterialDialog = new MaterialDialog(this);
		mMaterialDialog.setTitle("发现新版本").setMessage(v.versionInfo)
				.setPositiveButton("更新", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This dialog has no dismiss listener, so dismissing first has no effect
						// on the launch.
						mMaterialDialog.dismiss();
						openDownload(v);
					}
				}).setNegativeButton("以后再说", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMaterialDialog.dismiss();
					}
				});
		mMaterialDialog.show();
	}

	/**
	 * The running version may no longer be used: the dialog can't be put aside, and however it
	 * closes, the app is left.
	 */
	protected void showForceUpdateDialog(final Version v) {
		final MaterialDialog mMaterialDialog = new MaterialDialog(this);
		mMaterialDialog.setTitle("必须更新").setMessage(v.versionInfo)
				.setPositiveButton("更新", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The browser is launched before dismiss, because dismissing fires the
						// listener below and finishAffinity closes the screens.
						openDownload(v);
						mMaterialDialog.dismiss();
					}
				}).setNegativeButton("退出", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMaterialDialog.dismiss();
					}
				});
		// A tap outside the dialog must not close it, since every close ends the app.
		mMaterialDialog.setCanceledOnTouchOutside(false);
		mMaterialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// finishAffinity finishes this activity and those below it in the task with the
				// same affinity.
				finishAffinity();
			}
		});
		mMaterialDialog.show();
	}

	private void openDownload(Version v) {
		try {
			// This is the platform's startActivity(Intent), not the Class overload, so no slide
			// animation is applied. If no app can open the URL, the exception ends in the toast.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.downloadURL)));
		} catch (Exception e) {
			showToast("无法打开下载地址");
		}
	}

	protected int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that can't be found reports version code 0.
			return 0;
		}
	}

	/**
	 * Read the saved draft from file; null when there is none or it can't be read.
	 */
	public Draft readDraft() {
		return (Draft) readObject(StorageUtil.DRAFTPATH);
	}

	public void saveDraft(Draft draft) {
		writeObject(draft, StorageUtil.DRAFTPATH);
	}

	public void deleteDraft() {
		StorageUtil.clearDraft();
	}

	/**
	 * Keeps a copy of a finished video's draft under the given name.
	 */
	public void saveDrafts(Draft draft, String name) {
		// DRAFTSDIR ends with "/", so the name becomes a file inside that folder.
		writeObject(draft, StorageUtil.DRAFTSDIR + name);
	}

	public LocalVideos readLocalVideos() {
		return (LocalVideos) readObject(StorageUtil.LOCALVIDEOPATH);
	}

	public void saveLocalVideos(LocalVideos localVideos) {
		writeObject(localVideos, StorageUtil.LOCALVIDEOPATH);
	}

	private Object readObject(String path) {
		Object obj = null;
		// Both streams are closed automatically. A missing file, a read error or an unknown class
		// all lead to a null result.
		try (FileInputStream fis = new FileInputStream(path);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			obj = ois.readObject();
		} catch (Exception e) {
			System.out.println(e);
		}
		return obj;
	}

	private void writeObject(Serializable obj, String path) {
		try {
			// The parent folder is created first because the drafts folder is not made by
			// StorageUtil.init.
			new File(path).getParentFile().mkdirs();
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path));
			oos.writeObject(obj);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadImage(ImageView iv, String url) {
		// Options are built on every call. They cache in memory and on disk, show the default
		// background while loading and on failure, and fade the image in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.bg_default)
				.showImageOnLoading(R.drawable.bg_default).cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	protected void loadRoundedImage(ImageView iv, String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.bg_default)
				.showImageOnLoading(R.drawable.bg_default).cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(10)).cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	protected void loadAvatar(ImageView iv, String uri) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnLoading(R.drawable.avatar_default)
				.cacheInMemory(true).displayer(new FadeInBitmapDisplayer(300))
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(uri, iv, options);
	}

	protected void loadLocalImage(ImageView iv, String path) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_default)
				.showImageOnFail(R.drawable.bg_default).cacheInMemory(true)
				.build();
		ImageLoader.getInstance().displayImage("file://" + path, iv, options);
	}

	/**
	 * Template and music covers are kept by name in the cover folder.
	 */
	protected void loadTemplateCoverImage(ImageView iv, String coverName) {
		loadLocalImage(iv, StorageUtil.COVERDIR + coverName);
	}

	/**
	 * A square thumbnail of an image or video item, about size px; null when it can't be read.
	 */
	protected Bitmap getPicture(Picto p, int size) {
		Bitmap bmp;
		// Type 1 marks a video, whose frame comes from the media framework. Any other item is
		// decoded as an image. In both cases extractThumbnail then centre-crops and scales to size
		// by size.
		if (p.type == 1) {
			bmp = ThumbnailUtils.createVideoThumbnail(p.path, MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			bmp = decode(p.path, size);
		}
		return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, size, size);
	}

	/**
	 * The image decoded at about the screen's width, for the crop screens.
	 */
	protected Bitmap getScaleBmp(Picto p) {
		// Images decoded here keep each side at least as long as the screen width.
		return decode(p.path, getResources().getDisplayMetrics().widthPixels);
	}

	/**
	 * The cover of an item: its crop, or the centred square when it has none; a video gives its
	 * frame at its start. Null for an item without a file.
	 */
	protected Bitmap getCover(Picto p) {
		if (p.path == null) {
			return null;
		}
		Bitmap bmp;
		if (p.type == 1) {
			try {
				// videoStart is multiplied by 1000, as positions are in getVideoFrame. A
				// RuntimeException from grabbing the frame gives no cover.
				bmp = VideoUtil.getBitmapsFromVideo((int) (p.videoStart * 1000), p.path);
			} catch (RuntimeException e) {
				return null;
			}
		} else {
			bmp = BitmapFactory.decodeFile(p.path);
		}
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		float x, y, cw, ch;
		// When all four crop values together are below 1, no crop is stored, and the centred
		// square is used instead. For example, a 1920×1080 frame gives a 1080 square at x=420,
		// y=0.
		if (Math.abs(p.eLeft) + Math.abs(p.eTop) + Math.abs(p.eWidth) + Math.abs(p.eHeight) < 1) {
			cw = ch = Math.min(w, h);
			x = (w - cw) / 2;
			y = (h - ch) / 2;
		} else {
			// the crop is in the source's pixels, which a video frame may not have
			float scale = p.width > 0 ? (float) w / p.width : 1;
			x = p.eLeft * scale;
			y = p.eTop * scale;
			cw = p.eWidth * scale;
			ch = p.eHeight * scale;
		}
		// The clamps keep the rectangle inside the bitmap and at least 1 px in size. For example,
		// with w=1000, x=950 and cw=200, left stays 950 and the width is cut to 50.
		int left = clamp((int) x, 0, w - 1);
		int top = clamp((int) y, 0, h - 1);
		return Bitmap.createBitmap(bmp, left, top, clamp((int) cw, 1, w - left),
				clamp((int) ch, 1, h - top));
	}

	/**
	 * The frame at the given second of a video item, for the trim strip.
	 */
	protected Bitmap getVideoFrame(Picto p, int position) {
		try {
			Bitmap bmp = VideoUtil.getBitmapsFromVideo(position * 1000, p.path);
			// This uses the field `size` (a quarter of the screen width), not a parameter.
			return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, size, size);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}

	private static Bitmap decode(String path, int edge) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the image's dimensions into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while halving again would still leave both sides at least `edge`. For
		// example, a 4000×3000 image with edge 270 goes 2, 4, 8, then stops (250 < 270), so it
		// decodes at 500×375.
		while (options.outWidth / (sample * 2) >= edge && options.outHeight / (sample * 2) >= edge) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
