// Test helper (not a stand-in for any library): starts the real push server pushd (npm pushd 1.6.5, with
// Debian's redis-server) through the project's pushd/pushd.sh, for the tests and the start command.
// pushd answers on http://127.0.0.1:8085; it is stopped by a JVM shutdown hook.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Pushd {

	public static final String URL = "http://127.0.0.1:8085";

	private static boolean started;
	private static boolean stopHook;

	private Pushd() {
	}

	/** Installs (if needed) and starts pushd and redis; once per JVM, stopped when the JVM exits. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		script("install");
		if (!stopHook) {
			stopHook = true;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					script("stop");
				} catch (RuntimeException e) {
					System.err.println(e.getMessage());
				}
			}));
		}
		script("start");
		started = true;
	}

	/** Empties redis: no subscriber, no event. */
	public static void flush() {
		script("flush");
	}

	/** Sends a bodiless request to pushd and returns the body of the answer (error answers included). */
	public static String http(String method, String path) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
			connection.setRequestMethod(method);
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				return "";
			}
			try (in) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException(method + " " + path + ": " + e, e);
		}
	}

	private static void script(String command) {
		File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (root != null && !new File(root, "pushd/pushd.sh").isFile()) {
			root = root.getParentFile();
		}
		if (root == null) {
			throw new IllegalStateException("pushd/pushd.sh not found from " + System.getProperty("user.dir"));
		}
		try {
			int code = new ProcessBuilder("bash", "pushd/pushd.sh", command).directory(root).inheritIO().start().waitFor();
			if (code != 0) {
				throw new IllegalStateException("pushd.sh " + command + " failed (" + code + ")");
			}
		} catch (IOException e) {
			throw new IllegalStateException("pushd.sh " + command + ": " + e, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("pushd.sh " + command + " interrupted", e);
		}
	}
}
