// Server stand-ins (the app's backend and Facebook's Graph API are not reachable here), for the tests and the
// start command. With -Djdk.net.hosts.file mapping graph.facebook.com to 127.0.0.1 and app-backend.example to
// 127.0.0.2 (standin.backend.address), so that the backend can be stopped alone:
// - plain HTTP on 127.0.0.1:80 (system property standin.http.port): Graph's pictures;
// - HTTPS on 127.0.0.1:443 (standin.https.port) = Graph API, and on 127.0.0.2:443 /api/v1/ = Backend; key from
//   the PKCS12 store given by standin.tls.keystore and standin.tls.password.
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
	private static HttpsServer backend;
	private static ExecutorService executor;

	private StandInServers() {
	}

	/** Starts the servers (those not running yet). */
	public static synchronized void start() throws IOException {
		if (http == null) {
			HttpServer server = HttpServer.create();
			server.createContext("/", Requests.safe("pictures", Graph::picture));
			bind(server, "127.0.0.1", port("standin.http.port", 80));
			http = server;
		}
		if (https == null) {
			HttpsServer server = HttpsServer.create();
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext("/", Requests.safe("graph", Graph::handle));
			bind(server, "127.0.0.1", port("standin.https.port", 443));
			https = server;
		}
		startBackend();
	}

	/** Stops the servers. */
	public static synchronized void stop() {
		stopBackend();
		for (HttpServer server : new HttpServer[] { http, https })
			if (server != null)
				server.stop(0);
		http = null;
		https = null;
	}

	/** Starts the backend's HTTPS server if it is not running. */
	public static synchronized void startBackend() throws IOException {
		if (backend == null) {
			HttpsServer server = HttpsServer.create();
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server.createContext(Backend.PREFIX, Requests.safe("backend", Backend::handle));
			bind(server, System.getProperty("standin.backend.address", "127.0.0.2"), port("standin.https.port", 443));
			backend = server;
		}
	}

	/** Stops the backend's server: the backend becomes unreachable. */
	public static synchronized void stopBackend() {
		if (backend != null) {
			backend.stop(0);
			backend = null;
		}
	}

	private static void bind(HttpServer server, String address, int port) throws IOException {
		if (executor == null) {
			executor = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "standin");
				thread.setDaemon(true);
				return thread;
			});
		}
		try {
			server.bind(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		} catch (BindException e) {
			throw new BindException(address + ":" + port + " is taken (" + e.getMessage()
					+ "); already started by another copy of StandInServers?");
		}
		server.setExecutor(executor);
		server.start();
		System.out.println("[standin] " + (server instanceof HttpsServer ? "https" : "http") + " on " + address + ":" + port);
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
