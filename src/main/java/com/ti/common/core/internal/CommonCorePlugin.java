package com.ti.common.core.internal;

/**
 * Common core services shared by the plug-ins
 */
public class CommonCorePlugin {
	/**
	 * @return true when this runtime was launched for testing, with
	 *         -Dcom.ti.common.core.testMode=true
	 */
	public static boolean inTestMode() {
		return Boolean.getBoolean("com.ti.common.core.testMode");
	}
}
