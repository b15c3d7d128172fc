/*
 * Runs one real upgrade against the server, client code and package named by -D properties. It
 * first asks for the server version and stops if the status is false. Otherwise it downloads that
 * version with install on and zip set by -Dzip, idles the main looper so progress prints, and then
 * prints the install intent and whether the activity is finishing.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrador.upgrade.DataUpgradeApk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's one short example: the calling app's part of an upgrade, run under Robolectric with
 * mvn -q test -Dtest=UpgradeExample -Dserver=http://127.0.0.1:8080 -DclientCode=c -DpackageName=app [-Dzip=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
	@Test
	public void upgrade() throws Exception {
		String server = System.getProperty("server");
		String clientCode = System.getProperty("clientCode");
		String packageName = System.getProperty("packageName");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("progress: " + msg.obj);
			}
		};

		JSONObject version = new JSONObject(DataUpgradeApk.getServerVersion(server, clientCode, packageName, handler));
		System.out.println("version: " + version);
		if (!version.getBoolean("status")) {
			return;
		}
		String download = DataUpgradeApk.getSpeProgram(activity, server, clientCode, packageName,
				version.getString("version"), ".apk", true, Boolean.getBoolean("zip"), handler);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("download: " + download);

		// This is null when nothing was started, for example when the download failed, hence the
		// "none" branch.
		Intent install = shadowOf(activity).getNextStartedActivity();
		System.out.println(install == null ? "install: none" : "install: " + install.getAction() + " "
				+ install.getDataString() + " " + install.getType() + " flags=0x" + Integer.toHexString(install.getFlags()));
		System.out.println("finishing: " + activity.isFinishing());
	}
}
