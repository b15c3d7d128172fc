package com.selrador.upgrade;

import app.upgrade.UpgradeHelper;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;

/**
 * Static entry points only; each call builds a fresh UpgradeHelper, so no state carries between
 * calls.
 */
public class DataUpgradeApk
{
	/**
	 *Get the current version information for the server
	 * @param Url current version information for the server interface
	 * @param appName Application Name
	 * @param modelName model name
	 * @param handler message processing module
	 */
	public static String  getServerVersion(String Url,String appName, String modelName ,Handler handler) throws JSONException {
		return  new UpgradeHelper().fetchServerVersion(Url, appName, modelName, handler);
	}


	/**
	 * upgrade package download
	 * @param context    Activity Object
	 * @param downloadUrl  upgrade package URL
	 * @param appName         upgrade application file name
	 * @param dateDir        upgrade directory
	 * @param md5File             md5  File Path
	 * @param md5Value           md5 Value
	 * @param isInstall     setting automatically installed
	 * @param isShowalrt    display prompt
	 * @param handler    handler message transfer
	 */
	public static String getSpeProgram(Context context,String downloadUrl,
                                           String appName, String dateDir, String md5File,String md5Value,
										   boolean isInstall, boolean isShowalrt,Handler handler) throws JSONException {
		// isShowalrt is downloadUpgrade's useCurrentVersion and isInstall its autoOpen, in that order.
		return new UpgradeHelper().downloadUpgrade(context,downloadUrl,appName, dateDir,md5File, md5Value,
                           isShowalrt, isInstall, handler);
	}


}
