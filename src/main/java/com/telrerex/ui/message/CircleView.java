/*
 * Animates a location marker that drops from the top of the view onto point (sx, sy), then draws a
 * ring with a translucent fill around that point, its radius shrinking from cur_radius to radius.
 * A thread started in the constructor advances height and radius_current every 20 ms and calls
 * postInvalidate. onDraw reads the same fields, draws the circle only once the marker has landed,
 * and sets stop when the target radius is reached.
 */
package com.telrerex.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alrarex.its.R;

/**
 * Drops a location marker onto a point and then draws a circle around it
 * that shrinks down to the target radius.
 */
public class CircleView extends View implements Runnable{
	/**
	 * Y coordinate of the marker's bottom edge, starting at 0 and clamped to sy.
	 */
	private int height;
	private int time;
	private int radius_current;
	private Bitmap bitmap;
	private int radius;

	private int sx,sy;
	
	private volatile boolean stop = false;
	public CircleView(Context context,int x,int y,int radius_,int cur_radius) {
		super(context);
		sx = x;
		sy = y;
		radius_current = cur_radius;
		radius = radius_;
		Drawable icon = getResources().getDrawable(R.drawable.icon_location_me1);
		BitmapDrawable iconDrawable = (BitmapDrawable) icon; 
		bitmap = iconDrawable.getBitmap();
		height = 0;
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(height!=sy){
			canvas.drawBitmap(bitmap, sx - bitmap.getWidth() / 2,height-bitmap.getHeight(), null);
		}else{
			canvas.drawBitmap(bitmap, sx - bitmap.getWidth() / 2, height-bitmap.getHeight(), null);
            Paint paint = new Paint();
			paint.setARGB(0xff, 0x99, 0xcc, 0x33);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5.0f);
            // outline of the circle
            canvas.drawCircle(sx, sy, radius_current, paint);
            paint.setStyle(Paint.Style.FILL);
            // translucent fill of the same circle
    		paint.setARGB(0x1a, 0x99, 0xcc, 0x33);
            canvas.drawCircle(sx,sy, radius_current, paint);
		}
		if(radius_current==radius){
			stop = true;
		}
	}
	private int step = 1;
	@Override
	public void run() {
		while(!Thread.currentThread().isInterrupted() && stop==false){
            try {
            	time = 10;
            	// step grows each tick, so the drop speeds up: heights run 3, 9, 18, 30 as step
            	// goes 1 to 4.
            	height += step*3;
            	if(height>sy){
            		height = sy;
            	}
            	if(height == sy){
            		// The compound assignment truncates the double result to int. For example, 100
            		// - 0.07 × 5 = 99.65 becomes 99, so the radius shrinks by at least 1 per tick.
            		radius_current -= 0.07 * step;
            	}
            	step++;
            	// Clamping makes the equality test below reachable, and a start radius already
            	// under the target jumps straight to it.
            	if(radius_current < radius){
            		radius_current =radius;
            	}
            	if(radius_current == radius){
            		stop = true;
            	}
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            postInvalidate();
        }
	}
}
