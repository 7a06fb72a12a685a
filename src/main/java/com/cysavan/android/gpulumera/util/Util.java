/*
 * Static helpers that read and update MediaStore image rows for a content URI, test Build.MODEL
 * against fixed model names, map camera sources and modes to TintManager.TintMode, compute an
 * even-sized fit for an image inside a parent, and make sure an ad icon is available. The only
 * state involved is the AdManager singleton's icon-download flag, which checkNDownloadADIcon reads
 * and sets.
 */
package com.cysavan.android.gpulumera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.camera.settings.CameraModes;
import com.elvaren.android.ad.AdData;
import com.elvaren.android.ad.AdManager;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.helper.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {


    /**
     * Reads the DATA column of the first row the query returns; the finally block closes the
     * cursor even when the column lookup throws.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
	}

		/**
		 * Selects only the row whose _ID equals imageId, passed as a string selection argument,
		 * and returns its DATE_MODIFIED from the first row.
		 */
		public static long getModifiedDateFromURI(Context context, Uri contentUri, int imageId) {
			String[] proj = { MediaStore.Images.Media.DATE_MODIFIED};
            String[] arg = {"" + imageId};
			Cursor cursor = context.getContentResolver().query(contentUri, proj, MediaStore.Images.Media._ID+" = ?", arg , null);
			try {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
				cursor.moveToFirst();
				return cursor.getLong(columnIndex);
			} finally {
				cursor.close();
			}
		}

	/**
	 * Writes the new DATE_MODIFIED and SIZE into rows matching _ID = imageId; the count of updated
	 * rows is ignored.
	 */
	public static void updateContentResolve(ContentResolver resolver, Uri contentUri, int imageId, long dateModified, long size) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
		values.put(MediaStore.Images.Media.SIZE, size);
		String[] arg = {"" + imageId};
		Logger.e("id " + imageId+" / datamodified " + dateModified + " / size " + size);
		resolver.update(contentUri,values, MediaStore.Images.Media._ID+" = ?", arg);
	}

	/**
	 * Compares Build.MODEL to a fixed list, ignoring case; any other model gives false.
	 */
	public static boolean isFrontCameraFlipModel() {
		return Build.MODEL.equalsIgnoreCase("NEXUS 6")
				|| Build.MODEL.equalsIgnoreCase("NEXUS 6P")
				|| Build.MODEL.equalsIgnoreCase("STA100-2")
				|| Build.MODEL.equalsIgnoreCase("E1230");
	}

	public static boolean isBackCameraFlipModel() {
		return Build.MODEL.equalsIgnoreCase("NEXUS 5x");
	}

	public static boolean isSolPrimeDevice() {
		boolean aResult = false;
		try {
			// The literal is the receiver, so a null Build.MODEL yields false instead of throwing.
			if("idol4s_skt".equalsIgnoreCase(Build.MODEL)
					|| "T-1000".equalsIgnoreCase(Build.MODEL)
					|| "idol4s".equalsIgnoreCase(Build.MODEL)) {
				aResult = true;
			}

		} catch (Exception e) {
			Logger.d("Chris", "Exception : " + e.toString());
			e.printStackTrace();
		}

		return aResult;

	}


	/**
	 * aTime is in seconds and is multiplied by 1000 for Date's milliseconds; the default locale
	 * and time zone are used.
	 */
	public static String paserTimeToYM(long aTime)  {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");

		return simpleDateFormat.format(new Date(aTime * 1000));
	}

	/**
	 * Null and every source except VIDEO_FROM_CAMERA map to CAMERA.
	 */
	public static TintManager.TintMode typeConvert(ActivityCameraInternal.Source aSource) {
		TintManager.TintMode effectType = TintManager.TintMode.CAMERA;
		if(aSource == null) {
			effectType = TintManager.TintMode.CAMERA;
		} else {
			switch (aSource) {
				case VIDEO_FROM_CAMERA:
					effectType =  TintManager.TintMode.VIDEO;
					break;
				default:
					effectType = TintManager.TintMode.CAMERA;
					break;
			}
		}

		return effectType;
	}

	/**
	 * BEAUTY and VIDEO map to the tint modes of the same name; null and all other modes map to
	 * CAMERA.
	 */
	public static TintManager.TintMode typeConvert(CameraModes.Mode aMode) {
		TintManager.TintMode effectType = TintManager.TintMode.CAMERA;
		if(aMode == null) {
			effectType = TintManager.TintMode.CAMERA;
		} else {
			switch (aMode) {
				case BEAUTY:
					effectType =  TintManager.TintMode.BEAUTY;
					break;
				case VIDEO:
					effectType =  TintManager.TintMode.VIDEO;
					break;
				default:
					effectType = TintManager.TintMode.CAMERA;
					break;
			}
		}
		return effectType;
	}

    /**
     * Returns null if any dimension is zero; otherwise it scales by the smaller ratio, up or down,
     * so the image fits inside the parent. Example: parent 1080x1920 and image 4000x3000 give
     * ratios 0.27 and 0.64, so 0.27 yields 1080x810.
     */
    public static Point adjustImageScaling(int aParentWidth, int aParentHeight, int aImageWidth, int aImageHeight) {
        if(aParentWidth == 0 || aParentHeight == 0 || aImageWidth == 0 || aImageHeight == 0) {
            return null;
        }
        float aScreenRatioX = (float)aParentWidth / (float)aImageWidth;
        float aScreenRatioY = (float)aParentHeight / (float)aImageHeight;
        float aScreenInImageRatio = Math.min(aScreenRatioX, aScreenRatioY);
        int aResizeWidth = Math.round(aImageWidth * aScreenInImageRatio);
        int aResizeHeight = Math.round(aImageHeight * aScreenInImageRatio);
        //홀수 일 경우 처리
        if (aResizeWidth % 2 == 1) {
            aResizeWidth++;
        }
        if (aResizeHeight % 2 == 1) {
            aResizeHeight++;
        }
        return new Point(aResizeWidth, aResizeHeight);
    }


	/**
	 * Returns true only when the icon is local or the cached server icon file exists; null data or
	 * another source gives false.
	 */
	public static boolean checkNDownloadADIcon(Context context, AdData aAdData) {
		boolean aResult = false;

		if(aAdData != null) {

			// 아이콘을 파일서버에서 받고 있다면
			if(aAdData.getIconSource().equalsIgnoreCase("server")) {
				File aFile = new File(context.getCacheDir() + "/" + aAdData.getIconFileName());
				// Stops early when the file name resolves outside the cache directory, for example
				// through "..".
				if (!isInsideDirectory(context.getCacheDir(), aFile)) {
					return aResult;
				}

			if(AdManager.getInstance().isIconDownloadRequired()) {
					// The download runs asynchronously, so this call returns false; the callback
					// only logs and does not clear the flag.
					new AQuery(context).download(aAdData.getIconUrl(), aFile, new AjaxCallback<File>() {
						@Override
						public void callback(String url, File object, AjaxStatus status) {
							if (object == null) {
								Logger.e("Sam download ad icon failed");

							} else {
								Logger.e("Sam download ad icon success");
							}

						}
					});
				} else {

					// When the file is missing, this sets the flag and recurses once, which starts
					// the download, and then reports the file's current existence.
					if(!aFile.exists()) {
						AdManager.getInstance().setIconDownloadRequired(true);
						checkNDownloadADIcon(context, aAdData);
					}

					aResult = aFile.exists();
				}
			} else if(aAdData.getIconSource().equalsIgnoreCase("local")) {
				aAdData.setIconAvailable(true);
				aResult = true;
			}

		}

		return aResult;
	}

	private static boolean isInsideDirectory(File aDir, File aFile) {
		try {
			String aBase = aDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as "cache2" from passing as inside
			// "cache"; a canonicalization IOException gives false.
			if (!aBase.endsWith(File.separator)) {
				aBase = aBase + File.separator;
			}
			return aFile.getCanonicalPath().startsWith(aBase);
		} catch (IOException e) {
			return false;
		}
	}
}
