/*
 * Static helpers for an Android app: package version lookup, storage paths with a one-time move of
 * files from a legacy external folder into internal storage, a local notification, random strings,
 * HMAC-SHA1 signing, and a per-model device UUID kept in shared preferences. The preference and
 * backup methods all read the static context field, so it must be set to an Activity before any of
 * them runs. storeDeviceUUID writes a per-model key and a semicolon-joined list of every UUID it
 * has stored, then tells the backup manager the data changed. restorePreferences asks for a
 * restore only while those preferences are empty.
 */
package com.kb.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;

import com.kb.mob.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils
{
	private static final String AUTH_SINGLE_PREFIX_KEY = "device_";
	private static final String AUTH_GROUP_KEY = "device_list";
	public static final String PREFS_KEY_AUTH = "auth_prefs";
	/**
	 * Read by getBackupManager and every preference method; the methods here never assign it, so a
	 * caller must set it first or those calls fail with a NullPointerException.
	 */
	public static Activity context;
	private final static String TAG = "Utils";
	private static BackupManager backupManager;


	/**
	 * Built from context on the first call and then cached, so a later change to context does not
	 * reach the already created manager.
	 */
	public static BackupManager getBackupManager()
	{	if(backupManager == null)
			backupManager = new BackupManager(context);
		return backupManager;
	}

	/**
	 * Looks up only string resources; getIdentifier returns 0 when no string has that name.
	 */
	public static int GetResourceId(Context c, String variableName)
	{
		return c.getResources().getIdentifier(variableName, "string", c.getPackageName());
	}

	/**
	 * Joins versionName and versionCode, e.g. "1.7.59" and 118 give "1.7.59 (build 118)"; returns
	 * "0.0" if the package lookup fails.
	 */
	public static String GetVersion(Context context)
	{	String appName = context.getPackageName();
		try {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(appName, 0);
		return pInfo.versionName + " (build " + pInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0.0";
		}
	}

	public static int GetBuild(Context context)
	{	String appName = context.getPackageName();
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(appName, 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Legacy folder under external storage; ValidateFiles only reads it as the source of the
	 * migration.
	 */
	public static String GetOldAppPath(Context context)
	{ 	return Environment.getExternalStorageDirectory()
				.getAbsolutePath()+"/Android/data/"
				+ context.getPackageName();
	}

	public static String GetAppPath(Context context)
	{
		return context.getFilesDir().getPath();
	}

	public static String GetCachePath(Context context)
	{
		return context.getCacheDir().getPath();
	}

	/**
	 * Migrates only when internal files storage looks fresh; each top-level legacy entry except
	 * names containing "Caches" is moved, not copied. Always returns true, because copy errors are
	 * caught and printed inside copyFileOrDirectory.
	 */
	public static boolean ValidateFiles(Context context)
	{
		File new_package = new File(GetAppPath(context));
		// Fewer than two entries, e.g. an empty folder or a single file, triggers the migration;
		// two or more skip it entirely.
		if (new_package.isDirectory() && new_package.listFiles().length < 2) {
			File old_dir = new File(GetOldAppPath(context));
			if (old_dir.exists()) {
				if (old_dir.isDirectory()) {
					Log.i(TAG, "The Ancient storage has been detected. Trying to restore data...");
					String dst = GetAppPath(context);
					for (File file : old_dir.listFiles())
					{	String file_name = file.getName();
						if(!file_name.contains("Caches")){
							copyFileOrDirectory(file.getPath(), dst, true);
							Log.i(TAG, "File " + file_name + " was copied.");
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Recurses through directories and rebuilds the tree under path_to_str. An exception is caught
	 * in the call for that one file, so its sibling files are still processed. Empty directories
	 * produce nothing at the destination, because only copyFile creates folders.
	 */
	public static void copyFileOrDirectory(String path_from_str, String path_to_str, boolean move_flag) {
		try {
			File path_from = new File(path_from_str);
			File path_to = new File(path_to_str, path_from.getName());

			if (path_from.isDirectory()) {
				String files[] = path_from.list();
				for (String file : files) {
					String src1 = (new File(path_from, file).getPath());
					// Children go under the new path, so directory "a" moved into dst yields
					// dst/a/child.
					String dst1 = path_to.getPath();
					copyFileOrDirectory(src1, dst1, move_flag);
				}
				// Runs after all children are handled; File.delete only removes an empty
				// directory, so a folder with a failed child stays.
				if(move_flag)
					path_from.delete();
			}
			else {
				copyFile(path_from, path_to, move_flag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates missing parent folders, then writes the whole source into the destination starting
	 * at position 0. Opening a FileOutputStream truncates an existing destination, so old content
	 * is replaced.
	 */
	public static void copyFile(File sourceFile, File destFile, boolean move_flag)
			throws IOException
	{	FileChannel source = null;
		FileChannel destination = null;

		if (!destFile.getParentFile().exists())
			destFile.getParentFile().mkdirs();

		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}


		// Reached only after a successful transfer, since an exception skips it, so a failed copy
		// never deletes the source.
		if(move_flag)
			sourceFile.delete();

		return;
	}

	public static String GetAppName(Context context)
	{
		return context.getString(R.string.app_full_name);
	}

	/**
	 * Diagonal in inches is sqrt((width/xdpi)^2 + (height/ydpi)^2). For example, 1200x1920 pixels
	 * at 240 dpi gives 5 and 8 inches, about 9.43, so the result is true. Any error leaves false.
	 */
	public static boolean IsTabletDevice(Activity activity) {
		boolean isTabletSize = false;
		try {
			// Compute screen size
			DisplayMetrics dm = new DisplayMetrics();
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			double x = Math.pow(dm.widthPixels/dm.xdpi,2);
			double y = Math.pow(dm.heightPixels/dm.ydpi,2);
			double screenInches = Math.sqrt(x+y);
			// Tablet devices should have a screen size greater than 7.5 inches
			isTabletSize = screenInches > 7.5;
		} catch(Throwable t) {
			Log.e(TAG,"Failed to compute screen size",t);
		}

		return  isTabletSize;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns a negative byte into 0..255, so the high nibble indexes within the
			// table; 0xFF (-1) gives "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


    public static void generateNotification(Context context, String message, Intent notificationIntent){
		// Also used, truncated to int, as the notification id, so each call normally posts a new
		// notification instead of replacing the last one.
		long when = System.currentTimeMillis() + 1000; // notification is 1 sec away
        int icon = R.drawable.ic_stat_name;

		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras share
		// one PendingIntent, and older notifications then open with the newest extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher_round);

		// Built from the hard-coded package name plus the raw resource id.
		Uri soundUri = Uri.parse("android.resource://com.kb.mob/"+R.raw.billard_snd);

		String channelId = context.getString(R.string.default_notification_channel_id);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setSmallIcon(icon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setColor(context.getResources().getColor(R.color.ic_stat_name));

		builder.setLargeIcon(largeIcon);

		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setTicker(message);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setSound(soundUri);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		builder.setWhen(when);

		// From API 26 the notification uses the channel's sound, lights and importance, so the
		// channel is created here with the same sound URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes att = new AudioAttributes.Builder().
					setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
					setUsage(AudioAttributes.USAGE_ALARM).build();
			NotificationChannel channel = new NotificationChannel(channelId, "Audio", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			channel.setSound(soundUri, att);
			channel.setLightColor(Color.BLUE);
			notificationManager.createNotificationChannel(channel);
		}

		Notification notification = builder.build();
		notificationManager.notify((int) when, notification);
		Log.i("LocalNotification","Notification is generated.");
	}

	private static final String ALLOWED_CHARACTERS ="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * Picks each character uniformly from the 62 allowed characters with java.util.Random; size 0
	 * returns "" and a negative size makes the StringBuilder constructor throw.
	 */
	public static String getRandomString(final int sizeOfRandomString)
	{
		Random random=new Random();
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for(int i=0;i<sizeOfRandomString;++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	/**
	 * Key and value are encoded with the platform default charset. Base64.DEFAULT ends the output
	 * with a newline, so the 20-byte digest becomes 28 characters plus "\n".
	 */
	public static String hmacSha1(String value, String key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		String type = "HmacSHA1";
		SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
		Mac mac = Mac.getInstance(type);
		mac.init(secret);
		byte[] bytes = mac.doFinal(value.getBytes());
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	public static String getTimestamp()
	{	final int seconds = (int)(System.currentTimeMillis() / 1000);
		return String.format("%d", seconds);
	}

	/**
	 * Depends only on the model name, so each model keeps its own UUID entry and phones of the
	 * same model share a key.
	 */
	private static String getDeviceKey()
	{	return AUTH_SINGLE_PREFIX_KEY + Build.MODEL;
	}

	/**
	 * Reuses the stored UUID for this model. Otherwise it makes a random one and stores it, so
	 * later calls return the same value.
	 */
	public static String getDeviceUUID()
	{	String id = null;
		String deviceKey = getDeviceKey();

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY_AUTH, Context.MODE_PRIVATE);
		if (preferences != null) {
			id = preferences.getString(deviceKey, null);
		}

		if (id == null) {
			id = UUID.randomUUID().toString();
			Utils.storeDeviceUUID(id);
		}
		return id;
	}

	/**
	 * Adds uuid to the list only if no entry matches it exactly. Both keys are written in one
	 * apply. For example, the list "a;b" plus "c" becomes "a;b;c", while storing "b" keeps the
	 * list but points this model's key at b.
	 */
	public static void storeDeviceUUID(final String uuid)
	{
		if (uuid == null) return;
		String deviceKey = getDeviceKey();

		ArrayList <String> devices = new ArrayList<>();
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY_AUTH, Context.MODE_PRIVATE);
		if (preferences != null)
		{	String strDevices  = preferences.getString(AUTH_GROUP_KEY, null);
			if (strDevices != null) {
				devices = new ArrayList<String>(Arrays.asList(strDevices.split(";")));
			}
		}

		final SharedPreferences.Editor result = context.getSharedPreferences(PREFS_KEY_AUTH, Context.MODE_PRIVATE).edit();
		boolean found = false;
		for(String d: devices)
		{	if(d.contentEquals(uuid)) found = true;
		}
		if(!found)
			devices.add(uuid);

		String ret = TextUtils.join(";", devices);
		result.putString(AUTH_GROUP_KEY, ret);
		result.putString(deviceKey, uuid);
		result.apply();

		// Flags the preferences as changed so the backup service schedules a backup.
		getBackupManager().dataChanged();
	}

	/**
	 * Returns null if no UUID was ever stored; otherwise it returns the UUIDs in the order they
	 * were added.
	 */
	public static String[] getListDevices()
	{
		String [] devices = null;

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY_AUTH, Context.MODE_PRIVATE);
		if (preferences != null)
		{	String strDevices  = preferences.getString(AUTH_GROUP_KEY, null);
			if (strDevices != null) {
				devices = strDevices.split(";");
			}
		}
		return devices;
	}

	public static void restorePreferences()
	{
		// Ensure that we have our own preferences
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY_AUTH, Context.MODE_PRIVATE);
		// Preferences that already hold values need no restore.
		if (preferences != null && !preferences.getAll().isEmpty())
			return;

		// Attempt to restore from the backup!
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) //value 28
		{
			// The observer overrides nothing, so only the request's return code is logged.
			int result = getBackupManager().requestRestore(new RestoreObserver() {
				// you can override the callbacks here if you want feedback
			});
			Log.d(TAG, "RestorePreferences result: " + result);
		}
	}

}
