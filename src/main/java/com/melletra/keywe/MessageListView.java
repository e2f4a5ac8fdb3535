/*
 * Stores a ghost mode flag and redraws every visible row when it changes. The three constructors
 * only pass through to ListView, so the view can be made in code or inflated from a layout.
 */
package com.melletra.keywe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message list. It keeps the ghost mode flag, in which the adapter hides message bodies, and
 * redraws the visible rows when the flag changes.
 */
public class MessageListView extends ListView
{
    private boolean mGhostMode;

    public MessageListView(Context context)
    {
        super(context);
    }

    public MessageListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MessageListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setGhostMode(boolean ghostMode)
    {
        // Setting the value it already has skips the redraw.
        if (mGhostMode != ghostMode) {
            mGhostMode = ghostMode;
            invalidateViews();
        }
    }
}
