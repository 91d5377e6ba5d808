package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app calls (patch zips, client_version.xml, the maintenance API,
 * the patch website's downloads), which can't be reached here. It serves the folder ROOT, one
 * subfolder per host name, on ports 80 (http) and 443 (https) of this machine; stubs/hosts makes
 * those host names this machine. HEAD, GET and POST of a file give it with its Last-Modified and
 * Content-Length; a missing file gives an HTML error page with status 404, unless a file of its name
 * plus ".moved" holds a URL: that gives status 302 with the URL as Location. The https key is made
 * with keytool at start, in the key store that the app's JVM trusts (javax.net.ssl.trustStore).
 */
public class StubServer {
	public static final File ROOT = new File(System.getProperty("stubs.root", "target/www"));
	private static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs.p12");
	private static final String PASSWORD = System.getProperty("stubs.password", "bdmpatch");
	private static final String[] HTTPS_HOSTS = {"game.blackdesertm.com", "game.tw.blackdesertm.com", "patcher.example"};

	/** Starts both servers; one already serving the ports (another class loader's) is kept. */
	public static synchronized void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[] {http, https}) {
				server.createContext("/", StubServer::serve);
				server.start();
			}
		} catch (BindException alreadyServing) {
			// the same folder is served already
		}
	}

	private static SSLContext sslContext() throws Exception {
		File keystore = new File(KEYSTORE);
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			StringBuilder san = new StringBuilder("SAN=dns:localhost");
			for (String host : HTTPS_HOSTS)
				san.append(",dns:").append(host);
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA",
					"-dname", "CN=stubs", "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		File file = new File(new File(ROOT, host), exchange.getRequestURI().getPath());
		File moved = new File(file.getPath() + ".moved");
		byte[] body;
		int status;
		if (moved.isFile()) {
			status = 302;
			body = Files.readAllBytes(moved.toPath());
			exchange.getResponseHeaders().set("Location", new String(body, StandardCharsets.UTF_8));
		} else if (file.isFile()) {
			status = 200;
			body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		} else {
			status = 404;
			body = ("<html><body><h1>404 Not Found</h1><p>" + exchange.getRequestURI().getPath()
					+ "</p></body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
