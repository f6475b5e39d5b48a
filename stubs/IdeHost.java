/*
 * Stand-in for the IDE host, not the IDE itself: it boots the real Equinox framework with the
 * headless runtime on the classpath, gives it an install location holding ccs.properties and a
 * stand-in org.eclipse.platform branding bundle (a bare manifest), installs and starts the
 * error reporting plug-in, then calls getProxy, ping, upload and heartBeat as the IDE's callers do
 * and prints what they return.
 * Usage: IdeHost URL FILE
 */
package stubs;

import com.ti.ccstudio.errorreporting.ErrorReportingPlugin;
import com.ti.ccstudio.errorreporting.HtmlPostUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class IdeHost {
	public static final String BUILD_ID = "1.0.0.201";
	public static final String PLATFORM_VERSION = "4.31.0.v20240229";

	private static File installDir;

	/**
	 * Boots the platform once per process and starts the plug-in.
	 * @return the install location, which holds ccs.properties
	 */
	public static synchronized File boot() throws Exception {
		if (installDir != null) {
			return installDir;
		}
		File work = Files.createTempDirectory("ide-host").toFile();
		File install = new File(work, "install");
		File branding = new File(work, "org.eclipse.platform");
		new File(branding, "META-INF").mkdirs();
		install.mkdirs();
		Files.writeString(new File(install, "ccs.properties").toPath(), "ccs_buildid=" + BUILD_ID + "\n");
		Files.writeString(new File(branding, "META-INF/MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: org.eclipse.platform\nBundle-Version: " + PLATFORM_VERSION + "\n");

		Map<String, String> properties = new HashMap<>();
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.parentClassloader", "fwk");
		properties.put("osgi.install.area", install.toURI().toString());
		properties.put("osgi.configuration.area", new File(work, "configuration").toURI().toString());
		properties.put("eclipse.ignoreApp", "true");
		properties.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		// every bundle on the classpath, the framework itself aside, and the branding bundle
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!new File(entry).getName().startsWith("org.eclipse.osgi-")) {
				install(context, new File(entry));
			}
		}
		// started, so that it resolves and Platform.getBundle finds it
		install(context, branding).start();
		for (Bundle bundle : context.getBundles()) {
			if ("org.eclipse.core.runtime".equals(bundle.getSymbolicName())) {
				bundle.start();
			}
		}
		for (Bundle bundle : context.getBundles()) {
			if (ErrorReportingPlugin.PLUGIN_ID.equals(bundle.getSymbolicName())) {
				bundle.start();
				System.out.println(bundle.getSymbolicName() + " " + (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : bundle.getState()));
			}
		}
		installDir = install;
		return install;
	}

	private static Bundle install(BundleContext context, File location) {
		try {
			return context.installBundle("reference:" + location.toURI());
		} catch (BundleException e) {
			return null; // not a bundle
		}
	}

	public static void main(String[] args) throws Exception {
		boot();
		HtmlPostUtility utility = new HtmlPostUtility(args[0]);
		System.out.println("getProxy: " + utility.getProxy(args[0]));
		System.out.println("ping: " + utility.ping());
		utility.upload(new File(args[1]));
		System.out.println("upload: done");
		utility.heartBeat();
		System.out.println("heartBeat: done");
		EclipseStarter.shutdown();
		System.exit(0);
	}
}
