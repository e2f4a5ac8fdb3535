/*
 * Adds no behaviour to SlidingDrawer. Both constructors pass context, attributes and style
 * straight through, and there is no constructor without attributes, so it can only be inflated
 * from a layout.
 */
package com.melletra.keywe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The message reply drawer of the call screen. The layout must give it handle and content child
 * ids, or the SlidingDrawer constructor throws.
 */
public class MySlidingDrawer extends SlidingDrawer
{
    public MySlidingDrawer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MySlidingDrawer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
