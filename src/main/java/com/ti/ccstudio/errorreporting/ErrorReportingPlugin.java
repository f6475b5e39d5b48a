package com.ti.ccstudio.errorreporting;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the error reporting plug-in
 */
public class ErrorReportingPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.ti.ccstudio.errorreporting";

	// follows the <plug-in id>/debug option, read when the plug-in starts
	public static boolean TRACE__ERROR_REPORTING = false;

	private static ErrorReportingPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		TRACE__ERROR_REPORTING = isDebugging();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static IStatus createStatus(int severity, int code, String message, Throwable exception) {
		return new Status(severity, PLUGIN_ID, code, message, exception);
	}

	// write a status to the platform log through this plug-in's log
	public static void log(IStatus status) {
		plugin.getLog().log(status);
	}

	public static void log(Throwable exception) {
		log(exception.getMessage(), exception);
	}

	public static void log(String message, Throwable exception) {
		log(createStatus(exception == null ? IStatus.INFO : IStatus.ERROR, -1, message, exception));
	}
}
