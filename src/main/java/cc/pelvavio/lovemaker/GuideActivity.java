/*
 * Shows a three-image first-run guide that the user swipes through, and marks the guide as seen as
 * soon as it loads. A horizontal swipe longer than 100 pixels moves one image forward or back.
 * Each move crossfades over 300 ms from the current drawable to a bitmap decoded up front. Swiping
 * forward on the last image closes the guide and opens SquareActivity.
 */
package cc.pelvavio.lovemaker;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cc.pelvavio.lovemaker.create.SquareActivity;
import cc.pelvavio.lovemaker.preference.Preference;

public class GuideActivity extends BaseActivity {
	
	/* 存放新手引导图片的drawable */
	private int[] drawables = {R.drawable.guide1,R.drawable.guide2,R.drawable.guide3};
	/* 当前显示新手引导图片的index */
	private int current = 0;
	private ImageView image;
	/**
	 * A two-slot array reused for every transition: slot 0 holds the old drawable and slot 1 the
	 * new one.
	 */
	private Drawable[] layers;
	private Bitmap[] bitmaps;
	
	@Override
	protected void setContent() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initView() {
		image = (ImageView)findViewById(R.id.iv_guide);
	}

	@Override
	@SuppressLint("InflateParams")
	protected void initData() {
	    image.setOnTouchListener(onTouchListener);
		// Cleared immediately, so leaving the guide early still skips it when the splash screen
		// routes on the next launch.
		Preference.pref.setFirst(false);
		image.setImageResource(drawables[current]);
		layers = new Drawable[2];
		bitmaps = new Bitmap[3];
		// All three images are decoded once here so that swipes never decode resources.
		bitmaps[0] = BitmapFactory.decodeResource(this.getResources(),drawables[0]);
		bitmaps[1] = BitmapFactory.decodeResource(this.getResources(),drawables[1]);
		bitmaps[2] = BitmapFactory.decodeResource(this.getResources(),drawables[2]);
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		float startX;
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				break;

			case MotionEvent.ACTION_UP:
				/** 向左滑动 取最后一张图片 */
				if (startX - event.getX() > 100) {
					// current is 2 on the last image, so a forward swipe there leaves the guide
					// instead of indexing past the bitmaps.
					if (current > 1) {
						GuideActivity.this.finish();
						startActivity(SquareActivity.class);
						break;
					}
					/** 不断变换图片 */
					current++;
					setImage();
					break;
				}
				/** 向右滑动 取第一张图片 */
				if ((startX - event.getX() < -100)) {
					if (current > 0) {
						current--;
						setImage();
					}
					break;
				}
				break;

			default:
				break;
			}
			// Consuming every event, including ACTION_DOWN, is what makes the view deliver the
			// later ACTION_UP.
			return true;
		}
	};
	
	private void  setImage(){
		/* 前一种Drawable*/
		layers[0] = image.getDrawable();
		/* 后一种Drawable*/
		layers[1] = new BitmapDrawable(getResources(), bitmaps[current]);
		TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
		image.setImageDrawable(transitionDrawable);
		/* 开始变换图片 */
		transitionDrawable.startTransition(300);
		
	}

}
