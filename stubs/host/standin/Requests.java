// Server stand-in helper (not a library): what the stand-in handlers share to read a request (query, form or
// multipart body, gzip) and to answer it. Exceptions in a handler are printed and answered with a 500,
// since com.sun.net.httpserver would drop them silently.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class Requests {

	interface Handler {
		void handle(HttpExchange ex, Map<String, String> params) throws Exception;
	}

	private Requests() {
	}

	/** Wraps a handler: parameters read once, failures printed and answered with a 500. */
	static HttpHandler safe(final String name, final Handler handler) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					handler.handle(ex, params(ex));
				} catch (Throwable t) {
					System.out.println("[" + name + "] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + t);
					t.printStackTrace(System.out);
					try {
						send(ex, 500, "text/plain; charset=utf-8", "Internal error".getBytes(StandardCharsets.UTF_8));
					} catch (Throwable ignored) {
						// the answer had already started
					}
				} finally {
					ex.close();
				}
			}
		};
	}

	/** Query parameters, then body parameters (url-encoded or multipart; gzip undone when the body is not empty). */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
		byte[] body = body(ex);
		if (body.length > 0) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, boundary(type), params);
			} else {
				parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
			}
		}
		return params;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(bo);
		}
		byte[] body = bo.toByteArray();
		if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
				body = gz.readAllBytes();
			}
		}
		return body;
	}

	private static void parseUrlEncoded(String s, Map<String, String> params) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring("boundary=".length());
				return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new IllegalArgumentException("multipart without boundary: " + contentType);
	}

	/** Text fields of a multipart/form-data body; a file part is kept as its text too. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
		// ISO-8859-1 keeps one char per byte, so the values can be turned back into their UTF-8 bytes.
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : s.split(java.util.regex.Pattern.quote(delimiter))) {
			if (part.startsWith("--")) {
				break;
			}
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headersEnd);
			String value = part.substring(headersEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			String name = null;
			for (String header : headers.split("\r\n")) {
				if (header.toLowerCase().startsWith("content-disposition:")) {
					int i = header.indexOf(" name=\"");
					if (i >= 0) {
						name = header.substring(i + 7, header.indexOf('"', i + 7));
					}
				}
			}
			if (name != null) {
				params.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	static void sendJson(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
