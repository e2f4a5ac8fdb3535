/*
 * An EditText that embeds media attachments as image spans; each span is a preview bitmap over a
 * single space followed by a newline. setAttachment resolves a picked content Uri, or a camera.jpg
 * in the message directory when there is none, into type, path and size. It refuses files over the
 * size limit with a dialog and appends the preview through addAttachment. getAttachmentString
 * strips the spans from the text and encodes them as "file,position,type" entries joined by ';',
 * which setTextAndAttachment parses to rebuild text and spans. afterTextChanged and
 * onSelectionChanged keep each span tied to its newline and keep a bare cursor off it.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class SpanEditText extends EditText implements TextWatcher {
    
    /**
     * In insertion order; an entry whose span was removed stays listed with a span start of -1,
     * and every loop skips it until clearAttachments.
     */
    private LinkedList<MediaInfo> mAttachments;
    private Context mContext;
    
    /**
     * In bytes; checked only when picking in setAttachment, not when restoring.
     */
    private final static int MAX_FILE_SIZE = 128000000; // 128M
    
    /**
     * type is a MIME type, file a filesystem path, size in bytes.
     */
    private class MediaInfo {
        public ImageSpan span;
        public String type;
        public String file;
        public long size;
    }
    
    private void init(Context context) {
        mContext = context;
        mAttachments = new LinkedList<MediaInfo>();
        // Listens to its own edits so afterTextChanged can drop spans whose newline is gone.
        addTextChangedListener(this);
    }
    
    public SpanEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SpanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpanEditText(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * Removes each live span and its space and newline from the text, so the text is plain
     * afterwards. Positions are taken after earlier entries are stripped: "hi", an attachment,
     * "yo", an attachment gives "a,2,t;b,4,t" over the text "hiyo".
     */
    public String getAttachmentString() {
        Editable s = getText();
        
        StringBuffer attachments = new StringBuffer();
        
        for (MediaInfo item : mAttachments) {
            int start = s.getSpanStart(item.span);
            int end = s.getSpanEnd(item.span);
            
            if (-1 != start) {
                if (attachments.length() > 0) {
                    attachments.append(";");
                }
                attachments.append(item.file).append(",").append(Integer.toString(start)).append(",").append(item.type);
                
                s.removeSpan(item.span);
                // end + 1 also removes the newline that follows the spanned space.
                s.replace(start, end + 1, "");
            }
        }
        
        return attachments.toString();
    }
    
    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        final String authority = uri.getAuthority();
        return "com.android.providers.media.documents".equals(authority)
                || "media".equals(authority);
    }
    
    private MediaInfo getContentFromUrl(ContentResolver cr, Uri dataUri) {
        MediaInfo mediaInfo = null;
        
        String projection[] = {
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE
        };
        
        // From KitKat on, only media-provider Uris are queried; any other Uri yields null, and
        // setAttachment adds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isMediaDocument(dataUri)) {
            return mediaInfo;
        }
        
        Cursor cursor = cr.query(dataUri, projection, null, null, null);
        
        if (null != cursor) {
            // These throw if the provider lacks a column; nothing here catches it.
            int column_mime_type = cursor.getColumnIndexOrThrow(projection[0]);
            int column_data = cursor.getColumnIndexOrThrow(projection[1]);
            int column_size = cursor.getColumnIndexOrThrow(projection[2]);
            
            // Only the first row is read.
            if (cursor.moveToFirst()) {
                mediaInfo = new MediaInfo();
                mediaInfo.type = cursor.getString(column_mime_type);
                mediaInfo.file = cursor.getString(column_data);
                mediaInfo.size = cursor.getLong(column_size);
            }
            cursor.close();
        }
        
        // When DATA is empty, the document id ("image:42") names a media table and row, and the
        // second query looks up that row's _id.
        if (null != mediaInfo && null == mediaInfo.file && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String docId = DocumentsContract.getDocumentId(dataUri);
            final String[] split = docId.split(":");
            final String type = split[0];

            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            
            if (null != contentUri) {
                cursor = cr.query(contentUri, projection, "_id=?", new String[]{split[1]}, null);
                if (null != cursor) {
                    // Only the path is refreshed; type and size keep the first query's values.
                    int column_index = cursor.getColumnIndex(projection[1]);
                    
                    if (cursor.moveToFirst()) {
                        mediaInfo.file = cursor.getString(column_index);
                    }
                    cursor.close();
                }
            }
        }
        
        return mediaInfo;
    }
    
    /**
     * Shows a dialog as a side effect and returns false; a size equal to the limit passes.
     */
    private boolean isFit(Context ctx, long size) {
        boolean flag = true;
        
        if (size > MAX_FILE_SIZE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(R.string.alertFileSizeTitle));
            builder.setMessage(ctx.getString(R.string.alertFileSize));
            builder.setPositiveButton(ctx.getString(R.string.buttonOK), null);
            AlertDialog alert = builder.create();
            alert.show();
            flag = false;
        }
        
        return flag;
    }
    
    private boolean addAttachment(MediaInfo mediaInfo, int previewSize) {
        boolean ret = false;
        
        // The major type picks the preview kind, e.g. "video/mp4" gives "video"; a type without
        // '/' is passed whole.
        String[] types = mediaInfo.type.split("/");
        Bitmap preview = ImageUtil.getFilePreview(mContext, true, types[0], mediaInfo.file, previewSize, false, false);
        
        if (null != preview) {
            if ("audio".equals(types[0])) {
                // Every audio attachment is recorded as audio/3gpp, whatever its source type.
                mediaInfo.type = "audio/3gpp";
            }
            Editable s = getText();
            ImageSpan span = new ImageSpan(mContext, preview);
            // Appended at the end of the text, not at the cursor.
            s.append(" \n");
            /*
             * The image span covers the appended space; the newline after it
             * marks the end of the attachment.
             */
            s.setSpan(span, s.length() - 2, s.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            mediaInfo.span = span;
            // The list grows only when a preview was built; otherwise the text is untouched and
            // false is returned.
            mAttachments.add(mediaInfo);
            
            ret = true;
        }
        
        return ret;
    }
    
    public boolean setAttachment(Intent data, int previewSize) {
        boolean ret = false;
        
        Uri dataUri = null;
        MediaInfo mediaInfo = null;
        
        // Without a message directory nothing is attached.
        String dir = Utils.getMessageFilePath(mContext);
        
        if (null != dir) {
            if (null != data) {
                dataUri = data.getData();
            }
            
            if (null != dataUri) {
                ContentResolver cr = mContext.getContentResolver();
                
                mediaInfo = getContentFromUrl(cr, dataUri);
            } else {
                // A result with no Uri is treated as a camera capture at this fixed path.
                String camFile = dir + "/" + "camera.jpg";
                File camFileHandler = new File(camFile);
                if (camFileHandler.exists()) {
                    mediaInfo = new MediaInfo();
                    mediaInfo.file = camFile;
                    mediaInfo.type = "image/jpeg";
                    mediaInfo.size = camFileHandler.length();
                }
            }
            
            // mediaInfo is null for an unsupported Uri, an empty query or a missing camera file.
            if (null != mediaInfo && isFit(mContext, mediaInfo.size)) {
                ret = addAttachment(mediaInfo, previewSize);
            }
        }
        
        return ret;
    }
    
    /**
     * Empties only the list; spans already in the text stay but are no longer tracked.
     */
    public void clearAttachments() {
        mAttachments.clear();
    }
    
    public void setTextAndAttachment(String text, String attachments, int previewSize) {
        Editable s = getText();
        
        if (attachments.length() != 0) {
            int last = 0;
            // A file may hold ',' or ';': an entry ends only after ",pos,type", and its type and
            // position follow its last two commas.
            String[] listAttachments = attachments.split("(?<=,\\d{1,9},[^,;]{1,99});");
            for(String item : listAttachments) {
                // For "a,b.jpg,12,image/jpeg" the file is "a,b.jpg", the position 12 and the type
                // "image/jpeg".
                int typeAt = item.lastIndexOf(','), posAt = item.lastIndexOf(',', typeAt - 1);
                String file = item.substring(0, posAt);
                String type = item.substring(typeAt + 1);
                int pos = Integer.valueOf(item.substring(posAt + 1, typeAt));
                String stringPart = "";
                // A position behind the text already used adds no text before that attachment.
                if (pos >= last) {
                    // A position past the end of text throws, so text and positions must come from
                    // the same getAttachmentString call.
                    stringPart = text.substring(last, pos);
                    last += stringPart.length();    
                }
                s.append(stringPart);
                MediaInfo mediaInfo = new MediaInfo();
                mediaInfo.file = file;
                mediaInfo.type = type;
                // Size is read from disk, 0 if the file is missing. There is no limit check here,
                // and if no preview can be built the attachment is left out while the text keeps
                // its place.
                mediaInfo.size = new File(file).length();
                this.addAttachment(mediaInfo, previewSize);
            }
            s.append(text.substring(last, text.length()));
        } else {
            s.append(text);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (null != mAttachments) {
            // Only a bare cursor is moved; range selections are left alone.
            if (selStart == selEnd) {
                Editable s = getText();
                for (MediaInfo item : mAttachments) {
                    int start = s.getSpanStart(item.span);
                    int end = s.getSpanEnd(item.span);
                    
                    if (-1 != start && -1 != end && selStart >= start && selStart <= end) {
                        // A cursor on or inside a span jumps past its newline, e.g. span 5–6 sends
                        // it to 7; the nested call then sees 7, outside the span, and stops.
                        setSelection(end + 1);
                    }
                }
            }
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Drops any span whose next character is no longer '\n', e.g. after the user deletes the
        // newline behind it.
        for(Iterator<MediaInfo> iter = mAttachments.iterator();iter.hasNext();) {
            MediaInfo item = iter.next();
            int start = s.getSpanStart(item.span);
            int end = s.getSpanEnd(item.span);
            
            if (-1 != start && -1 != end && (s.length() <= end || '\n' != s.charAt(end))) {
                s.removeSpan(item.span);
                // The span is removed before replace, which re-runs this watcher; that nested pass
                // sees start -1 for this entry and skips it.
                s.replace(start, end, "");
            }
        }
    }
}
