package com.melletra.keywe;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

// Simple struct to store the informations to search contact for

public class ContactQueryTaskInfo {
  /**
   * Application context. The views are weak references and may already be collected.
   */
  Context context;
  WeakReference<TextView> textViewRef;
  String keyOrAddress;
  boolean isLookupKey;
  WeakReference<ImageView> imageViewRef;
  int imageSize;
  boolean playRingtone;
}
