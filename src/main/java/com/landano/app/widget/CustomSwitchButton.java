/*
 * A compact switch drawn entirely in onDraw. CompoundButton supplies the checked state and flips
 * it on each click, and onDraw reads isChecked() to pick the track colour and the knob's side. Its
 * default size is fixed in dp in onMeasure.
 */
package com.landano.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a tap toggles it. Drawn as a rounded track, green when on and grey when off,
 * with a white knob at the right or left end.
 */
public class CustomSwitchButton extends CompoundButton {
	/**
	 * Reused for every draw instead of being allocated in onDraw; anti-aliasing smooths the round
	 * edges.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomSwitchButton(Context context) {
		this(context, null);
	}

	public CustomSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable so a tap reaches CompoundButton's performClick, which toggles the checked
		// state.
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Default size is 52 x 30 dp, e.g. 104 x 60 px at density 2. resolveSize takes an exact
		// size from the layout as it is and caps the default at an at-most limit.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Using half the height as the corner radius turns the track's ends into full semicircles.
		float radius = h / 2;
		paint.setColor(isChecked() ? Color.rgb(0x6E, 0xA3, 0x0D) : Color.rgb(0xB0, 0xB0, 0xB0));
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		paint.setColor(Color.WHITE);
		// The knob's centre sits one radius in from the right end when on and from the left end
		// when off; radius - 3 leaves a 3 px band of track colour around it. super.onDraw is not
		// called, so CompoundButton's own text and button drawable are never painted.
		canvas.drawCircle(isChecked() ? w - radius : radius, radius, radius - 3, paint);
	}
}
