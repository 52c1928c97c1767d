/*
 * Lets the user pan and zoom a chosen picture under an optional mask overlay, and records on the
 * Picto the region of the image the square screen-width box covers. initData reads the slot
 * position, template folder, mask list and Picto, and shows a scaled bitmap in a PhotoView. Once
 * the drawable is set, the Picto's saved matrix values are applied, and only then is the matrix
 * listener registered. From that point, each pan or zoom updates the crop fields and the saved
 * values. The previous and next buttons cycle through the masks, and confirm returns the Picto and
 * position with result code 201.
 */
package cc.pelvavio.lovemaker.statictemplate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.utils.FileUtil;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 调整图片部分区域的页面
 * 
 */
public class StaticImageEditActivity extends BaseActivity implements
		PhotoViewAttacher.OnMatrixChangedListener, View.OnClickListener {
	private PhotoView photoView;
	private ImageView maskImageView;
	private ImageButton btnNext,btnLast;

	private PhotoViewAttacher mAttacher;

	private String templatePath;
	private int width;
	private int position;
	private Picto picto;
	private ArrayList<String> masks;
	private RelativeLayout layoutSwitch;
	/**
	 * Index into masks, restored from the Picto so that reopening shows the mask last chosen.
	 */
	private int maskPosition = 0;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_static_image_edit);
	}

	@Override
	protected void initView() {
		photoView = (PhotoView) findViewById(R.id.pv_photo);
		maskImageView = (ImageView) findViewById(R.id.iv_mask);
		layoutSwitch = (RelativeLayout) findViewById(R.id.rl_switch);
		btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnLast = (ImageButton) findViewById(R.id.btn_last);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.image_edit_title);
		position = getIntent().getIntExtra("position", 0);
		templatePath = getIntent().getStringExtra("templatePath");
		masks = getIntent().getStringArrayListExtra("masks");
		picto = getIntent().getParcelableExtra("picto");
		maskPosition = picto.maskPosition;
		if (masks != null) {
			// When masks is non-null, the Picto's maskPosition must be a valid index into it. A
			// single mask leaves nothing to switch between, so the arrows are hidden.
			loadLocalImage(maskImageView, templatePath + masks.get(maskPosition));
			if (masks.size() == 1) {
				layoutSwitch.setVisibility(View.GONE);
			}
		} else {
			layoutSwitch.setVisibility(View.GONE);
		}
		btnNext.setOnClickListener(this);
		btnLast.setOnClickListener(this);
		// The listener returns false and handles no touch event itself.
		maskImageView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		// Screen width in pixels; onMatrixChanged uses it as the side of the square crop box.
		width = display.getWidth();

		Drawable drawable = new BitmapDrawable(getScaleBmp(picto));
		photoView.setImageDrawable(drawable);
		mAttacher = new PhotoViewAttacher(photoView);
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mAttacher.setOnDrawableSetFinishListener(new PhotoViewAttacher.OnDrawableSetFinishListener() {
			@Override
			public void onDrawableSetfinish() {
				Matrix matrix = new Matrix();// 第一次加载图片时，使用传递过来的matrix，之后都使用attacher里的matrix
				matrix.setValues(picto.values);
				mAttacher.setDisplayMatrix(matrix);
				// The listener is attached only after the saved matrix has been applied.
				mAttacher.setOnMatrixChangeListener(StaticImageEditActivity.this);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.imageedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_ok:
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			// Stores the chosen mask index with the crop values, so the caller's list keeps it.
			picto.maskPosition = maskPosition;
			bundle.putParcelable("picto", picto);
			bundle.putInt("position", position);
			mIntent.putExtras(bundle);
			setResult(201, mIntent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * 改变图片大小位置等时，返回rect值用于切图
	 */
	@Override
	public void onMatrixChanged(RectF rect) {
		// Maps the box from display pixels to image pixels with ratio = image width / displayed
		// width. For example, a 2000 px image shown from left -200 to right 800 gives ratio 2.
		// That yields eLeft 400 and eTop twice the absolute value of top, and on a 1080 px screen
		// eWidth and eHeight become 2160.
		float imageWidth = FileUtil.getImageWidth(picto.path);
		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
		float ratio = imageWidth / (right - left);
		// Math.abs turns a negative edge offset into the distance the image has moved past the
		// screen edge.
		picto.eLeft = Math.abs(left * ratio);
		picto.eTop = Math.abs(top * ratio);
		picto.eWidth = width * ratio;
		picto.eHeight = width * ratio;

		Matrix matrix = mAttacher.getDisplayMatrix();
		// These values are what initData feeds back through setDisplayMatrix on the next visit.
		matrix.getValues(picto.values);// 获取变化信息的
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back closes without setting a result, so the caller leaves the slot unchanged.
			finishNoAnim();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_last:
			// Index moves backwards with wrap-around. For example, with three masks, going back
			// from 0 selects 2.
			maskPosition--;
			if (maskPosition < 0) {
				maskPosition = masks.size() - 1;
			}
			loadLocalImage(maskImageView, templatePath + masks.get(maskPosition));
			break;
		case R.id.btn_next:
			// Index moves forwards with wrap-around. For example, with three masks, going forward
			// from 2 selects 0.
			maskPosition++;
			if (maskPosition > masks.size() - 1) {
				maskPosition = 0;
			}
			loadLocalImage(maskImageView, templatePath + masks.get(maskPosition));
			break;
		default:
			break;
		}
	}
}
