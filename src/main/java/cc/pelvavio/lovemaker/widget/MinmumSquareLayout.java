/*
 * A RelativeLayout that forces itself into a square of its smaller available side. It first takes
 * the default sizes from both specs, picks the smaller, then measures again through RelativeLayout
 * with that size as an exact spec for both dimensions.
 */
package cc.pelvavio.lovemaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MinmumSquareLayout extends RelativeLayout {

	public MinmumSquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MinmumSquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MinmumSquareLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 0 as default, an unspecified spec yields 0; e.g. 1080x1500 becomes 1080x1080.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
		        getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();		
		int size = childWidthSize<childHeightSize?childWidthSize:childHeightSize;
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		heightMeasureSpec = widthMeasureSpec;
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
