/*
 * Stand-in for HttpClient 4.x for Android (ch.boye.httpclientandroidlib, not served by any registry):
 * a POST request, with the body given by setEntity (none if it is not called).
 */
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpRequestBase {

	private HttpEntity entity;

	public HttpPost(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public HttpEntity getEntity() {
		return entity;
	}
}
