/*
 * Boots the platform with the plug-in active, then checks that its debug flag is on and that a
 * logged message reaches the platform log under the plug-in's symbolic name. The helper
 * platformLogDuring captures the log entries written around an action, and HtmlPostUtilityTest
 * reuses it to check what an upload logs.
 */
package com.ti.ccstudio.errorreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.equinox.log.SynchronousLogListener;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import stubs.IdeHost;

public class ErrorReportingPluginTest {
	@BeforeClass
	public static void boot() throws Exception {
		IdeHost.boot();
	}

	@Test
	public void startedPluginLogsToThePlatformLog() {
		Bundle bundle = Platform.getBundle(ErrorReportingPlugin.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// the tests launch with src/test/resources/.options, which turns the plug-in's debug option on
		assertTrue(ErrorReportingPlugin.TRACE__ERROR_REPORTING);

		// A null exception makes log build an INFO status rather than an ERROR one; the assertion
		// below expects even that entry to reach the listener.
		List<String> entries = platformLogDuring(() -> ErrorReportingPlugin.log("report queued", null));
		assertTrue(entries.toString(), entries.contains(ErrorReportingPlugin.PLUGIN_ID + ": report queued"));
	}

	// the platform log's entries written while the action runs, each as "<bundle>: <message>"
	static List<String> platformLogDuring(Runnable action) {
		BundleContext context = Platform.getBundle(ErrorReportingPlugin.PLUGIN_ID).getBundleContext();
		// The listener is synchronous, so it is called before log returns and entries is complete
		// once action.run finishes, with no waiting.
		ExtendedLogReaderService reader = context.getService(context.getServiceReference(ExtendedLogReaderService.class));
		List<String> entries = new CopyOnWriteArrayList<>();
		SynchronousLogListener listener = entry -> entries.add(entry.getBundle().getSymbolicName() + ": " + entry.getMessage());
		reader.addLogListener(listener);
		try {
			action.run();
		} finally {
			// Removed in finally, so that an action that throws does not leave the listener
			// collecting entries during later tests.
			reader.removeLogListener(listener);
		}
		return entries;
	}
}
