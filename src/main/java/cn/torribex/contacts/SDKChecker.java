/*
 * Parses the platform API level once at class load; AboveDonut holds above 4.
 */
package cn.torribex.contacts;

import android.os.Build;

public class SDKChecker {
	public static int sSdkVersion = Integer.parseInt(Build.VERSION.SDK);
	public static int sEclair = 5, sDonut = 4;

	public static boolean AboveDonut() {
		return sSdkVersion > sDonut;
	}
}
