/*
 * Lets the user pan and zoom one image and records the visible square as a crop on the Picto it
 * was given. The Picto and its list position arrive as intent extras; once the PhotoView has its
 * drawable, the saved matrix in picto.values is re-applied and only then is the matrix listener
 * attached, so applying it does not pass through onMatrixChanged. Each later change rewrites the
 * crop fields and values, and OK returns picto and position with result code 201, while back
 * finishes without a result.
 */
package cc.pelvavio.lovemaker.create;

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
import android.widget.ImageView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.utils.FileUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageEditActivity extends BaseActivity implements PhotoViewAttacher.OnMatrixChangedListener {
	private Picto picto;
	private int position;
	private int width;
	private PhotoView photoView;
	private PhotoViewAttacher mAttacher;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_image_edit);
	}
	
	@Override
	protected void initView() {
		photoView = (PhotoView) findViewById(R.id.pv_photo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.image_edit_title);
		
		position = getIntent().getIntExtra("position", 0);
		picto = getIntent().getParcelableExtra("picto");
		
		Display display = getWindowManager().getDefaultDisplay();
		// Screen width in pixels, used as the side of the square crop in onMatrixChanged.
		width = display.getWidth();
		
		Drawable drawable = new BitmapDrawable(getScaleBmp(picto));
		photoView.setImageDrawable(drawable);
		
		mAttacher  = new PhotoViewAttacher(photoView);
		mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mAttacher.setOnDrawableSetFinishListener(new PhotoViewAttacher.OnDrawableSetFinishListener() {
			
			@Override
			public void onDrawableSetfinish() {
				final Matrix m = new Matrix();
				m.setValues(picto.values);
				mAttacher.setDisplayMatrix(m);
				mAttacher.setOnMatrixChangeListener(ImageEditActivity.this);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.imageedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.action_ok) {
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable("picto", picto);
			bundle.putInt("position", position);
			mIntent.putExtras(bundle);
			setResult(201, mIntent);
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onMatrixChanged(RectF rect) {
		float imgWidth =  FileUtil.getImageWidth(picto.path);
		float left = rect.left;
		float top = rect.top;
		float right = rect.right;
			
		// ratio converts displayed pixels to image pixels: an image 2000 px wide shown 1000 px
		// wide gives 2, so a rect left of -300 becomes eLeft 600, and a 1080 px screen gives
		// eWidth and eHeight of 2160.
		float ratio =  imgWidth / (right-left);
		
		picto.eLeft = Math.abs(left * ratio);
		picto.eTop = Math.abs(top * ratio);
		picto.eWidth = width * ratio;
		picto.eHeight = width * ratio;
		
		Matrix matrix = mAttacher.getDisplayMatrix();
		matrix.getValues(picto.values);
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){
		// Leaves through finishNoAnim with no setResult, so edits made here are not returned.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finishNoAnim();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
