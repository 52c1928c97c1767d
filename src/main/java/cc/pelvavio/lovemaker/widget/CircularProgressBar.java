/*
 * Sets up three paints in the constructor: a gray full track and a base-colour arc, both with an 8
 * dp stroke, and centered text at 20 sp. setProgress clamps its value to 0..100 and setTitle
 * replaces the label; both redraw. onDraw paints the track, then the arc over it, then the text.
 */
package cc.pelvavio.lovemaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cc.pelvavio.lovemaker.R;

/**
 * A ring that fills clockwise with the progress (0 to 100), with a title in its middle.
 */
public class CircularProgressBar extends View {

	private int progress;
	private String title = "";
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float stroke = 8 * getResources().getDisplayMetrics().density;
		track.setStyle(Paint.Style.STROKE);
		track.setStrokeWidth(stroke);
		track.setColor(getResources().getColor(R.color.GrayForText));
		arc.setStyle(Paint.Style.STROKE);
		arc.setStrokeWidth(stroke);
		arc.setColor(getResources().getColor(R.color.BaseColor));
		text.setColor(getResources().getColor(R.color.textColor));
		text.setTextAlign(Paint.Align.CENTER);
		text.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Strokes are centered on their path, so insetting by half the stroke width keeps the
		// thick ring inside the view.
		float half = track.getStrokeWidth() / 2;
		bounds.set(half, half, getWidth() - half, getHeight() - half);
		canvas.drawArc(bounds, 0, 360, false, track);
		// -90 puts the start at twelve o'clock; progress 25 sweeps 360 * 25 / 100 = 90 degrees, to
		// three o'clock.
		canvas.drawArc(bounds, -90, 360 * progress / 100f, false, arc);
		// ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// to center the glyphs vertically.
		canvas.drawText(title, getWidth() / 2f,
				getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
	}
}
