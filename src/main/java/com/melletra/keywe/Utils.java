/*
 * Static helpers shared by the app's screens: time and date strings, file writes into the cache
 * and public external storage, email composition with attachments, dialogs, network and build
 * checks, a byte-entropy test and PEM-style encoding of certificate requests. The email path runs
 * from sendEmailFromBytes or sendEmailWithInlineAttachment into sendEmail, which narrows the
 * system chooser to mail apps through createEmailClientChooser. sendSMS and setEnrollmentInfo use
 * the application context from ContextHolder instead of a caller's context. setEnrollmentInfo
 * stores the "smsNumber" preference that sendSMS reads when isProVersion is true. The class holds
 * no state of its own.
 */
package com.melletra.keywe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Utils {
	
	/**
	 * Method to display time as hours, minutes, seconds, etc...
	 * @param ctx the context of the caller
	 * @param startTime the beginning of a time interval in milliseconds
	 * @return a string representing the time interval
	 */
	static String getTimeString(Context ctx, long startTime)
	{
		String timeMessage;
		// Elapsed time is floored at each unit, so 90 seconds gives secondsElapsed 90 and
		// minutesElapsed 1, which picks the minute branch with the singular unit string.
		long now = System.currentTimeMillis();
		long secondsElapsed = (now - startTime) / 1000;
		long minutesElapsed = secondsElapsed / 60;
		long hoursElapsed = secondsElapsed / 3600;
		Date startDay = new Date(startTime);
		// Moves back 24 hours, then clears hours, minutes and seconds in local time, giving
		// midnight at the start of the previous calendar day.
		Date yesterday = new Date(now - (1000 * 60 * 60 * 24));
		yesterday.setHours(0);
		yesterday.setMinutes(0);
		yesterday.setSeconds(0);
		
		if (60 > secondsElapsed)
		{
			timeMessage = String.format(ctx.getString(R.string.timeFmtCallTime), 
				secondsElapsed, (secondsElapsed>1) ? ctx.getString(R.string.timeSeconds):ctx.getString(R.string.timeSecond));
		}
		else if (60 > minutesElapsed)
		{
			timeMessage = String.format(ctx.getString(R.string.timeFmtCallTime), 
				minutesElapsed, (minutesElapsed>1) ? ctx.getString(R.string.timeMinutes):ctx.getString(R.string.timeMinute));			
		}
		else if (24 > hoursElapsed)
		{
			timeMessage = String.format(ctx.getString(R.string.timeFmtCallTime), 
				hoursElapsed, (hoursElapsed>1) ? ctx.getString(R.string.timeHours):ctx.getString(R.string.timeHour));			
		}
		else if (startDay.after(yesterday))
		{
			timeMessage = ctx.getString(R.string.timeYesterday);
		}
		else
		{
			// Older intervals show the locale's date format, without a time.
			timeMessage = getDate(new Date(startTime));
			
		}	
		
		return timeMessage;
	}
	
	static String getDateTime(Date date)
	{
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(date);
	}
	
	static String getDate(Date date)
	{
		DateFormat df = DateFormat.getDateInstance();
		return df.format(date);
	}
	
	static boolean isExternalStorageReadOnly() {
	    boolean state = false;
	    String extStorageState = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState) ) 
	    {
	        state = true;
	    }
	    return state;
	}

	static boolean isExternalStorageAvailable() {
	    boolean state = false;
	    String extStorageState = Environment.getExternalStorageState();
	    if ( Environment.MEDIA_MOUNTED.equals(extStorageState) ) 
	    {
	        state = true;
	    }
	    return state;
	}
	
	public static boolean writeToInternalStorage(Context ctx, String filename, byte[] content)
	{
		boolean result = false;
		// Writes into the app cache directory, so the file is private to the app and the system
		// may remove it later.
		File path = ctx.getCacheDir();
		File file = new File(path, filename);
		try
		{
			path.mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			
			try
			{
				fos.write(content);
			}
			finally
			{
				fos.close();
			}

			// Reached only when both the write and the close succeed. Any IOException leaves the
			// result false.
			result = true;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean writeToExternalStoragePublic(Context ctx, String filename, byte[] content)
	{
		boolean result = false;
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) 
		{
			String packageName = ctx.getPackageName();
			// Uses the package name as the directory name under the public external storage root.
			File path = Environment.getExternalStoragePublicDirectory(packageName);
			File file = new File(path, filename);
			try
			{
				path.mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
					fos.write(content);
				}
				finally
				{
					fos.close();
				}
				result = true;
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
		}
		return result;
	}
	
	public static void deleteFromExternalStoragePublic(Context ctx, String filename)
	{
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) 
		{
			String packageName = ctx.getPackageName();
			File path = Environment.getExternalStoragePublicDirectory(packageName);
			File file = new File(path, filename);
			file.delete();
		}
	}
	
	public static File getFileFromExternalStoragePublic(Context ctx, String filename)
	{
		File path = Environment.getExternalStoragePublicDirectory(ctx.getPackageName());
		return new File(path, filename);
	}

	/**
	 * Lists the activities that answer a mailto SENDTO intent and makes one copy of the real send
	 * intent pinned to each of those packages. The result is a chooser limited to mail apps, or
	 * null when no such app exists.
	 */
	private static Intent createEmailClientChooser(Context ctx, Intent emailIntent) {

		Intent chooserIntent = null;

		List<Intent> intentList = new ArrayList<Intent>();
		Intent decoyIntent = new Intent(Intent.ACTION_SENDTO);
		decoyIntent.setType("text/plain");
		decoyIntent.setData(Uri.parse("mailto:"));
		List<ResolveInfo> appList = ctx.getPackageManager().queryIntentActivities(decoyIntent, 0);

		//return null when no application can send email
		if (!appList.isEmpty()) {
			for (ResolveInfo appInfo : appList) {
				String packageName = appInfo.activityInfo.packageName;
				Intent appIntent = new Intent(emailIntent);
				appIntent.setPackage(packageName);
				intentList.add(appIntent);

			}
			if (!intentList.isEmpty()) {
				//the last one becomes the chooser's target, the rest are initial intents
				chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), ctx.getString(R.string.emailChooser));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
			}
		}

		return chooserIntent;
	}

	public static void sendEmail(Context ctx, String[] recipients, String subject, String body, ArrayList<Uri> attachments) throws ActivityNotFoundException
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// A null or empty list sends plain text only. One attachment stays on ACTION_SEND with a
		// single stream extra. Two or more switch to ACTION_SEND_MULTIPLE with a list extra.
		if ((null != attachments) && (0<attachments.size()))
		{
			if(1 == attachments.size())
			{
				emailIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
			}
			else
			{
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			}
			//trigger the right application for the attachment type
			emailIntent.setType("application/octet-stream");
		}

		//startActivity will throw ActivityNotFoundException
		Intent chooserIntent = createEmailClientChooser(ctx, emailIntent);

		//fallback is to show a chooser dialog but not exclude any apps
		if (null == chooserIntent)
		{
			ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.emailChooser)));
		}
		else
		{
			ctx.startActivity(chooserIntent);
		}
	}
	
	public static void sendEmailFromBytes(Context ctx, String[] recipients, String subject, String body, String filename, byte[] attachmentData)
	{
		// The bytes are first saved under the cache directory, and the attachment URI below names
		// the same filename under the app's provider authority. A failed write shows a toast and
		// sends nothing.
		if (writeToInternalStorage(ctx, filename, attachmentData))
		{	
			Uri fileUri = Uri.parse("content://com.melletra.keywe.AttachmentProvider" + "/" + filename);
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			attachments.add(fileUri);
			try
			{
				sendEmail(ctx, recipients, subject, body, attachments);
			}
			catch (android.content.ActivityNotFoundException e)
			{
				Utils.showErrorDialog(ctx, ctx.getString(R.string.alertEmailErrorTitle), ctx.getString(R.string.alertEmailError));
			}
		}
		else
		{
			Toast.makeText(ctx, ctx.getString(R.string.alertAttachmentError), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void sendEmailWithInlineAttachment(Context ctx, String[] recipients, String subject, String body, String filename, byte[] attachmentData)
	{
		StringBuffer newBody = new StringBuffer(body);
		newBody.append("\n\n");
		// The attachment goes into the body as PEM-style text from encodeCsr, so no stream extra
		// is needed and the filename is not used.
		newBody.append(encodeCsr(attachmentData));
		try
		{
			sendEmail(ctx, recipients, subject, newBody.toString(), null);
		}
		catch (android.content.ActivityNotFoundException e)
		{
			Utils.showErrorDialog(ctx, ctx.getString(R.string.alertEmailErrorTitle), ctx.getString(R.string.alertEmailError));
		}
		
	}
	
	/**
	 * Returns the name column of the first row, or null when the query gives no cursor or no rows.
	 */
	public static String getFilenameFromUri(ContentResolver cr, Uri uri)
	{
		String filename = null;
		Cursor cursor = null;
		
		//column names that may hold the file name, in order of preference
		String[] columnNames = new String[] {"_display_name", "title", "name"};
		try
		{
			cursor = cr.query(uri, null, null, null, null);
			if ((null != cursor) && cursor.moveToFirst())
			{
				String[] columns = cursor.getColumnNames();
				int nameIndex = -1;
				// The outer loop walks the cursor's own columns, so the first cursor column that
				// matches any of the three names wins.
				for (String c : columns)
				{
					for (String name : columnNames)
					{
						if (name.equals(c))
						{
							nameIndex = cursor.getColumnIndex(name);
							if (-1 != nameIndex)
							{
								break;
							}
						}
					}
					if (-1 != nameIndex)
					{
						break;
					}
				}
				
				if (0 <= nameIndex)
				{
					filename = cursor.getString(nameIndex);
				}
			} 
			// A SecurityException skips this return and reaches the last return with whatever
			// filename holds. Any other exception falls back to the URI's last path segment.
			return filename;
		}
		catch (SecurityException e)
		{
			
		}
		catch (Exception e) 
		{
			//Last Resort - It's the best we're going to get
			filename = uri.getLastPathSegment();
			// The segment normally has no '/', so lastIndexOf returns -1 and the whole segment is
			// kept.
			filename = filename.substring(filename.lastIndexOf("/") + 1);
			return filename;
		}
		finally
		{
			if (null != cursor)
			{
				cursor.close();
			}
		}
		
		return filename;
	}
	
	public static void messageDialog(final Context ctx, String title, String message, boolean isError, final boolean finish)
	{
		DialogInterface.OnClickListener onClickListener = null;
						
		// Without finish the listener stays null, so OK just dismisses the dialog. With it, OK
		// closes the activity, but only when the context is an Activity.
		if (finish)
			onClickListener = new DialogInterface.OnClickListener() {				
					    	public void onClick(DialogInterface dialog, int which) 
					    	{
						    	if (ctx instanceof Activity)
						    		((Activity)ctx).finish();
						 	}};
						 	
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The alert icon and the non-cancelable setting apply only when a title is given.
		// showErrorDialogNoTitle therefore gets a plain, cancelable dialog.
		if (null != title)
		{
			builder.setTitle(title);
			if (isError)
			{
				builder.setIcon(R.drawable.ic_dialog_alert);
				builder.setCancelable(false);
			}
		}			
		
		builder.setMessage(message);
		builder.setPositiveButton(R.string.buttonOK, onClickListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void showErrorDialog(Context ctx, String title, String message)
	{
		messageDialog(ctx, title, message, true, false);
	}
	
	public static void showErrorDialogNoTitle(Context ctx, String message)
	{
		messageDialog(ctx, null, message, true, false);
	}
	
	public static boolean isWifiConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		// Only the active network is checked, so wifi that is up but not active counts as
		// disconnected.
		if (netinfo != null && netinfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return netinfo.isConnected();
		}
		return false;
	}

	public static boolean isDataNetworkAvailable(Context ctx)
	{
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		
		if(null != netinfo)
		{
			int netType = netinfo.getType();
			int netSubtype = netinfo.getSubtype();
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

			if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_WIMAX) 
			{
				connected = netinfo.isConnected();
			}
			else if (netType == ConnectivityManager.TYPE_MOBILE && netSubtype >= TelephonyManager.NETWORK_TYPE_UMTS && !tm.isNetworkRoaming()) 
			{
				connected = netinfo.isConnected();
			}
		}
		return connected;
	}
	
	public static boolean isProVersion(Context ctx)
	{
		boolean proVersion = false;
		try {
		    ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
		    // Reads the boolean "ProVersion" meta-data entry from the app manifest, defaulting to
		    // false.
		    proVersion = info.metaData.getBoolean("ProVersion", false);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}

		return proVersion;
	}

	public static boolean isNiapMode(Context ctx) {
		boolean niapMode = false;
		String packageName = ctx.getApplicationContext().getPackageName();
		// Decided only by the suffix of the application package name.
		if (packageName.endsWith("niap")) {
			niapMode = true;
		}

		return niapMode;
	}
	
	
	private static int numInstances(byte[] data, byte octet) {
		int count = 0;
		for (int i = 0; i < data.length; ++i) {
			if (octet == data[i])
				count++;
		}
		return count;
	}
	
	/**
	 * Computes the Shannon entropy of the byte distribution in bits per byte, which ranges from 0
	 * to 8. 256 bytes holding each value once score exactly 8 and pass, a single repeated byte
	 * scores 0 and fails. The threshold is 7.
	 */
	public static boolean isEntropySufficient(byte[] entropyData, String device)
	{
		int dataLen = entropyData.length;
		double entropyScore = 0;
		
		for (int octetPresent = 0; octetPresent < 256; ++octetPresent)
		{
			double frequency = numInstances(entropyData, (byte)octetPresent);
			// An empty array gives 0/0 = NaN, which fails the test below, so the score stays 0 and
			// the method returns false.
			frequency/=  dataLen;
			if (0 < frequency)
			{
				// Math.log(f)/Math.log(2) is log base 2, and each present byte value adds
				// -f*log2(f).
				entropyScore-= (Math.log(frequency)/Math.log(2)) * frequency;
			}
		}
		
		Log.d("entropyTest", new StringBuilder(String.valueOf(device)).append(" (").append(dataLen).append(" bytes) ").append(entropyScore).toString());
		// Scores of 7 or more pass.
		return !(7 > entropyScore);
	}
	
    /**
     * Returns false if the source cannot be read or the copy fails.
     */
    public static boolean copyFile(String src, String dst) 
    {
    	InputStream in = null;
    	OutputStream out = null;
    	try 
    	{
    		in = new FileInputStream(src);
    		out = new FileOutputStream(dst);

    		// Transfer bytes from in to out
    		byte[] buf = new byte[1024];
    		int len;
    		// read returns -1 at end of stream, so the loop ends there.
    		while ((len = in.read(buf)) > 0) 
    		{
    			out.write(buf, 0, len);
    		}
    		// Streams are closed here so that close failures still reach the IOException handlers
    		// before true is returned. The finally block closes them again on every path.
    		in.close();
    		out.close();
    		return true;
    	} 
    	catch (FileNotFoundException ex) 
    	{
    	    ex.printStackTrace();
    	} 
    	catch (IOException e) 
    	{
    	    e.printStackTrace();
    	}
    	finally
    	{
    		try
    		{
    			if (null != in) in.close();
    			if (null != out) out.close();
    		}
    		catch (IOException e)
    		{
    		    e.printStackTrace();
    		}
    	}
    	return false;
    }
    
    public static String getMessageFilePath(Context ctx)
    {
    	String path = null;
    	// getExternalFilesDir returns null when external storage is unavailable, and then the
    	// method returns null.
    	File dir = ctx.getExternalFilesDir(null);
    	if (null != dir)
    	{
    		// The returned path ends with a slash, so callers can append a filename directly.
    		path = dir.getAbsolutePath()+"/messages/";
    		File f = new File(path);
    		if (!f.exists())
    			f.mkdirs();
    	}
    	return path;
    }
    
    public static String getAddressHint(Context ctx)
    {
    	return ctx.getString(R.string.addressHint2);    	
    }
    
    public static boolean isDebugBuild(Context ctx)
    {
		boolean result = false;
    	 Context appCtx = ctx.getApplicationContext();

        PackageManager pm = appCtx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(appCtx.getPackageName(), 0);

            // Reports true when the installed package is marked debuggable.
            result = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
		
		return result;
    }

	public static String encodeCsr(byte[] data)
	{
		StringBuffer encoded = new StringBuffer();		
		encoded.append("-----BEGIN CERTIFICATE REQUEST-----\n");
		// The Base64 text is cut into lines of at most 72 characters. j counts the characters
		// still left, so 100 characters give one line of 72 and then one of 28.
		final int NUM_CHARS_PER_LINE = 72;
		String csr = Base64.encodeToString(data, Base64.NO_WRAP);
		for (int i=0, j=csr.length() ; i<csr.length(); i+=NUM_CHARS_PER_LINE)
		{
			encoded.append(csr, i, i + (j > NUM_CHARS_PER_LINE ? NUM_CHARS_PER_LINE : j));
			encoded.append("\n");
			j-=NUM_CHARS_PER_LINE;
		}
		encoded.append("-----END CERTIFICATE REQUEST-----\n");
		return encoded.toString();
	}

	public static void sendSMS(Object arg, String msg)
	{
		// Uses the application context, not a caller's, so this can run without an Activity.
		final Context ctx = ContextHolder.getAppContext();
		if (null == msg)
		{
			// The toast is posted to the main looper, so a caller on a background thread can still
			// show it.
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.alertSmsError), Toast.LENGTH_LONG).show();
				}
			});
			return;
		}

		String enrollSmsNumber;
		// Pro builds send to the number saved by setEnrollmentInfo, other builds to a fixed number
		// from resources.
		if(Utils.isProVersion(ctx))
		{
			enrollSmsNumber = Settings.getStringPrefValue(ctx, "smsNumber");
		}
		else
		{
			enrollSmsNumber = ctx.getString(R.string.smsRequestRecipient);
		}

		Uri uri = Uri.fromParts("sms", enrollSmsNumber, null);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
		sendIntent.putExtra("sms_body", new StringBuilder(ctx.getString(R.string.confirmationCode)).append(" ").append(msg).toString());
		// Needed because an activity is started from the application context rather than from an
		// Activity.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(sendIntent);
	}

	public static void setEnrollmentInfo(Object arg, String info)
	{
		final Context ctx = ContextHolder.getAppContext();
		if (null == info)
		{
			new Handler(ctx.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.alertProvisionError), Toast.LENGTH_LONG).show();
				}
			});
			Settings.setBooleanPrefValue(ctx, "enrollReady", false);
		}
		else
		{
			// Expects at least three semicolon-separated fields: email, SMS number and SMS URI, in
			// that order. Fewer fields throw ArrayIndexOutOfBoundsException after some values are
			// already written and before enrollReady is set.
			String[] data = info.split(";");
			Settings.setStringPrefValue(ctx, "enrollEmail", data[0]);
			Settings.setStringPrefValue(ctx, "smsNumber", data[1]);
			Settings.setStringPrefValue(ctx, "smsUri", data[2]);
			Settings.setBooleanPrefValue(ctx, "enrollReady", true);
		}
	}
}
