package com.melletra.keywe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

/**
 * Draws count badges over tab 1 (message badge count) and tab 3 (missed calls).
 */
public class MyTabWidget extends TabWidget
{
    private Context mContext;
    private MessageData mMessageData;

    public MyTabWidget(Context context)
    {
        super(context);
        mContext = context;
        mMessageData = MessageData.getInstance(context);
    }

    public MyTabWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        mMessageData = MessageData.getInstance(context);
    }

    public MyTabWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
        mMessageData = MessageData.getInstance(context);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        boolean isInvalidated = super.drawChild(canvas, child, drawingTime);

        // Children that are not tabs keep -1 and get no badge.
        int tabIndex = -1;
        for (int i = 0; i < getTabCount(); i++) {
            if (getChildAt(i) == child) {
                tabIndex = i;
                break;
            }
        }
        int badgeNumber = -1;
        switch (tabIndex) {
            case MainTabView.TAB_MESSAGE:
                badgeNumber = mMessageData.getBadgeNumber();
                break;
            case MainTabView.TAB_HISTORY:
                badgeNumber = Settings.getNumMissedCalls(mContext);
                break;
            default:
                break;
        }
        if (badgeNumber > 0) {
            // Capped at 99 so no more than two digits fit the 28x22 badge.
            if (badgeNumber > 99) {
                badgeNumber = 99;
            }
            // draw badge graphic
            Drawable d = SimpleImageCache.get(getResources(), R.drawable.redcount);
            if (d instanceof BitmapDrawable) {
                // Scaled on every draw. It sits 10 px in from the child's right edge and 10 px
                // down from the widget's top.
                Bitmap badgeBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), 28, 22, true);
                int left = child.getRight()-badgeBitmap.getWidth()-10;
                int top = 10;
                canvas.drawBitmap(badgeBitmap, left, top, new Paint());

                // draw number
                Typeface tf = Typeface.DEFAULT_BOLD;
                Paint tfpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tfpaint.setTypeface(tf);
                tfpaint.setTextSize(16);
                tfpaint.setARGB(255, 255, 255, 255);

                String numberString = Integer.toString(badgeNumber);
                Rect bounds = new Rect();
                tfpaint.getTextBounds(numberString, 0, numberString.length(), bounds);
                // Centers the digits in the badge. Example: text 18 px wide gives left + 14 - 9 -
                // 1 = left + 4.
                canvas.drawText(numberString, left + badgeBitmap.getWidth()/2 - bounds.width()/2 - 1,
                        top + badgeBitmap.getHeight()/2 + bounds.height()/2 - 1, tfpaint);
            }
        }

        return isInvalidated;
    }
}
