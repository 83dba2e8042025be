/*
 * Tracks whether external storage is mounted and writable in static flags, which a broadcast
 * receiver refreshes on media mount and removal events. The check methods turn storage problems
 * into messages posted to the app handler. startWatchingExternalStorage must run first; until then
 * the flags keep their false defaults and every check reports storage as unavailable. Free-space
 * figures come from StatFs on a directory. The remaining methods create the app's storage folders,
 * copy a file, and load or save bitmaps.
 */
package com.telrerex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.alrarex.its.R;
import com.telrerex.TelreRexApp;
import com.telrerex.fusion.FusionCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtil {

	private static final String TAG = "StorageUtil";

	/**
	 * True for both MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY; the state methods set it together
	 * with mExternalStorageWriteable.
	 */
	private static boolean mExternalStorageAvailable = false;

	/**
	 * True only in the MEDIA_MOUNTED state.
	 */
	private static boolean mExternalStorageWriteable = false;

	/**
	 * Registered by startWatchingExternalStorage and unregistered by stopWatchingExternalStorage,
	 * so stop must follow a start.
	 */
	private static BroadcastReceiver mExternalStorageReceiver;

	public static boolean isWriteableForSdCard() {
		return mExternalStorageWriteable;
	}
	
	public static long getFreeSpaceOfExternalStorage() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		return getFreeSpaceOfPath(sdcardDir);
	}

	public static long getFreeSpaceOfInternalStorage() {
		// Measures the system root partition; the app data partition is covered by
		// getFreeSpaceOfAppData.
		File rootDir = Environment.getRootDirectory();
		return getFreeSpaceOfPath(rootDir);
	}
	
	public static long getFreeSpaceOfAppData() {
		File dataDir = Environment.getDataDirectory();
		return getFreeSpaceOfPath(dataDir);
	}

	public static boolean sdcardCheck() {
		return mExternalStorageAvailable;
	}

	/**
	 * MaxNum is in megabytes. Free bytes are floored to whole megabytes before a strict
	 * comparison: 5,767,168 bytes is 5.5 MB, which floors to 5 and fails when MaxNum is 5.
	 */
	public static boolean isFreeSpaceAddAttachment(long MaxNum) {

		long freeSize = StorageUtil.getFreeSpaceOfExternalStorage();

		return (freeSize / 1024 / 1024) > MaxNum ? true : false;

	}

	/**
	 * Returns false and posts MSG_SDCARD_UNAVAILABLE carrying content when storage is unavailable;
	 * otherwise returns true without posting.
	 */
	public static boolean sdcardCheck(Context mContext, String content) {
		boolean reval = true;
		if (!mExternalStorageAvailable) {

			Message message = new Message();
			message.what = TelreRexApp.MSG_SDCARD_UNAVAILABLE;
			message.obj = content;
			TelreRexApp.getAppHandler().sendMessage(message);
			reval = false;
		}
		return reval;
	}
	
	/**
	 * Runs the same availability test as sdcardCheck; free space is not examined.
	 */
	public static boolean sdcardFreeSpaceCheck(String content) {
		boolean reval = true;
		if (!mExternalStorageAvailable) {
			Message message = new Message();
			message.what = TelreRexApp.MSG_SDCARD_UNAVAILABLE;
			message.obj = content;
			TelreRexApp.getAppHandler().sendMessage(message);
			reval = false;
		}
		return reval;
	}
	
	/**
	 * The threshold resource is in megabytes and the test is inclusive: with a threshold of 100,
	 * exactly 100 MB free posts MSG_SDCARD_SPACE_TOO_LOW. When storage is unavailable, this posts
	 * MSG_SDCARD_UNAVAILABLE with no content.
	 */
	public static void checkEnoughFreeSpace() {
		Context context = TelreRexApp.getApplication().getApplicationContext();
		if (mExternalStorageAvailable) {
			long threshold = context.getResources().getInteger(R.integer.sdcard_freespace_too_low_threshold);
			long freeSize = StorageUtil.getFreeSpaceOfExternalStorage();
			if ((freeSize / 1024 / 1024) <= threshold) {
				Message message = new Message();
				message.what = TelreRexApp.MSG_SDCARD_SPACE_TOO_LOW;
				TelreRexApp.getAppHandler().sendMessage(message);
			}
		}else {
			Message message = new Message();
			message.what = TelreRexApp.MSG_SDCARD_UNAVAILABLE;
			TelreRexApp.getAppHandler().sendMessage(message);
		}
	}
	
	/**
	 * Compares bytes to bytes, unlike the megabyte checks, so free space equal to saveFileSize
	 * passes. Either failure posts a message carrying content and returns false.
	 */
	public static boolean saveFileToSdcardCheck(long saveFileSize, String content) {
		boolean reval = false;
		if (mExternalStorageAvailable) {
			long freeSize = StorageUtil.getFreeSpaceOfExternalStorage();
			if(freeSize < saveFileSize) {
				Message message = new Message();
				message.what = TelreRexApp.MSG_SDCARD_NOT_ENOUGH_SPACE;
				message.obj = content;
				TelreRexApp.getAppHandler().sendMessage(message);
			}else {
				reval = true;
			}
		}else {
			Message message = new Message();
			message.what = TelreRexApp.MSG_SDCARD_UNAVAILABLE;
			message.obj = content;
			TelreRexApp.getAppHandler().sendMessage(message);
		}
		return reval;
	}

	public static long getFreeSpaceOfPath(File fileDir) {
		StatFs sf = new StatFs(fileDir.getPath());

		int blockSize = sf.getBlockSize();
		int availableCount = sf.getAvailableBlocks();
		// Casting before multiplying keeps the product in long: 4,096-byte blocks times 1,000,000
		// available blocks is 4,096,000,000, beyond int's maximum.
		return (long) availableCount * blockSize;
	}

	public static void startWatchingExternalStorage() {
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogX.trace(TAG, "Storage: " + intent.getData());
				LogX.trace(TAG, "Action: " + intent.getAction());
				updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI for the mount point, and a filter without a data
		// scheme would not match them.
		filter.addDataScheme("file");
		Context context = TelreRexApp.getApplication().getApplicationContext();
		context.registerReceiver(mExternalStorageReceiver, filter);
		// Reads the current state once, because the receiver fires only on later changes.
		initExternalStorageState();
	}

	public static void stopWatchingExternalStorage() {
		Context context = TelreRexApp.getApplication().getApplicationContext();
		context.unregisterReceiver(mExternalStorageReceiver);
	}

	/**
	 * Called from the receiver. Unlike initExternalStorageState, it also runs
	 * checkEnoughFreeSpace, so each media event can post a storage message.
	 */
	private static void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		checkEnoughFreeSpace();
	}

	private static void initExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			LogX.trace(TAG, "MEDIA_MOUNTED");
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
			LogX.trace(TAG, "MEDIA_MOUNTED_READ_ONLY");
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
			LogX.trace(TAG, "all false");
		}
	}

	/**
	 * Locuri must be at least five characters long or substring throws. Its first five characters
	 * are compared with the data directory path: /data/telrerex matches /data, and that directory
	 * is created directly. Otherwise the telrerex folder and its .nomedia marker are created on
	 * external storage, and then Locuri itself. mkdir creates only the last path element, so the
	 * parent must already exist.
	 */
	public static void checkMysoftStage(String Locuri) {

		String systemDir = Environment.getDataDirectory().getAbsolutePath();

		if (systemDir.equals(Locuri.substring(0, 5))) {
			File stageDir = new File(Locuri);
			if (!stageDir.exists()) {
				stageDir.mkdir();
			}
		} else {
			String sdcardDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			File testRead = new File(sdcardDir);

			if (testRead.canRead()) {
				boolean dirCreated;
				File mysoftDir = new File(sdcardDir + "/telrerex");
				if (!mysoftDir.exists()) {
					dirCreated = mysoftDir.mkdir();
					// If the telrerex folder cannot be created, Locuri is not attempted either.
					if (dirCreated == false) {
						return;
					}
				}
				// A .nomedia file makes the media scanner skip this folder's files.
				File nomediaFile = new File(sdcardDir + "/telrerex" + "/.nomedia");
				if (!nomediaFile.exists()) {
					try {
						nomediaFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				File desfile = new File(Locuri);
				desfile.mkdir();
			}
		}

	}

	/**
	 * Copies in 5 KB chunks and overwrites targetFile. Both streams are closed in finally even
	 * when a read or write throws, and the IOException still reaches the caller.
	 */
	public static void copyFile(File sourceFile, File targetFile)
			throws IOException {
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			outBuff.flush();
		} finally {
			if (inBuff != null)
				inBuff.close();
			if (outBuff != null)
				outBuff.close();
		}
	}

	/**
	 * Returns null when the file is missing; decodeStream also returns null for data it cannot
	 * decode.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			return BitmapFactory.decodeStream(fis);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Any exception during decoding is swallowed and null returned; the decoder treats config as a
	 * preference, not a guarantee.
	 */
	public static Bitmap decodeBitmapWithConfig(String pathName, Bitmap.Config config) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inPreferredConfig = config;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(pathName, op);
		} catch (Exception e) {
		}
		return bitmap;
	}
	
	public static String getSystemDirectory() {
		return "/system";
	}

	/**
	 * With a null savePath, the folder is FusionCode.USER_PIC_PATH under external storage. The
	 * folder is created if missing and the bitmap is written as PNG. Returns the full file path,
	 * or null if writing fails.
	 */
	public static String saveBitmap(Bitmap bmp, String savePath, String saveName) {
		File file = null;
		if(savePath == null) {
			String path = Environment.getExternalStorageDirectory().toString();
			Log.i(TAG, " saveBitmap():" + path);
			if (path != null) {
				file = new File(path + FusionCode.USER_PIC_PATH);
			}
		}else {
			file = new File(savePath);
		}
		
		String mPath = null;
		
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			mPath = file.getPath() + "/" + saveName;
			FileOutputStream fileOutputStream = new FileOutputStream(mPath);
			// PNG is lossless, so the quality value 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			System.out.println("saveBmp is here");
		} catch (Exception e) {
			e.printStackTrace();
			mPath = null;
		}
		return mPath;
	}
}
