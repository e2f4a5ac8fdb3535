/*
 * Animates colored squares on a transparent surface from a background thread. While a finger is
 * down, it also shows a round window onto a snapshot of a background view. surfaceCreated builds
 * the particle array once and starts run, which loops myDraw until mStopThread is set or no canvas
 * is returned. surfaceDestroyed blocks on the array's monitor until run clears mDrawingThread.
 * Touch handling on the UI thread sets the ghost flag, finger position and snapshot that myDraw
 * reads. A quick horizontal swipe or a 5 s timer hides the parent view.
 */
package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Random;

public class ParticleView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private Random mRng = new Random();
	
	private Particle mParticles[];
	private int mWidth;
	private int mHeight;
	/**
	 * Volatile so the drawing loop sees the value written by surfaceDestroyed on the UI thread; it
	 * starts true so nothing runs before surfaceCreated.
	 */
	private volatile boolean mStopThread = true;
	/**
	 * Cleared by run under the mParticles monitor, which is the condition surfaceDestroyed waits
	 * for.
	 */
	private Thread mDrawingThread;
	
	private boolean mGhostMode;
	private Bitmap mBgBitmap;
	private WeakReference<View> mBgViewRef;
	private float startX;
	private float startY;
	private long startTime;
	private float xPos;
	private float yPos;
	private View mSelf;

	/**
	 * Handler() binds to the looper of the thread that constructs the view, so both runnables run
	 * there; they cast this view's parent to View.
	 */
	final Handler mDismissHandler = new Handler();
	Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {

			((View) mSelf.getParent()).setVisibility(View.GONE);
		}
	};
	
	final Handler mIdleHandler = new Handler();
	Runnable mIdleRunnable = new Runnable() {
		@Override
		public void run() {
			((View) mSelf.getParent()).setVisibility(View.VISIBLE);
		}
	};
	
	private Paint mGlassPaint;
	private boolean mRepeat;
	
	public ParticleView(Context context, View v, boolean repeat) {
		super(context);
		
		SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);

        mGlassPaint = new Paint();
        // SRC makes the snapshot replace the particle pixels inside the clip, alpha included,
        // instead of blending over them.
        mGlassPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mBgViewRef = new WeakReference<View>(v);
        
        mSelf = this;
        mRepeat = repeat;

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mGhostMode = false;
				long end = System.currentTimeMillis();
				// A swipe needs more than 300 px across, under 200 px vertically, within 800 ms;
				// e.g. 350 px across, 50 px down in 400 ms hides the parent at once.
				if (300 < Math.abs(startX - x) && 200 > Math.abs(startY - y) && 800 > end - startTime) {
					((View) this.mSelf.getParent()).setVisibility(View.GONE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The ghost circle is centered here only; ACTION_DOWN does not set xPos and yPos,
				// so before the first move the circle sits at the previous gesture's last
				// position.
				xPos = x;
				yPos = y;
				break;
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				startTime = System.currentTimeMillis();
				
				if (mBgBitmap != null) {
					mBgBitmap.recycle();
				}
				// mWidth and mHeight come from onSizeChanged; createBitmap needs both positive.
				mBgBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				Canvas bgCanvas = new Canvas(mBgBitmap);
				View bgView = mBgViewRef.get();
				bgView.draw(bgCanvas);
				mGhostMode = true;
				if (!mRepeat) {
					// Each press in non-repeat mode posts another hide 5 s later; earlier posts
					// are not removed.
					mDismissHandler.postDelayed(mDismissRunnable, 5000);
				}
				break;
		}
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		mWidth = w;
		mHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Removing the pending runnable first keeps a single countdown, so the parent reappears 10 s
	 * after the last call.
	 */
	public void resetIdleTimer() {
		if (mRepeat) {
			mIdleHandler.removeCallbacks(mIdleRunnable);
			mIdleHandler.postDelayed(mIdleRunnable, 10000);
		}
	}
	
	public class Particle
	{
		Rect rect;
		Paint paint;
		Matrix matrix;
		
		float xpos;
		float ypos;
		float scale;
		float age;
		float birthtime;
		float lifetime;
		
		public Particle(Random r)
		{
			rect = new Rect();
			paint = new Paint();
			init(r);
		}
		
		public void init(Random r)
		{
			
			// nextInt needs a positive bound, so particles can only be built after onSizeChanged
			// has set a nonzero size.
			xpos = r.nextInt(mWidth);
			ypos = r.nextInt(mHeight);
			
			scale = 0.0f;
			age = 0.0f;
			lifetime = 5 + (r.nextInt(5));
			
			birthtime = 0 + (r.nextInt(5));
			
			paint.setARGB(255, r.nextInt(255), r.nextInt(255), r.nextInt(255));
			
		}
		
		public boolean update(Random r)
		{
			final float framePeriod = 0.02f;			
			final float maxscale = 50;
			final float scaleSpeed = 0.030f;
			
			// birthtime (0 to 4) drops 0.05 per frame, so 4 waits about 80 frames with nothing
			// drawn.
			if (0 < birthtime) {
				birthtime -= 0.05f;
				
				return false;
			}
			
			// age gains 0.02 per frame, so a lifetime of 5 lasts 250 frames and 9 lasts 450; on
			// death init gives a new spot and color.
			age += framePeriod;
            if (age >= lifetime) {
                init(r);
                return false;
            }

            // Linear fade: lifetime 5 at age 2.5 gives 0.5, alpha 127.
            float normalizedAge = (lifetime - age) / lifetime;
		    int alpha = (int) (normalizedAge * 255);
            paint.setAlpha(alpha);

            scale += scaleSpeed / 2;
            // Half-side grows 25 times scale; after 100 frames scale is 1.5, so the square is
            // about 74 px wide around a fixed center.
            int currscale = (int) (maxscale * scale / 2);
            
            rect.left = (int) (xpos - currscale);
            rect.right = (int) (xpos + currscale);
            rect.top = (int) (ypos - currscale);
            rect.bottom = (int) (ypos + currscale);
			return true;
		}
		
	}	
	
	private int pixelFromDp(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		// 100 dp at density 2.0 gives 200.5, truncated to 200.
		return (int) (dp * scale + 0.5f);
	}
	
	private void myDraw(Canvas canvas) 
	{
		if (null != canvas)
		{
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			for (Particle p: mParticles)
			{
				canvas.save();
				// update advances the particle even when it returns false, so every particle ages
				// once per frame.
				if (p.update(mRng)) {
					canvas.drawRect(p.rect, p.paint);
				}
				canvas.restore();
			}
			
			if (mGhostMode) {
				Path path = new Path();
				path.addCircle(this.xPos, this.yPos, pixelFromDp(100), Path.Direction.CCW);
				canvas.clipPath(path);
				canvas.drawBitmap(mBgBitmap, 0, 0, mGlassPaint);
			}
			
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Particles survive a destroyed surface, so a recreated surface resumes the same
		// animation.
		if (null == mParticles)
		{
			final int numparticles = 20;
			mParticles = new Particle[numparticles];
			
			for (int i = 0; i < mParticles.length; i++) {
				mParticles[i] = new Particle(mRng);
			}	
		}
		mStopThread = false;
		mDrawingThread = new Thread(this);
		mDrawingThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		  mStopThread = true;
		  try {
				// wait releases the monitor, letting run enter its final block, clear
				// mDrawingThread and notify; the loop rechecks after each wakeup.
				synchronized (mParticles) {
	                while (null != mDrawingThread) mParticles.wait(); 
	            }
		  } catch (InterruptedException e) {
			e.printStackTrace();
		  } finally {
			  if (mBgBitmap != null) {
				  mBgBitmap.recycle();
			  }
		  }		
	}

	@Override
	public void run() {

		SurfaceHolder holder = getHolder();
		final long period = 5;
		
		while (!mStopThread)
		{
			// lockCanvas returns null when the surface is not valid, which ends the loop.
			Canvas c = holder.lockCanvas();
			if (null != c) {
				synchronized (holder) {
					myDraw(c);
				}
				
				holder.unlockCanvasAndPost(c);	
				
				try {
					Thread.sleep(period);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
			else {
				break;
			}
		}
		
        // Wakes surfaceDestroyed, which waits on the same array until the thread is gone.
        synchronized (mParticles) {
            mDrawingThread = null;
            mParticles.notifyAll();
        }
	}
}
