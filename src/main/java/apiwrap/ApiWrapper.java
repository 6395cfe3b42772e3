/*
 * Picks the PackageManager call that matches the running API level, so callers make one call on
 * every Android version; the file-length call just forwards to File.length.
 */
package apiwrap;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Static calls that hide the differences between Android API levels.
 */
public class ApiWrapper {

	public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		// From API 33 the int flags are wrapped with PackageInfoFlags.of; older levels use the
		// plain int overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
		return manager.getPackageInfo(packageName, flags);
	}

	/**
	 * null when the installer is unknown.
	 */
	public static String getInstallerPackageName(PackageManager manager, String packageName)
			throws PackageManager.NameNotFoundException {
		// From API 30 the installer comes from getInstallSourceInfo; older levels use the older
		// direct call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return manager.getInstallSourceInfo(packageName).getInstallingPackageName();
		return manager.getInstallerPackageName(packageName);
	}

	public static long getFileLength(File file) {
		// File.length gives 0 for a file that does not exist.
		return file.length();
	}
}
