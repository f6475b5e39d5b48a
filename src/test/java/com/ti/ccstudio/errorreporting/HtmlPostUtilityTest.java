/*
 * Runs HtmlPostUtility against a loopback HTTP server started once for the class, and asserts on
 * the lines the server prints into received, one for each request it gets. The platform is booted
 * first because the assertions expect the build id from ccs.properties in the install location,
 * and the platform version, in the user agent. The desktop proxy comes from a GNOME keyfile under
 * XDG_CONFIG_HOME. Each test clears received first and sets the proxy mode back to none
 * afterwards, so no test sees another's requests or proxy.
 */
package com.ti.ccstudio.errorreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.IdeHost;
import stubs.ReportServer;

public class HtmlPostUtilityTest {
	private static final String NL = System.lineSeparator();
	/**
	 * The expected tail of the User-Agent header after the build id, here "
	 * Eclipse/4.31.0.v20240229", taken from the branding bundle's version.
	 */
	private static final String USER_AGENT = " Eclipse/" + IdeHost.PLATFORM_VERSION;
	/**
	 * A host under .invalid never resolves, so this URL is reachable only through a proxy.
	 */
	private static final String REMOTE = "http://report.invalid/report";
	// what the server received, a line a request
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private static HttpServer server;
	private static File install;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		install = IdeHost.boot();
		// Port 0 takes any free port; autoflush makes each printed line show up in received as
		// soon as the request has been handled.
		server = ReportServer.start(0, new PrintStream(received, true));
		// The heartBeat assertions expect heartbeats to arrive at this server's /heartbeat.
		System.setProperty("HEART_BEAT_URL", url("/heartbeat"));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void clear() {
		received.reset();
	}

	// the desktop proxy, in the GNOME settings keyfile that pom.xml gives the tests: the server
	private static void desktopProxy(String mode) throws Exception {
		File keyfile = new File(System.getenv("XDG_CONFIG_HOME"), "glib-2.0/settings/keyfile");
		keyfile.getParentFile().mkdirs();
		Files.writeString(keyfile.toPath(), "[system/proxy]\nmode='" + mode + "'\n[system/proxy/http]\nhost='127.0.0.1'\nport="
				+ server.getAddress().getPort() + "\n");
	}

	@After
	public void noDesktopProxy() throws Exception {
		desktopProxy("none");
	}

	static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void ping() throws Exception {
		assertTrue(new HtmlPostUtility(url("/report")).ping());
		assertEquals("ping /report from TI-CCS/" + IdeHost.BUILD_ID + USER_AGENT + NL, received.toString());
		assertFalse(new HtmlPostUtility(url("/missing")).ping());

		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// the connection is refused and ping must return false.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		assertFalse(new HtmlPostUtility("http://127.0.0.1:" + socket.getLocalPort() + "/report").ping());
	}

	@Test
	public void upload() throws Exception {
		File report = folder.newFile("report.txt");
		Files.writeString(report.toPath(), "java.lang.NullPointerException\n");
		new HtmlPostUtility(url("/report")).upload(report);
		// 31 bytes is the 30 characters of java.lang.NullPointerException plus its newline; the
		// final NL comes from the server's println.
		assertEquals("upload report.txt (31 bytes)" + NL + "java.lang.NullPointerException\n" + NL, received.toString());

		// A 404 on upload is not thrown but logged, with the status line as the message.
		assertTrue(ErrorReportingPluginTest.platformLogDuring(() -> new HtmlPostUtility(url("/missing")).upload(report))
				.contains(ErrorReportingPlugin.PLUGIN_ID + ": HTTP/1.1 404 Not Found"));
	}

	@Test
	public void heartBeat() throws Exception {
		HtmlPostUtility utility = new HtmlPostUtility(url("/report"));
		utility.heartBeat();
		String os = URLEncoder.encode(System.getProperty("os.name") + "__" + System.getProperty("os.version") + "__" + System.getProperty("os.arch"), "UTF-8");
		// The uid must be 16 uppercase hex digits; os joins name, version and arch with double
		// underscores, URL-encoded; Pattern.quote keeps dots in it and in the build id literal.
		assertTrue(received.toString(), received.toString().matches("heartbeat uid=[0-9A-F]{16}&os=" + Pattern.quote(os) + "&ver=" + Pattern.quote(IdeHost.BUILD_ID) + NL));

		received.reset();
		// In test mode heartBeat sends nothing; the property is cleared in finally so that later
		// tests still send heartbeats.
		System.setProperty("com.ti.common.core.testMode", "true");
		try {
			utility.heartBeat();
		} finally {
			System.clearProperty("com.ti.common.core.testMode");
		}
		assertEquals("", received.toString());
	}

	@Test
	public void buildIdThatIsNotAVersion() throws Exception {
		File properties = new File(install, "ccs.properties");
		// A build id that is not a version; finally writes the original id back so that other
		// tests still see it.
		Files.writeString(properties.toPath(), "ccs_buildid=nightly\n");
		try {
			HtmlPostUtility utility = new HtmlPostUtility(url("/report"));
			utility.heartBeat();
			assertTrue(utility.ping());
		} finally {
			Files.writeString(properties.toPath(), "ccs_buildid=" + IdeHost.BUILD_ID + "\n");
		}
		// no heartbeat, and a ping whose user agent says unknown
		assertEquals("ping /report from TI-CCS/unknown" + USER_AGENT + NL, received.toString());
	}

	@Test
	public void getProxy() throws Exception {
		HtmlPostUtility utility = new HtmlPostUtility(url("/report"));
		// With the mode none there is no proxy; with manual the remote URL gets the keyfile's host
		// and port, while a loopback URL still gets none.
		assertNull(utility.getProxy(REMOTE));
		desktopProxy("manual");
		assertEquals(new HttpHost("127.0.0.1", server.getAddress().getPort(), "http"), utility.getProxy(REMOTE));
		assertNull(utility.getProxy(url("/report")));
	}

	@Test
	public void pingThroughTheDesktopProxy() throws Exception {
		desktopProxy("manual");
		// The server prints the absolute REMOTE URL as the request target, since a request sent
		// through a proxy carries the full URL; that line shows the proxy was used.
		assertTrue(new HtmlPostUtility(REMOTE).ping());
		assertEquals("ping " + REMOTE + " from TI-CCS/" + IdeHost.BUILD_ID + USER_AGENT + NL, received.toString());
	}
}
