package com.zallevia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A drawing pad: each touch gesture adds to one Path, drawn with a 5 px black stroke.
 */
public class SignatureView extends View {
	Path path = new Path();
	Paint paint = new Paint();

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN starts a new stroke; every other action, UP and CANCEL included, draws
		// a line to the touch point.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(event.getX(), event.getY());
		} else {
			path.lineTo(event.getX(), event.getY());
		}
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	// The signature drawn so far, as a PNG on white
	public byte[] getBytes() {
		Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// White first, as a new ARGB_8888 bitmap is transparent; draw then paints the path over
		// it.
		canvas.drawColor(Color.WHITE);
		draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
