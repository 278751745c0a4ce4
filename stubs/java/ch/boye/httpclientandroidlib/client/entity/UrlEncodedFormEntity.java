/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * an application/x-www-form-urlencoded body built from form fields.
 */
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedFormEntity implements HttpEntity {

	private final byte[] content;
	private final Header contentType;

	public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : parameters) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(pair.getName(), charset));
			// A field without value is sent as its name alone.
			if (pair.getValue() != null)
				sb.append('=').append(URLEncoder.encode(pair.getValue(), charset));
		}
		// The encoded text is plain ASCII.
		content = sb.toString().getBytes("US-ASCII");
		contentType = new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
	}

	@Override
	public Header getContentType() {
		return contentType;
	}

	@Override
	public long getContentLength() {
		return content.length;
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(content);
		out.flush();
	}
}
