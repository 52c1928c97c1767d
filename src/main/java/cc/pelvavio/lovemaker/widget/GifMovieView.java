package cc.pelvavio.lovemaker.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The loading view of the players: runs the animation it has as background while it is shown.
 */
public class GifMovieView extends ImageView {

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		Drawable background = getBackground();
		if (background instanceof AnimationDrawable) {
			if (visibility == VISIBLE) {
				((AnimationDrawable) background).start();
			} else {
				((AnimationDrawable) background).stop();
			}
		}
	}
}
