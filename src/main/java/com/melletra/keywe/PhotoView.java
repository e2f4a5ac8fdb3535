/*
 * Shows the assigned bitmap as a square photo with rounded corners and a translucent dark border,
 * cached after the first draw. setImageBitmap stores the image and drops the cache. onDraw then
 * builds the cache at the smaller of width and height: createFramedPhoto masks the image, and
 * createFrame supplies the ring overlay. With no bitmap set, drawing falls back to ImageView.
 */
package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private Bitmap mImage;
	private Bitmap mFramedPhoto;

	
	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context) {
		super(context);
		
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		mFramedPhoto = null;
		super.setImageBitmap(bm);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (null == mImage) {
			super.onDraw(canvas);
		}
		else {
			if (null == mFramedPhoto) {
				// The square is drawn at the top-left corner, not centered.
				mFramedPhoto = createFramedPhoto(Math.min(getWidth(), getHeight()));
			}
			canvas.drawBitmap(mFramedPhoto, 0, 0, null);
		}
	}
	
    private Bitmap createFramedPhoto(int size) {

        Drawable imageDrawable = new BitmapDrawable(mImage);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final RectF outerRect = new RectF(0, 0, size, size);
        // A 360 px square gets 20 px corners.
        float radius = size / 18.0f;
        // make a rounded rectangle
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        
        canvas.drawRoundRect(outerRect, radius, radius, paint);
        // The red rounded rect is only a mask; restoring the layer applies SRC_IN, keeping image
        // pixels only where the mask has alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // draw the drawable on the canvas
        imageDrawable.setBounds(0, 0, size, size);
        canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
        imageDrawable.draw(canvas);
        canvas.restore();
                      
        // draw a drop shadow around the photo to give it depth
        Bitmap shadowBitmap = createFrame(size);
        canvas.drawBitmap(shadowBitmap, 0, 0, null);

        return output;
    }
    
    private
    Bitmap createFrame(int size) {
    	
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OUT keeps the source only where the destination is transparent, so on the empty
        // bitmap the first rect is drawn as is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        
    	RectF outer = new RectF(0, 0, size, size);
    	float radius = size / 18.0f;
    	paint.setColor(Color.BLACK);
    	paint.setAlpha(150);
    	canvas.drawRoundRect(outer, radius, radius, paint);
    	
    	final int shadowWidth = 15;
    	int innerEdge = size - shadowWidth;
    	// For size 360 the inner rect spans 15 to 345 with radius 345 / 18, about 19.2.
    	RectF inner = new RectF(shadowWidth, shadowWidth, innerEdge, innerEdge);
    	float innerRadius = innerEdge / 18.0f;
    	// Drawing a transparent color with SRC_OUT writes zero alpha, clearing the inside and
    	// leaving a 15 px black ring at alpha 150.
    	paint.setColor(Color.TRANSPARENT);
    	canvas.drawRoundRect(inner, innerRadius, innerRadius, paint);  
        
    	return output;
    }
}
