/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * the body of a request or a response, with its Content-Type.
 */
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpEntity {

	/** The Content-Type header of the body, or null if it has none. */
	Header getContentType();

	/** The length of the body in bytes, or -1 if it is not known. */
	long getContentLength();

	InputStream getContent() throws IOException;

	void writeTo(OutputStream out) throws IOException;
}
