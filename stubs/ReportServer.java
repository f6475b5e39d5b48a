/*
 * Stand-in for the error-report and heartbeat server, not the real one: it listens on loopback
 * and prints what reaches it. POST /report is a ping, or an upload whose part "file" it prints
 * by name, size and content; GET /heartbeat prints the query; any other path answers 404.
 * Usage: java stubs/ReportServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), System.out);
	}

	/**
	 * @param port the loopback port, 0 for any free one
	 * @param out where each request is printed
	 */
	public static HttpServer start(int port, PrintStream out) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			int status = 200;
			if (method.equals("POST") && path.equals("/report") && type != null && type.startsWith("multipart/form-data")) {
				out.println("upload " + filePart(body, type));
			} else if (method.equals("POST") && path.equals("/report")) {
				out.println("ping " + exchange.getRequestURI() + " from " + exchange.getRequestHeaders().getFirst("User-Agent"));
			} else if (method.equals("GET") && path.equals("/heartbeat")) {
				out.println("heartbeat " + exchange.getRequestURI().getRawQuery());
			} else {
				out.println("404 " + method + " " + exchange.getRequestURI());
				status = 404;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	// the part named "file" of a multipart body: its file name, size and content
	private static String filePart(byte[] body, String type) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
		if (!boundary.find()) {
			return "without a boundary";
		}
		for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) {
				continue;
			}
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
			// the content ends with the line break before the next boundary
			String content = part.substring(headerEnd + 4, part.length() - 2);
			return (fileName.find() ? fileName.group(1) : "") + " (" + content.length() + " bytes)\n" + content;
		}
		return "without a part named file";
	}
}
