/*
 * Stand-in for the vendor's server (get_dxtop_lite.php), which can't be had here. Written from the app's
 * calls alone: it answers whether Lite is available and serves the one Lite APK that it is given. It binds
 * 127.0.0.1 only; the app's requests reach it through the JVM's http.proxyHost and http.proxyPort settings,
 * so it reads the path of the absolute URL that it is sent.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class VendorServer {

	// The salt that the app puts before the IMEI when it makes its security code
	private static final String SECURITY_CODE_SALT = "<SECURITY_CODE_SALT>";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private final HttpServer server;
	private final File apk;

	/**
	 * @param apk
	 *            the file served as Lite, null for none
	 * @param port
	 *            the port to bind on 127.0.0.1, 0 for a free one
	 */
	public VendorServer(File apk, int port) throws IOException {
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dxtop/get_dxtop_lite.php", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.US_ASCII));
		int status = HttpURLConnection.HTTP_OK;
		String error = null;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = HttpURLConnection.HTTP_BAD_METHOD;
			error = "POST expected";
		} else if (!securityCode(form.get("IMEI")).equals(form.get("security_code"))) {
			status = HttpURLConnection.HTTP_FORBIDDEN;
			error = "Wrong security code";
		} else if (apk == null || !apk.isFile()) {
			status = HttpURLConnection.HTTP_NOT_FOUND;
			error = "dxTop Lite is not available";
		}
		if ("true".equals(form.get("isLiteAvailable"))) {
			send(exchange, HttpURLConnection.HTTP_OK, "text/html",
					error == null ? "Available".getBytes(StandardCharsets.US_ASCII)
							: ("Error: " + error).getBytes(StandardCharsets.US_ASCII));
		} else if (error != null) {
			send(exchange, status, "text/html", ("Error: " + error).getBytes(StandardCharsets.US_ASCII));
		} else {
			send(exchange, status, APK_TYPE, Files.readAllBytes(apk.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(pair.substring(0, equals),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** The MD5 hex of the salt and the IMEI, made as the app makes it. */
	private static String securityCode(String imei) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update((SECURITY_CODE_SALT + imei).getBytes());
			return new BigInteger(1, digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
