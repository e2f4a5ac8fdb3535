/*
 * Looks up a contact's display name, optional ringtone and photo off the UI thread, from a lookup
 * key or an address, and hands them to weakly held views. createTask packs the arguments into
 * ContactQueryTaskInfo and starts the task. doInBackground resolves the contact and publishes the
 * name and ringtone as progress, then returns the photo bitmap. The UI-thread callbacks set the
 * text, play the ringtone and set the image only while the views are still reachable.
 */
package com.melletra.keywe;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ContactQueryTask extends AsyncTask<ContactQueryTaskInfo, Object, Bitmap> {

  /**
   * Set in doInBackground from the task info and read later in the UI-thread callbacks.
   */
  WeakReference<TextView> mTextViewRef  = null;
  WeakReference<ImageView> mImageViewRef = null;

  @Override
  protected Bitmap doInBackground(ContactQueryTaskInfo... infos) {
    ContactQueryTaskInfo info = infos[0];
    ContentResolver cr = info.context.getContentResolver();
    String displayName = null;
    String lookupKey = null;
    Uri ringtoneUri = null;

    mTextViewRef = info.textViewRef;
    mImageViewRef = info.imageViewRef;

    // In lookup-key mode only the name is fetched, and no ringtone is ever chosen.
    if (info.isLookupKey) {
      lookupKey = info.keyOrAddress;
      displayName = 
          ContactUtil.getNameFromKey(cr, lookupKey);
    } else {
      displayName = info.keyOrAddress;

      // Update its text with the SIP Address since we are searching
      // in the database...
      publishProgress(info.context, displayName, null);

      Cursor cursor = null;

      try {
        cursor = ContactUtil.getContactFromSipAddress(cr, info.keyOrAddress);
        if (cursor != null && cursor.moveToFirst() == true) {
          int colIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
          if (-1 != colIndex) {
            displayName = cursor.getString(colIndex);
          }
          // Uses the contact's custom ringtone, or the system default when the contact has none;
          // the default is also used when no contact matches.
          if (info.playRingtone) {
            colIndex = cursor.getColumnIndex(Contacts.CUSTOM_RINGTONE);
            String ringtone = null;

            if (-1 != colIndex) {
              ringtone = cursor.getString(colIndex);
            }

            if (ringtone != null) {
              ringtoneUri = Uri.parse(ringtone);
            } else {
              ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
            }
          }

          colIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
          if (-1 != colIndex) {
            lookupKey = cursor.getString(colIndex);
          }
        } else if (info.playRingtone) {
          ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    // The second, final update. The ringtone may be null, and the name falls back to the address
    // when no contact matched.
    publishProgress(info.context, displayName, ringtoneUri);

    return ContactUtil.getContactPhoto(cr, lookupKey, info.imageSize);
  }

  /**
   * The values arrive in the order context, name, ringtone URI, as passed to publishProgress.
   */
  protected void onProgressUpdate(Object... results) {
    Context context = (Context) results[0];
    String name = (String) results[1];
    Uri ringtoneUri = (Uri) results[2];

    TextView textView = mTextViewRef.get();
    if (name != null && textView != null) {
      textView.setText(name);
    }

    if (ringtoneUri != null) {
      SoundPlayer.playRingtone(context, ringtoneUri);
    }
  }

  protected void onPostExecute(Bitmap image) {

      ImageView imageView = mImageViewRef.get();

      if (image != null && imageView != null) {
        imageView.setImageBitmap(image);
      }
  }


  public static ContactQueryTask createTask(Context context, TextView textView,
      String key, boolean isLookupKey, ImageView imageView, int imageSize, boolean shouldPlayRingtone) {

    ContactQueryTaskInfo info = new ContactQueryTaskInfo();

    // The application context is stored, so the task does not keep the calling activity reachable.
    info.context = context.getApplicationContext();
    info.textViewRef = new WeakReference<TextView>(textView);
    info.keyOrAddress = key;
    info.isLookupKey = isLookupKey;
    info.imageViewRef = new WeakReference<ImageView>(imageView);
    info.imageSize = imageSize;
    info.playRingtone = shouldPlayRingtone;

    ContactQueryTask task = new ContactQueryTask();
    task.execute(info);

    return task;
  }
}
