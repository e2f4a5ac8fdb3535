/*
 * Handles message attachments: it turns an attachment list string into message text with inline
 * preview icons, opens or saves attachment files by MIME type, and builds the capture and pick
 * actions for new attachments. getTextWithAttachments cuts the list into entries, slices the
 * message at each entry's position, and asks getSpannable for each icon, whose clicks go back to
 * the caller's Attachment. showActionDialog sends its two choices to viewFile and saveFile, and
 * saveFile copies into a new file from createFile. getAttachmentIntent and createAttachmentMenu
 * offer the same photo, audio and video actions, and both direct camera photos to camera.jpg under
 * the message file path.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageMedia {

    /**
     * Chooses a viewer from the major type, the part before '/': "video/mp4" starts VideoPlayer
     * with the path under "video_file_path", and both "audio" and "x-audio" go to AudioPlayer. Any
     * other type goes to the system ACTION_VIEW with a file URI and the full type. If no activity
     * can take the intent, the trace is printed and nothing else happens.
     */
    public static void viewFile(Context ctx, String path, String type) {
        Intent i;
        String[] sType = type.split("/");
        if ("image".equals(sType[0])) {
            i = new Intent(ctx, ImageViewer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("image_file_path", path);
        } else if ("video".equals(sType[0])) {
            i = new Intent(ctx, VideoPlayer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("video_file_path", path);
        } else if ("audio".equals(sType[0])) {
            i = new Intent(ctx, AudioPlayer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("audio_file_path", path);
        } else if ("x-audio".equals(sType[0])) {
            i = new Intent(ctx, AudioPlayer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("audio_file_path", path);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            i.setDataAndType(uri, type);
        }
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes an empty file in the public Downloads directory, named as type, then a
     * "yyyyMMdd_HHmmss" timestamp, then "." and the extension. For example, "image" and "png" give
     * a name like "image<timestamp>.png". Returns the absolute path, or null when the file cannot
     * be created.
     */
    private static String createFile(String type, String extension) {
        String storageDir = Environment.DIRECTORY_DOWNLOADS;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fname = type + timeStamp + "." + extension;
        File file = new File(Environment.getExternalStoragePublicDirectory(storageDir), fname);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The type must contain '/', because the subtype becomes the file extension: "image/png" is
     * saved as a .png file. If createFile returns null, nothing is copied and no message is shown.
     */
    private static void saveFile(Context ctx, String path, String type) {
        String[] sType = type.split("/");
        String to = createFile(sType[0], sType[1]);
        if (to != null) {
            if (!Utils.copyFile(path, to)) {
                // A failed copy leaves no partial file and is not shown as saved.
                new File(to).delete();
                Toast.makeText(ctx, ctx.getString(R.string.alertAttachmentError), Toast.LENGTH_SHORT).show();
                return;
            }
            // The media scanner broadcast lets gallery and music apps find the saved copy.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(to);
            Uri contentUri = Uri.fromFile(f);
            intent.setData(contentUri);
            ctx.sendBroadcast(intent);
            Toast.makeText(ctx, ctx.getString(R.string.alertFileSaved), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a two-item list, Open and Save, for one attachment file. The chosen item acts on the
     * same path and type that were passed in here.
     */
    public static void showActionDialog(final Context ctx, final String path, final String type) {
        CharSequence[] items = new CharSequence[] {
                ctx.getString(R.string.alertFileActionOpen),
                ctx.getString(R.string.alertFileActionSave) };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setItems(items, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the order of items: 0 opens, 1 saves.
                switch (which) {
                case 0:
                    viewFile(ctx, path, type);
                    break;
                case 1:
                    saveFile(ctx, path, type);
                    break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Each entry in attach reads "file,pos,type", and entries are joined by ';'. Here
     * "a;b.jpg,5,image/jpeg;c.mp4,11,video/mp4" splits only after "image/jpeg", so the first file
     * is "a;b.jpg". The lookbehind allows positions of up to 9 digits and types of up to 99
     * characters. attach needs at least one well-formed entry, and each position must be no larger
     * than msg's length.
     */
    public static CharSequence getTextWithAttachments(Context ctx, boolean left, String msg, String attach, int previewSize, boolean isDownloadFailure, Attachment attacher) {
        CharSequence text = "";
        int pos = 0;
        // A file may hold ',' or ';': an entry ends only after ",pos,type", and its type and
        // position follow its last two commas.
        String[] aList = attach.split("(?<=,\\d{1,9},[^,;]{1,99});");
        for (String a : aList) {
            int typeAt = a.lastIndexOf(','), posAt = a.lastIndexOf(',', typeAt - 1);
            String aFile = a.substring(0, posAt);
            int aPos = Integer.valueOf(a.substring(posAt + 1, typeAt));
            String aType = a.substring(typeAt + 1);
            String sMsg = "";
            // pos counts how much of msg has been output so far. With msg "hello world" and
            // positions 5 and 11, the result is "hello", icon, " world", icon. A position below
            // pos adds no text, so that icon follows the previous one directly.
            if (aPos >= pos) {
                sMsg = msg.substring(pos, aPos);
                pos += sMsg.length();
            }
            SpannableString s = getSpannable(ctx, left, aType, aFile, previewSize, isDownloadFailure, false, attacher);
            CharSequence audioLen = "";
            // Only voice notes with type "x-audio/mp4" get their running time shown after the
            // icon.
            if ("x-audio/mp4".equals(aType)) {
                audioLen = getAudioDuration(aFile);
            }
            text = TextUtils.concat(text, sMsg, s, audioLen);
        }
        // Appends whatever text follows the last attachment position, which may be empty.
        return TextUtils.concat(text, msg.substring(pos, msg.length()));
    }

    /**
     * Returns " \n" with an icon over the space only, from 0 to length-1, so the newline puts the
     * text after the icon on its own line. When ImageUtil gives a preview, the icon is also
     * clickable and reports file, type and viewOnly to attacher.onFileClick.
     * getTextWithAttachments always passes viewOnly as false.
     */
    private static SpannableString getSpannable(Context ctx, boolean left, String type, String file,
            int previewSize, boolean isDownloadFailure, boolean viewOnly, final Attachment attacher) {
        SpannableString s = new SpannableString(" \n");
        String[] sType = type.split("/");
        Bitmap thumb = ImageUtil.getFilePreview(ctx, left, sType[0], file, previewSize, isDownloadFailure, true);
        if (thumb != null) {
            ImageSpan icon = new ImageSpan(ctx, thumb);
            s.setSpan(icon, 0, s.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            final String fFile = file;
            final boolean fViewOnly = viewOnly;
            final String fType = type;
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    attacher.onFileClick(v, fFile, fType, fViewOnly);
                }
            };
            s.setSpan(cs, 0, s.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // With no preview, a bundled icon is picked by major type, and x-audio uses a left or
            // right icon depending on left. This fallback icon has no click span.
            int rid;
            if ("image".equals(sType[0])) {
                rid = R.drawable.msg_photo;
            } else if ("audio".equals(sType[0])) {
                rid = R.drawable.msg_sound;
            } else if ("x-audio".equals(sType[0])) {
                if (left) {
                    rid = R.drawable.ic_talk_left;
                } else {
                    rid = R.drawable.ic_talk_right;
                }
            } else if ("video".equals(sType[0])) {
                rid = R.drawable.msg_video;
            } else {
                rid = R.drawable.msg_attachment;
            }
            thumb = BitmapFactory.decodeResource(ctx.getResources(), rid);
            ImageSpan icon = new ImageSpan(ctx, thumb);
            s.setSpan(icon, 0, s.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * Returns null, after showing a storage alert, when there is no message file path. Otherwise
     * it returns a chooser whose main target is an image picker. The extra entries are one
     * explicit camera intent per camera app found, plus sound recording, video capture and a video
     * picker.
     */
    public static Intent getAttachmentIntent(Context ctx) {
        List<Intent> intentList = new ArrayList<Intent>();
        String fileDir = Utils.getMessageFilePath(ctx);
        if (fileDir != null) {
            String tmpImageFile = fileDir + "/" + "camera.jpg";
            File image = new File(tmpImageFile);
            // Deleting any old camera.jpg first means a file found there afterwards comes from
            // this capture.
            image.delete();
            Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

            PackageManager packageManager = ctx.getPackageManager();
            List<ResolveInfo> riList = packageManager.queryIntentActivities(pickIntent, 0);
            for (final ResolveInfo res : riList) {
                final String packageName = res.activityInfo.packageName;
                Intent i = new Intent(pickIntent);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                i.setPackage(packageName);
                intentList.add(i);
            }
            Intent aIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");
            intentList.add(aIntent);
            Intent vIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The limit is 30 seconds; a quality of 0 asks the recorder for low quality.
            vIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); // in sec
            vIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intentList.add(vIntent);
            Intent videoIntent = new Intent();
            videoIntent.setAction(Intent.ACTION_GET_CONTENT);
            videoIntent.setType("video/*");
            intentList.add(videoIntent);
            Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(galleryIntent, null);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
            return chooserIntent;
        } else {
            Toast.makeText(ctx, ctx.getString(R.string.alertFileStorage), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Inflates attachment_menu and gives every item one shared click listener. That listener
     * builds the intent for the chosen item and starts it for a result with requestCode. An
     * unknown item id returns false and starts nothing.
     */
    private static OnCreateContextMenuListener createContextMenuListener(final Activity ctx, final int requestCode) {
        final OnMenuItemClickListener itemClickListener = new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent();
                switch (item.getItemId()) {
                case R.id.menu_take_photo:
                    // The menu only opens from createAttachmentMenu's click handler after
                    // getMessageFilePath has returned non-null, and this case relies on that.
                    String fileDir = Utils.getMessageFilePath(ctx);
                    String tmpImageFile = fileDir + "/" + "camera.jpg";
                    File image = new File(tmpImageFile);
                    image.delete();
                    i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                    break;
                case R.id.menu_record_audio:
                    i.setAction("android.provider.MediaStore.RECORD_SOUND");
                    break;
                case R.id.menu_record_video:
                    i.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                    i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); // in sec
                    i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    break;
                case R.id.menu_attach_photo:
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    break;
                case R.id.menu_attach_video:
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    i.setType("video/*");
                    break;
                default:
                    return false;
                }
                ctx.startActivityForResult(i, requestCode);
                return false;
            }
        };
        return new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                ctx.getMenuInflater().inflate(R.menu.attachment_menu, menu);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setOnMenuItemClickListener(itemClickListener);
                }
            }
        };
    }

    /**
     * Tapping the button opens the attachment context menu only when message file storage is
     * available; otherwise it shows the storage alert. Results come back to ctx under requestCode.
     */
    public static void createAttachmentMenu(final Activity ctx, int requestCode, final ImageButton button) {
        button.setOnCreateContextMenuListener(createContextMenuListener(ctx, requestCode));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.getMessageFilePath(ctx) == null) {
                    Toast.makeText(ctx, ctx.getString(R.string.alertFileStorage), Toast.LENGTH_SHORT).show();
                } else
                    button.showContextMenu();
            }
        });
    }

    /**
     * Formats a file's duration as "mm:ss" in gray. For example, 125300 ms becomes 125 s, which
     * shows as "02:05". Minutes do not roll into hours, so 3725 s shows as "62:05". Any failure
     * while reading, including missing metadata, returns an empty string. The retriever is
     * released in every case.
     */
    public static CharSequence getAudioDuration(String file) {
        CharSequence tuneLen = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file);
            long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration /= 1000;
            long sec = duration % 60;
            long min = duration / 60;
            String s = String.format("%02d:%02d", min, sec);
            SpannableString durationText = new SpannableString(s);
            ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.GRAY);
            durationText.setSpan(fcsGray, 0, durationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tuneLen = durationText;
        } catch (Exception e) {
            // unreadable media: show no duration
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tuneLen;
    }
}
