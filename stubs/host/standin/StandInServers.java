// Server stand-ins (the app's backend and Facebook's Graph API are not reachable here), for the tests and the
// start command. With -Djdk.net.hosts.file mapping app-backend.example and graph.facebook.com to 127.0.0.1:
// - plain HTTP on 127.0.0.1:80 (system property standin.http.port): /api/v1/ = Backend, / = Graph's pictures;
// - HTTPS on 127.0.0.1:443 (standin.https.port) = Graph API, key from the PKCS12 store given by
//   standin.tls.keystore and standin.tls.password.
// One instance per JVM (per class loader: all Robolectric tests must share one sandbox).
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;

	private StandInServers() {
	}

	/** Starts both servers (those not running yet). */
	public static synchronized void start() throws IOException {
		startHttp();
		if (https == null) {
			HttpsServer server = HttpsServer.create();
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext("/", Requests.safe("graph", Graph::handle));
			bind(server, port("standin.https.port", 443));
			https = server;
		}
	}

	/** Stops both servers. */
	public static synchronized void stop() {
		stopHttp();
		if (https != null) {
			https.stop(0);
			https = null;
		}
	}

	/** Starts the plain HTTP server (backend and pictures) if it is not running. */
	public static synchronized void startHttp() throws IOException {
		if (http == null) {
			HttpServer server = HttpServer.create();
			server.createContext(Backend.PREFIX, Requests.safe("backend", Backend::handle));
			server.createContext("/", Requests.safe("pictures", Graph::picture));
			bind(server, port("standin.http.port", 80));
			http = server;
		}
	}

	/** Stops the plain HTTP server: the backend (and the pictures) become unreachable. */
	public static synchronized void stopHttp() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	private static void bind(HttpServer server, int port) throws IOException {
		if (executor == null) {
			executor = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "standin");
				thread.setDaemon(true);
				return thread;
			});
		}
		try {
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (BindException e) {
			throw new BindException("127.0.0.1:" + port + " is taken (" + e.getMessage()
					+ "); already started by another copy of StandInServers?");
		}
		server.setExecutor(executor);
		server.start();
		System.out.println("[standin] " + (server instanceof HttpsServer ? "https" : "http") + " on 127.0.0.1:" + port);
	}

	private static int port(String property, int fallback) {
		return Integer.parseInt(System.getProperty(property, String.valueOf(fallback)));
	}

	private static SSLContext sslContext() throws IOException {
		String path = System.getProperty("standin.tls.keystore");
		String password = System.getProperty("standin.tls.password");
		if (path == null || password == null) {
			throw new IllegalStateException("standin.tls.keystore and standin.tls.password must be set");
		}
		try (InputStream in = new FileInputStream(path)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException("cannot load " + path, e);
		}
	}
}
