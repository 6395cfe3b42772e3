/*
 * Answers the "DebugMode" service from the application's FLAG_DEBUGGABLE bit and hands every other
 * service to the base class, which reports it as not processed.
 */
package com.allatia;

import android.content.pm.ApplicationInfo;

/**
 * The build configuration: "DebugMode" is "True" when the application is built debuggable.
 */
public class BuildConfiguration extends BuildConfig {

	@Override
	public String CallExtension(Object data, String service, String value) {
		// compareTo returning 0 is an exact, case-sensitive match; a null service would throw
		// here.
		if (service.compareTo("DebugMode") == 0) {
			int flags = JNexusInterface.instance.getApplicationInfo().flags;
			return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "True" : "False";
		}
		return super.CallExtension(data, service, value);
	}
}
