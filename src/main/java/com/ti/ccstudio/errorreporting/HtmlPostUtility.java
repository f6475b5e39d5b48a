package com.ti.ccstudio.errorreporting;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;
import com.ti.common.core.internal.CommonCorePlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Version;

/**
 * This class is for sending http request to the
 * appropriate server
 */

public class HtmlPostUtility {
	String URL;
	HttpHost proxy;

	/**
	 * Constructor
	 * @param requestURL
	 * URL that will be passed to by class
	 */
	public HtmlPostUtility(String requestURL) {
		this.URL = requestURL;
		// The proxy is resolved once per instance and reused by ping and upload. heartBeat
		// resolves its own proxy for its own URL.
		this.proxy = getProxy(URL);
	}

	/**
	 * 
	 * @param url
	 *            the target url, for which we're trying to find a proxy
	 * @return the host ip and port
	 */
	public HttpHost getProxy(String url) {
		// proxy search object
		ProxySearch proxySearch = new ProxySearch();

		// on windows, look using IE, Firefox, JAVA in that order
		if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
			proxySearch.addStrategy(ProxySearch.Strategy.IE);
			proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
			proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
		}
		// on linux look using gnome, kde, firefox, env_var in that order
		else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
			proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
			proxySearch.addStrategy(ProxySearch.Strategy.KDE);
			proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
			proxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
		}
		// on all the other platforms use the OS default proxy settings
		else {
			proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
		}

		ProxySelector myProxySelector = proxySearch.getProxySelector();

		try {
			// used to retrieve a list of proxies for the given URL
			List<Proxy> proxies = myProxySelector.select(new URI(url));

			// no proxy found
			if (proxies.size() <= 0) {
				// A null result means requests go out without a proxy.
				return null;
			}

			// select first proxy returned
			Proxy proxy = proxies.get(0);

			if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
				for (Proxy p : proxies) {
					ErrorReportingPlugin.log(ErrorReportingPlugin.createStatus(IStatus.OK, -1, "proxy found: " + p.toString(), null));
				}
			}

			// for now we only deal with HTTP proxy
			if (proxy.type() != Proxy.Type.HTTP) {
				// Only the first proxy is considered. If it is DIRECT or SOCKS, no proxy is used,
				// even when a later entry is HTTP.
				return null;
			}

			// make a URI out of the server:port
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			URI proxyUri = new URI("http://" + address.getHostString() + ":" + address.getPort());
			return getHost(proxyUri);

		} catch (Exception e) {
			if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
				ErrorReportingPlugin.log(e);
			}
			return null;
		}
	}

	// convert a URI to an HttpHost
	private HttpHost getHost(URI uri) {
		int port = uri.getPort();
		if (port == -1) {
			// With no explicit port, https gets 443 and every other scheme gets 80.
			port = uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
		}
		return new HttpHost(uri.getHost(), port, uri.getScheme());
	}

	/**
	 * This method pings to the URL that is given in an argument of the
	 * constructor and reaches if web server is up and running
	 * 
	 * @return false if the request fails or the server answers 404, true otherwise
	 */
	public boolean ping() {
		// Instantiating an HttpClient class
		HttpClient httpclient = new DefaultHttpClient();

		// setting protocol to HTTP 1.1
		httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

		// Building HTTP user-agent
		String platformVersion = Platform.getBundle("org.eclipse.platform").getVersion().toString();
		String ccsVersion = "unknown";
		try {
			// This fails if the install location, ccs.properties or ccs_buildid is missing or
			// malformed. The user agent then reports "unknown".
			ccsVersion = getCCSVer();
		} catch (Throwable t) {
			// don't allow any exception to escape
		}

		// and set the user agent
		String userAgent = "TI-CCS/" + ccsVersion + " Eclipse/" + platformVersion;
		httpclient.getParams().setParameter("http.useragent", userAgent);

		// Using HTTP Post method for connecting to the respective URL
		int timeout = 10 * 1000;
		// This limits only the wait for data on the socket. No connect timeout is set here.
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(timeout));
		
		HttpPost httppost = new HttpPost(this.URL);
		HttpResponse response = null;
		if (proxy != null) {
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		try {
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
				ErrorReportingPlugin.log(e);
			}
			return false;
		} finally {
			// the status line is read by now
			httpclient.getConnectionManager().shutdown();
		}

		// If web server answers 404, log it when tracing is enabled
		if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
			if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
				ErrorReportingPlugin.log(ErrorReportingPlugin.createStatus(IStatus.OK, -1, response.getStatusLine().toString(), null));
			}
			return false;
		}
		return true;
	}

	/**
	 * This method sends a file(which is error file) from a user to the web
	 * server
	 * 
	 * @param file
	 *            file to upload
	 */
	public void upload(File file) {
		// Instantiating an HttpClient class
		HttpClient httpclient = new DefaultHttpClient();
		try {
			if (ErrorReportingPlugin.TRACE__ERROR_REPORTING) {
				ErrorReportingPlugin.log("Upload file", null);
			}

			// setting protocol to HTTP 1.1
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

			// Using HTTP Post method for sending a file to the respective URL
			HttpPost httppost = new HttpPost(this.URL);
			if (proxy != null) {
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			// Using MultipartEntity class since it can send mime type data
			MultipartEntity mpEntity = new MultipartEntity();
			// The file is read when the request is executed, not here.
			ContentBody contentFile = new FileBody(file);
			mpEntity.addPart("file", contentFile);
			httppost.setEntity(mpEntity);

			// This will sends a post request
			HttpResponse response = httpclient.execute(httppost);

			// If web server answers 404, we prefer to log the error
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				ErrorReportingPlugin.log(ErrorReportingPlugin.createStatus(IStatus.OK, -1, response.getStatusLine().toString(), null));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	// get MAC address of first suitable network interface
	// and calulate a UID from it
	private String getUID() {
		// This is returned when no interface qualifies or when enumeration fails.
		String uid = "0000000000000000";
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac == null || mac.length <= 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					sb.append(String.format("%02X", mac[i]));
				}
				// skip virtual box
				// skip: 00-00-00-00-00-E0
				// skip: 00-50-56-C0-00-01
				// skip: 00-50-56-C0-00-08
				String name = networkInterface.getDisplayName();
				String macStr = sb.toString();
				if (name != null && name.contains("VirtualBox Host")) {
					continue;
				}
				// indexOf matches these patterns anywhere in the hex string, not only as the whole
				// address.
				if (macStr.indexOf("00000000000000E0") != -1 || macStr.indexOf("005056C00001") != -1 || macStr.indexOf("005056C00008") != -1) {
					continue;
				}
				// offset it by a fixed value
				long macVal = Long.parseUnsignedLong(macStr, 16);
				// base 16 of 16 hex digits
				long randVal = Long.parseLong("00002B7A0128220C", 16);
				// A 6-byte hardware address gives at most 12 hex digits, so it fits in a long, and
				// the sum is padded to 16 digits. For example, address 00-00-00-00-00-01 gives 1 +
				// 0x2B7A0128220C, so the uid is "00002B7A0128220D".
				uid = String.format("%016X", macVal + randVal);
				break; // grab the first one
			}
		} catch (Exception e) {
		}
		return uid;
	}

	private String getOS() {
		// get OS name, version and architecture
		String name = System.getProperty("os.name");
		if (name == null || name.trim().length() == 0) {
			name = Platform.getOS();
		}
		String ver = System.getProperty("os.version");
		if (ver == null || ver.trim().length() == 0) {
			// When os.version is empty, the window-system string is used in its place.
			ver = Platform.getWS();
		}
		String arch = System.getProperty("os.arch");
		// Sometimes we get wrong architecture.
		//
		// A user may install 32 bit java on 64 bit Windows OS. In this
		// case, java will tell us
		// os.arch=x86 on a 64 bit OS.
		//
		// On Windows, derive the architecture from the processor
		// environment variables instead.
		if ("win32".equals(Platform.getOS())) {
			// platform is win32
			String envArch = System.getenv("PROCESSOR_ARCHITECTURE");
			String envWow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
			// A 32-bit JVM on 64-bit Windows sees PROCESSOR_ARCHITECTURE=x86 but
			// PROCESSOR_ARCHITEW6432 ending in 64. Either variable ending in 64 gives AMD64.
			if ((envArch != null && envArch.endsWith("64")) || (envWow64Arch != null && envWow64Arch.endsWith("64"))) {
				arch = "AMD64";
			} else {
				arch = "x86";
			}
		} else {
			// platform is not win32
			if (arch == null || arch.trim().length() == 0) {
				arch = Platform.getOSArch();
			}
		}

		// Fields are joined by double underscores, e.g. "Linux__5.4__amd64". The result is
		// URL-encoded by the caller.
		return name + "__" + ver + "__" + arch;

	}

	private String getCCSVer() throws FileNotFoundException, IOException {
		// CCS installation directory
		Location loc = Platform.getInstallLocation();
		// ccs.properties file path
		IPath path = new Path(loc.getURL().getPath()).append("ccs.properties");

		// load ccs.properties file
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(path.toFile())) {
			properties.load(reader);
		}

		// The OSGi Version parser throws on a build id that is not in major.minor.micro.qualifier
		// form.
		return new Version(properties.getProperty("ccs_buildid")).toString();

	}

	/**
	 * This method sends http request to the heartbeat server
	 */
	public void heartBeat() {

		// No heartbeat is sent from test runs or development-mode launches.
		if (CommonCorePlugin.inTestMode() || Platform.inDevelopmentMode()) {
			return;
		}

		// Instanciating an HttpClient
		HttpClient client = new DefaultHttpClient();
		try {
			// check if we have to override the URL
			String urlOverride = System.getProperty("HEART_BEAT_URL");
			String url = "http://stats.example/dacj/update/";
			// The HEART_BEAT_URL system property replaces the built-in endpoint.
			if (urlOverride != null) {
				url = urlOverride;
			}

			// encode query string in case of invalid symbols
			String uid = URLEncoder.encode(getUID(), "UTF-8");
			String os = URLEncoder.encode(getOS(), "UTF-8");
			// If the version cannot be read, the exception skips the request entirely and is
			// swallowed below.
			String ver = URLEncoder.encode(getCCSVer(), "UTF-8");
			// build our query string
			String uri = url + "?" + "uid=" + uid + "&os=" + os + "&ver=" + ver;

			// setting protocol to HTTP 1.1
			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

			// Using method to connect to the given URI
			HttpGet req = new HttpGet(uri);
			// get proxy
			HttpHost proxy = getProxy(uri);
			// add proxy, if any
			if (proxy != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpResponse res = client.execute(req);

			// Unlike ping and upload, this matches any status line that contains "404".
			if (res != null && res.getStatusLine().toString().contains("404")) {
				// Log the error if web server has 404 status code
				ErrorReportingPlugin.log(ErrorReportingPlugin.createStatus(IStatus.OK, -1, res.getStatusLine().toString(), null));
			}
		} catch (Throwable tr) {
			// never allow exception to escape
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
