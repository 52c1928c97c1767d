package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's attacher, written from the app's calls. The image is first fitted to
 * the view by the scale type (the base); the display matrix is what the user's drags and pinches
 * add on top, never zooming out of the base and never uncovering the view when the image covers
 * it. Listeners hear of the displayed rectangle after each change, and once the base is known.
 */
public class PhotoViewAttacher implements View.OnTouchListener,
		ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF rect);
	}

	public interface OnDrawableSetFinishListener {
		void onDrawableSetfinish();
	}

	private final ImageView view;
	private final Matrix base = new Matrix();
	private final Matrix user = new Matrix();
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	private OnMatrixChangedListener matrixListener;
	private OnDrawableSetFinishListener drawableListener;
	private boolean baseReady;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector dragDetector;

	public PhotoViewAttacher(ImageView imageView) {
		view = imageView;
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setOnTouchListener(this);
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
		scaleDetector = new ScaleGestureDetector(view.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						user.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
								detector.getFocusX(), detector.getFocusY());
						apply();
						return true;
					}
				});
		dragDetector = new GestureDetector(view.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						user.postTranslate(-dx, -dy);
						apply();
						return true;
					}
				});
		onGlobalLayout();
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		baseReady = false;
		onGlobalLayout();
	}

	public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}

	/**
	 * Called once the image has been fitted to the laid-out view, at once if it already is.
	 */
	public void setOnDrawableSetFinishListener(OnDrawableSetFinishListener listener) {
		drawableListener = listener;
		if (baseReady) {
			listener.onDrawableSetfinish();
		}
	}

	public void setDisplayMatrix(Matrix matrix) {
		user.set(matrix);
		apply();
	}

	public Matrix getDisplayMatrix() {
		return new Matrix(user);
	}

	/**
	 * Where the image stands in the view now.
	 */
	private RectF getDisplayRect() {
		Drawable d = view.getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix().mapRect(rect);
		return rect;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		dragDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onGlobalLayout() {
		Drawable d = view.getDrawable();
		if (baseReady || d == null || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		float vw = view.getWidth(), vh = view.getHeight();
		float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		float scale = scaleType == ImageView.ScaleType.CENTER_CROP ? Math.max(vw / dw, vh / dh)
				: Math.min(vw / dw, vh / dh);
		base.setScale(scale, scale);
		base.postTranslate((vw - dw * scale) / 2, (vh - dh * scale) / 2);
		baseReady = true;
		view.setImageMatrix(drawMatrix());
		if (drawableListener != null) {
			drawableListener.onDrawableSetfinish();
		}
	}

	private Matrix drawMatrix() {
		Matrix m = new Matrix(base);
		m.postConcat(user);
		return m;
	}

	private void apply() {
		if (view.getDrawable() == null) {
			return;
		}
		float[] values = new float[9];
		user.getValues(values);
		if (values[Matrix.MSCALE_X] < 1) {
			user.postScale(1 / values[Matrix.MSCALE_X], 1 / values[Matrix.MSCALE_X]);
		}
		RectF rect = getDisplayRect();
		float vw = view.getWidth(), vh = view.getHeight();
		float dx = 0, dy = 0;
		if (rect.width() >= vw) {
			dx = rect.left > 0 ? -rect.left : rect.right < vw ? vw - rect.right : 0;
		}
		if (rect.height() >= vh) {
			dy = rect.top > 0 ? -rect.top : rect.bottom < vh ? vh - rect.bottom : 0;
		}
		user.postTranslate(dx, dy);
		view.setImageMatrix(drawMatrix());
		if (matrixListener != null) {
			matrixListener.onMatrixChanged(getDisplayRect());
		}
	}
}
