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
	 * @param url current version information for the server interface
	 * @param clientCode client code
	 * @param packageName package name
	 * @param handler message processing module
	 */
	public static String  getServerVersion(String url,String clientCode, String packageName ,Handler handler) throws JSONException {
		return  new UpgradeHelper().fetchServerVersion(url, clientCode, packageName, handler);
	}


	/**
	 * upgrade package download
	 * @param context    Activity Object
	 * @param downloadUrl  upgrade package URL
	 * @param clientCode         client code
	 * @param packageName        package name, the client code when empty
	 * @param version             version
	 * @param ext           package file type, .apk when empty
	 * @param isInstall     setting automatically installed
	 * @param isShowalrt    display prompt
	 * @param handler    handler message transfer
	 */
	public static String getSpeProgram(Context context,String downloadUrl,
                                           String clientCode, String packageName, String version,String ext,
										   boolean isInstall, boolean isShowalrt,Handler handler) throws JSONException {
		// isShowalrt is downloadUpgrade's isziped and isInstall its autoOpen, in that order.
		return new UpgradeHelper().downloadUpgrade(context,downloadUrl,clientCode, packageName,version, ext,
                           isShowalrt, isInstall, handler);
	}


}
