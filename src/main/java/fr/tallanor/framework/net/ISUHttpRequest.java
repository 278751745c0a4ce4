/*
 * Runs one asynchronous HTTP request (GET, POST, PUT or DELETE) and delivers either the body as a
 * string or its stream to a listener. Setters gather the URL, query parameters, POST fields or
 * files, headers, timeouts and credentials; they must all be called before the task starts,
 * because onPreExecute builds the query string and request object from them. onPreExecute may also
 * answer a GET from the shared requestCache. doInBackground executes the request with a caching
 * client, reads text or JSON bodies into result and keeps other bodies open in is. onPostExecute
 * reports success or failure from those two fields, and successful GET strings are written back to
 * the cache keyed by URL plus query.
 */
package fr.tallanor.framework.net;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.impl.client.cache.CacheConfig;
import ch.boye.httpclientandroidlib.impl.client.cache.CachingHttpClient;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Cette classe HttpRequest permet de réaliser des requêtes HTTP asynchrones (GET, POST, PUT, DELETE). <br />
 * On récupère le résultat sous forme de String (texte ou JSON) ou d'InputStream.<br />
 * 
 * Une permission AndroidManifest est requise:<br />
 * 		<b>android.permission.INTERNET</b> <br />
 *
 */
public class ISUHttpRequest extends AsyncTask<Void, Void, Void> {

	/**
	 * Only POST attaches a body; PUT and DELETE send just the URL and headers.
	 */
	public enum Method {
		GET, POST, PUT, DELETE
	};

	/**
	 * Un Listener qui répond aux évènements fail/complete d'une requête.
	 */
	public interface ISUHttpRequestListener {

		/**
		 * déclenché quand la requête a abouti ou que le résultat vient du cache
		 * 
		 * @param request
		 */
		void onISUHttpRequestCompleted(ISUHttpRequest request);


		void onISUHttpRequestFailed(String responseMessage);
	}

	String url;

	/**
	 * String POST fields go both here and into entity; addEntity decides which of the two is sent.
	 */
	List<NameValuePair> nameValuePairs;

	ISUSimpleMultipartEntity entity;

	Method method;
	/**
	 * Becomes true once any file is added, after which the whole POST is sent multipart, string
	 * fields included.
	 */
	boolean addEntity = false;
	
	/**
	 * Zero means the timeout is left unset.
	 */
	int connectTimeout = 0, socketTimeout = 0;

	HttpClient httpclient;
	HttpUriRequest httpRequest;
	HttpResponse response;

	Map<String, Object> getParams;

	String query;

	/**
	 * Non-null only for a body that is not text or JSON; the receiver reads and closes it.
	 */
	InputStream is = null;

	String result = null;

	String username;
	String password;

	HashMap<String, String> headers;

	boolean canUseCache = false;
	
	String error = null;
	
	boolean isFromCache = false;

	private ISUHttpRequestListener listener;

	public ISUHttpRequest(String theUrl) {
		url = theUrl;

		nameValuePairs = new ArrayList<NameValuePair>();
		entity = new ISUSimpleMultipartEntity();

		method = Method.GET;
		
		headers = new HashMap<String, String>();
		
	}

	public void addPostParam(String name, String value) {
		nameValuePairs.add(new NameValuePairParameter(name, value)
				.getBasicNameValuePair());
		entity.addPart(name, value);
	}

	public void addPostParam(String name, File value) {
		entity.addPart(name, value);
		addEntity = true;
	}

	/**
	 * Values whose class is named File are sent as files. Any other value is sent as its string
	 * form, so Integer 5 becomes "5" and null becomes "null".
	 */
	public void addPostParams(HashMap<String, Object> postParams) {
		Set<String> keys = postParams.keySet();
		for (String name : keys) {
			Object value = postParams.get(name);
			// Matches on the simple class name, so a java.io.File value goes through the file
			// overload and everything else through the string one.
			if (value != null
					&& value.getClass().getSimpleName()
							.compareTo("File") == 0) {
				addPostParam(name, (File) value);
			} else
				addPostParam(name, "" + value);
		}
	}

	public void setGetParams(Map<String, Object> getParams) {
		this.getParams = getParams;
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns -1 until a response has been received.
	 */
	public int getStatusCode() {
		int statusCode = -1;
		if (response != null)
			statusCode = response.getStatusLine().getStatusCode();
		return statusCode;
	}

	public boolean isFromCache() {
		return isFromCache;
	}
	
	public void canUseCache(boolean canUseCache) {
		this.canUseCache = canUseCache;
	}
	
	public boolean canUseCache() {
		return canUseCache;
	}
	
	@Override
	protected void onPreExecute() {
		String and = "";
		if (!url.endsWith("?") && getParams != null)
			query = "?";
		else
			query = "";
		if (getParams != null) {

			for (Map.Entry<String, Object> entry : getParams.entrySet()) {
				// and is empty before the first entry, so "&" is placed only between pairs.
				if (!and.contentEquals("")) {
					query += "&";
				}
				query += entry.getKey() + "=" + entry.getValue();
				and = "&";
			}
		}

		// On a hit the listener is called here, but the request is still built and sent, so
		// onPostExecute later calls it again with isFromCache reset to false.
		if(method == Method.GET && requestCache!=null && canUseCache) {
			result = requestCache.get(url + query);
			if (result != null) {
				isFromCache = true;
				listener.onISUHttpRequestCompleted(this);
			}
		}		
		switch (method) {
		case GET:
			httpRequest = new HttpGet(url + query);
			break;
		case POST:
			httpRequest = new HttpPost(url + query);
			// Multipart when a file was added, otherwise url-encoded UTF-8 form fields.
			if (addEntity) {
				((HttpPost) httpRequest).setEntity(entity);
			} else {
				try {
					((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(
							nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		case PUT:
			httpRequest = new HttpPut(url + query);
			break;
		case DELETE:
			httpRequest = new HttpDelete(url + query);
			break;
		}

		Set<String> keys = headers.keySet();
		for (String name : keys) {
			String value = headers.get(name);
			httpRequest.addHeader(name, value);
		}
		
		// Both credentials are required; either alone sends no authentication headers.
		if (username != null && password != null) {
			httpRequest.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
			httpRequest.addHeader("X-Wsse", WSSEAuthHeaders());
		}
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	private String WSSEAuthHeaders() {
		// The nonce is Base64 of the MD5 of a random int's text; the digest is Base64(SHA-1(nonce
		// + created + Base64(SHA-1(password)))).
		final int n = new SecureRandom().nextInt();
		String httpHeader = null;
		try {
			String nonce = Base64.encodeToString(computeMD5(("" + n)
					.getBytes()), Base64.DEFAULT);
			// Base64.DEFAULT ends its output with a newline, so a 16-byte MD5 gives 24 characters
			// plus "\n" and this cut keeps the 24.
			nonce = nonce.substring(0, nonce.length() - 1);
			// Created has second resolution and a numeric zone offset such as +0100.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
			String created = formatter.format(new Date());
			String digest = Base64.encodeToString(
					computeSHA1(password.getBytes()), Base64.DEFAULT);
			digest = digest.substring(0, digest.length() - 1);

			String passwordDigest = nonce + created + digest;

			passwordDigest = Base64.encodeToString(
					computeSHA1(passwordDigest.getBytes()), Base64.DEFAULT);
			passwordDigest = passwordDigest.substring(0,
					passwordDigest.length() - 1);

			httpHeader = "UsernameToken Username=\"" + username
					+ "\", PasswordDigest=\"" + passwordDigest + "\", Nonce=\""
					+ nonce + "\", Created=\"" + created + "\"";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Null when a digest algorithm is unavailable, which sends an X-Wsse header without a
		// value.
		return httpHeader;
	}

	private byte[] computeSHA1(byte[] input) throws NoSuchAlgorithmException {
		MessageDigest dg = MessageDigest.getInstance("SHA-1");
		return dg.digest(input);
	}

	private byte[] computeMD5(byte[] input) throws NoSuchAlgorithmException {
		MessageDigest dg = MessageDigest.getInstance("MD5");
		return dg.digest(input);
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public InputStream getInputStream() {
		return is;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Clears any value put in result by a cache hit in onPreExecute, so the network answer
		// replaces it.
		result = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		
		if(connectTimeout != 0)
			HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		if(socketTimeout != 0)
			HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
		httpRequest.setParams(httpParameters);
				
		// Both branches build a CachingHttpClient; the timeouts themselves travel on the request
		// parameters set just above.
		if(connectTimeout == 0 && socketTimeout == 0) httpclient = new CachingHttpClient(); 		
		else {
			CacheConfig cacheConfig = new CacheConfig();
			httpclient = new CachingHttpClient(cacheConfig);
		}			
		
		try {
			response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();

			if (entity != null) {

				is = entity.getContent();
				String contentType = entity.getContentType().getValue();
				
				Log.d("ISUHttpRequest","Content-Type:"+contentType);
				// readLine strips line terminators, so a body "a\nb" becomes "ab" in result.
				if(contentType.startsWith("text") || contentType.startsWith("application/json")) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "utf8"), 50 * 1024);

					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}

					is.close();

					// Clearing is means getInputStream returns null for text and JSON responses.
					result = sb.toString();
					is = null;
				}
			
			} else {
				int statusCode = response.getStatusLine().getStatusCode(); // Status
																			// code
																			// de
																			// la
																			// réponse
				/*
				 * Si la réponse est vide et que le statut est supérieur à 200
				 * et inférieur à 400, cela signifie qu'il n'y a pas de réponse
				 * mais que le serveur a reçu la requête
				 */
				if (statusCode > 200 && statusCode < 400) {
					result = "";
				} else {
					error = "Server did not respond (Connection timed out)";
				}
			}

		} catch (ClientProtocolException e) {
			error = e.getMessage();
		} catch (IOException e) {
			error = e.getMessage();
			closeStream();
		} catch (Exception e) {
			error = e.getMessage();
			closeStream();
		}
		// Only string results of successful GETs are cached. Streamed bodies are never cached.
		if(result!=null && method == Method.GET && getStatusCode() < 300 && requestCache!=null && canUseCache) requestCache.set(url + query, result);
		return null;
	}

	/**
	 * A body that failed to be read is closed and not handed on.
	 */
	private void closeStream() {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
			is = null;
		}
	}

	@Override
	protected void onPostExecute(Void pe) {
		// Failure only when neither a string nor a stream exists, so an HTTP 404 with a text body
		// still reaches onISUHttpRequestCompleted; callers check getStatusCode.
		if (result==null && is==null) {
			listener.onISUHttpRequestFailed(error);
		}
		else {
			isFromCache = false;
			listener.onISUHttpRequestCompleted(this);
		}
	}

	public void setISUHttpRequestListener(ISUHttpRequestListener listener) {
		this.listener = listener;
	}

	public ISUHttpRequestListener getISUHttpRequestListener() {
		return listener;
	}
	
	/**
	 * Shared singleton cache, assigned when the object is built, before the constructor body runs.
	 */
	ISUHttpRequestCache requestCache = ISUHttpRequestCache.getInstance();
}
