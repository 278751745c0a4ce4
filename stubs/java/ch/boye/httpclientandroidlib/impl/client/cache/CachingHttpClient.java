/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * despite its name this is a plain client that caches nothing; the CacheConfig is accepted and ignored.
 * It sends each request over java.net.HttpURLConnection (method, headers, body with its Content-Type,
 * redirects followed as Android's HttpURLConnection does) and returns every response, whatever its
 * status: an error status comes with the body of the error stream. A response without a body has no
 * entity; a body without a Content-Type has an entity without one. The request's settings give the
 * connect and read timeouts (0, the default, waits without end).
 */
package ch.boye.httpclientandroidlib.impl.client.cache;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class CachingHttpClient implements HttpClient {

	public CachingHttpClient() {
	}

	public CachingHttpClient(CacheConfig config) {
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		URI uri = request.getURI();
		if (!uri.isAbsolute())
			throw new ClientProtocolException("URI is not absolute: " + uri);
		URL url;
		try {
			url = uri.toURL();
		} catch (MalformedURLException e) {
			throw new ClientProtocolException(e.getMessage(), e);
		}
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
			throw new ClientProtocolException("Unsupported scheme: " + protocol);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(request.getMethod());
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(request.getParams().getIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 0));
		connection.setReadTimeout(request.getParams().getIntParameter(HttpConnectionParams.SO_TIMEOUT, 0));

		// A Content-Type set by the caller wins over the entity's own.
		boolean hasContentType = false;
		for (Header header : request.getAllHeaders()) {
			connection.addRequestProperty(header.getName(), header.getValue());
			if ("Content-Type".equalsIgnoreCase(header.getName()))
				hasContentType = true;
		}

		HttpEntity requestEntity = null;
		if (request instanceof HttpPost)
			requestEntity = ((HttpPost) request).getEntity();
		if (requestEntity != null) {
			Header contentType = requestEntity.getContentType();
			if (!hasContentType && contentType != null)
				connection.setRequestProperty("Content-Type", contentType.getValue());
			connection.setDoOutput(true);
			long length = requestEntity.getContentLength();
			if (length >= 0)
				connection.setFixedLengthStreamingMode(length);
			else
				connection.setChunkedStreamingMode(0);
			OutputStream out = connection.getOutputStream();
			try {
				requestEntity.writeTo(out);
			} finally {
				out.close();
			}
		}

		int statusCode = connection.getResponseCode();
		if (statusCode == -1)
			throw new ClientProtocolException("Invalid HTTP response from " + url);

		HttpEntity responseEntity = null;
		long length = connection.getContentLengthLong();
		if (length != 0) {
			InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (body != null) {
				// Look at the first byte to tell an empty body from a real one.
				PushbackInputStream pushback = new PushbackInputStream(body, 1);
				int first = pushback.read();
				if (first == -1) {
					pushback.close();
				} else {
					pushback.unread(first);
					responseEntity = new ResponseEntity(pushback, length, connection.getContentType());
				}
			}
		}
		return new Response(new Status(statusCode), responseEntity);
	}

	private static class Status implements StatusLine {

		private final int statusCode;

		Status(int statusCode) {
			this.statusCode = statusCode;
		}

		@Override
		public int getStatusCode() {
			return statusCode;
		}
	}

	private static class Response implements HttpResponse {

		private final StatusLine statusLine;
		private final HttpEntity entity;

		Response(StatusLine statusLine, HttpEntity entity) {
			this.statusLine = statusLine;
			this.entity = entity;
		}

		@Override
		public StatusLine getStatusLine() {
			return statusLine;
		}

		@Override
		public HttpEntity getEntity() {
			return entity;
		}
	}

	/**
	 * The body of a response, read once from the connection.
	 */
	private static class ResponseEntity implements HttpEntity {

		private final InputStream content;
		private final long length;
		private final Header contentType;

		ResponseEntity(InputStream content, long length, String contentType) {
			this.content = content;
			this.length = length;
			this.contentType = contentType == null ? null : new BasicHeader("Content-Type", contentType);
		}

		@Override
		public Header getContentType() {
			return contentType;
		}

		@Override
		public long getContentLength() {
			return length;
		}

		@Override
		public InputStream getContent() {
			return content;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = content.read(buffer)) != -1)
					out.write(buffer, 0, n);
				out.flush();
			} finally {
				content.close();
			}
		}
	}
}
