package fr.tallanor.spotted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.facebook.factories.FacebookCache;
import fr.tallanor.framework.models.RssEntry;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.net.ISUHttpRequest;
import fr.tallanor.framework.net.ISUHttpRequest.Method;
import fr.tallanor.framework.rss.RssKeyConfig;
import fr.tallanor.framework.rss.RssParser;
import fr.tallanor.framework.util.ISUDataStorage;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ly.count.android.api.Countly;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.Phone;

/** The framework's public calls, made as an app makes them, against a small HTTP server of the test. */
public class FrameworkTest extends SpottedTestCase {
	record Req(String line, Headers headers, String body) {}

	final List<Req> got = new CopyOnWriteArrayList<>();
	final Map<String, String> answers = new HashMap<>();
	final Context app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/late.png")) { // the body comes a while after the headers
				byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
				ex.sendResponseHeaders(200, png.length);
				pause(300);
				ex.getResponseBody().write(png);
				ex.close();
				return;
			}
			got.add(new Req(ex.getRequestMethod() + " " + ex.getRequestURI(), ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			byte[] out = answers.getOrDefault(path, ex.getRequestMethod() + " #" + got.size()).getBytes(StandardCharsets.UTF_8);
			if (path.equals("/slow"))
				pause(1500);
			if (!path.equals("/bare"))
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "text/plain");
			ex.sendResponseHeaders(path.equals("/empty") ? 204 : path.equals("/error") ? 500 : 200, path.equals("/empty") ? -1 : out.length);
			ex.getResponseBody().write(path.equals("/empty") ? new byte[0] : out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void requestsSendTheirParamsBodiesAndHeaders() throws Exception {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("q", "lyon");
		params.put("n", 2);
		ISUHttpRequest get = request("/get", Method.GET);
		get.setGetParams(params);
		get.addHeader("X-App", "spotted");
		ISUHttpRequest form = request("/form", Method.POST);
		form.addPostParam("a", "é 1");
		form.addPostParam("b", "x&y");
		File photo = new File(app.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, (byte) 0xff });
		ISUHttpRequest multipart = request("/upload", Method.POST);
		multipart.addPostParam("message", "Salut");
		multipart.addPostParam("source", photo);
		assertEquals("net:GET #1", run(get));
		assertEquals("net:POST #2", run(form));
		assertEquals("net:POST #3", run(multipart));
		assertEquals("net:PUT #4", run(request("/item", Method.PUT)));
		assertEquals("net:DELETE #5", run(request("/item", Method.DELETE)));
		assertEquals("net:", run(request("/empty", Method.GET)));

		assertEquals("GET /get?q=lyon&n=2", got.get(0).line);
		assertEquals("spotted", got.get(0).headers.getFirst("X-App"));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", got.get(1).headers.getFirst("Content-Type"));
		assertEquals("a=%C3%A9+1&b=x%26y", got.get(1).body);
		String boundary = got.get(2).headers.getFirst("Content-Type").replace("multipart/form-data; boundary=", "");
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\nSalut\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"photo.jpg\"\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0001\u0002\u0003\u00ff\r\n"
				+ "--" + boundary + "--\r\n", got.get(2).body);
		assertEquals("PUT /item", got.get(3).line);
		assertEquals("DELETE /item", got.get(4).line);
	}

	@Test
	public void wsseHeadersCarryTheUserAndAPasswordDigest() throws Exception {
		ISUHttpRequest secure = request("/secure", Method.GET);
		secure.setUsername("marie");
		secure.setPassword("secret");
		run(secure);
		Headers headers = got.get(0).headers;
		assertEquals("WSSE profile=\"UsernameToken\"", headers.getFirst("Authorization"));
		Matcher wsse = Pattern.compile("UsernameToken Username=\"marie\", PasswordDigest=\"([^\"]+)\", Nonce=\"([^\"]+)\", "
				+ "Created=\"(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4})\"").matcher(headers.getFirst("X-Wsse"));
		assertTrue(headers.getFirst("X-Wsse"), wsse.matches());
		assertEquals(sha1(wsse.group(2) + wsse.group(3) + sha1("secret")), wsse.group(1));
	}

	@Test
	public void cachedAnswerComesFirstAndFailuresReachTheListener() throws Exception {
		assertEquals("net:GET #1", run(cached(request("/news", Method.GET))));
		assertEquals("cache:GET #1, net:GET #2", run(cached(request("/news", Method.GET))));
		assertEquals("net:GET #3", run(request("/news", Method.GET)));
		// neither an error page nor a POST's answer is kept for later GETs
		run(cached(request("/error", Method.GET)));
		assertEquals("net:GET #5", run(cached(request("/error", Method.GET))));
		run(cached(request("/news", Method.POST)));
		assertEquals("cache:GET #2, net:GET #7", run(cached(request("/news", Method.GET))));

		ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress());
		socket.close();
		assertTrue(run(new ISUHttpRequest("http://127.0.0.1:" + socket.getLocalPort() + "/")).startsWith("fail:"));
		// a body of no known type cannot be read as text; an answer slower than the socket timeout fails
		assertTrue(run(request("/bare", Method.GET)).startsWith("fail:"));
		ISUHttpRequest slow = request("/slow", Method.GET);
		slow.setSocketTimeout(300);
		assertTrue(run(slow).startsWith("fail:"));
	}

	@Test
	public void imagesComeFromTheNetworkThenTheCacheFolder() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a phone
		String url = "http://graph.facebook.com/200001/picture";
		File cached = new File(app.getCacheDir(), url.replace(":", "_").replace("/", "_"));
		List<String> out = new ArrayList<>();
		ImageView first = new ImageView(app);
		assertTrue(!cached.exists() && image(first, url, out).isEmpty());
		Phone.idleUntil(() -> !out.isEmpty(), 10000);
		assertEquals("[faded in]", out.toString());
		assertNotNull(first.getDrawable());
		assertTrue(cached.length() > 0);

		// The stored file is fresh: shown from the cache folder at once, before any looper turn, without a fade.
		ImageView second = new ImageView(app);
		assertEquals("[faded in, shown]", image(second, url, out).toString());
		assertNotNull(second.getDrawable());

		image(new ImageView(app), "http://graph.facebook.com/null", out);
		Phone.idleUntil(() -> out.size() == 3, 10000);
		assertEquals("failed", out.get(2));
		image(new ImageView(app), base + "/late.png", out);
		Phone.idleUntil(() -> out.size() == 4, 10000);
		assertEquals("faded in", out.get(3));
	}

	@Test
	public void storedValuesAreWrittenAfterADelayAndCutToTheMaximum() throws Exception {
		ISUDataStorage store = new ISUDataStorage(app, "notes");
		store.setMaximumAllowedKeys(3);
		for (int i = 0; i < 5; i++)
			store.set("k" + i, "k" + i + "!");
		FacebookCache cache = FacebookCache.createInstance(app, 2);
		cache.set("feed", "feed!");
		cache.set("me", "me!");
		cache.set("page", "page!");
		assertEquals(0, kept(new ISUDataStorage(app, "notes"), "k0", "k1", "k2", "k3", "k4"));
		Thread.sleep(2500);
		assertEquals(3, kept(new ISUDataStorage(app, "notes"), "k0", "k1", "k2", "k3", "k4"));
		assertEquals(2, kept(FacebookCache.createInstance(app, 25), "feed", "me", "page"));
	}

	@Test
	public void rssItemsBecomeEntriesAndABrokenFeedFails() {
		answers.put("/feed.xml", """
				<?xml version="1.0" encoding="UTF-8"?>
				<rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"><channel><title>Blog</title>
				<item><title> Été </title><link>http://blog.example/1</link><auteur>Marie</auteur><pubDate>Tue, 03 Jun 2014 09:39:21 +0000</pubDate><content:encoded><![CDATA[<p>Salut</p>]]></content:encoded></item>
				<item><title>Second</title></item>
				</channel></rss>""");
		answers.put("/broken.xml", "<rss><channel><item><title>x</item></rss>");
		RssKeyConfig keys = new RssKeyConfig();
		keys.KEY_CREATOR = "auteur";
		List<String> out = new ArrayList<>();
		List<RssEntry> entries = rss("/feed.xml", keys, out).getEntries();
		assertEquals("[received]", out.toString());
		assertEquals(2, entries.size());
		RssEntry entry = entries.get(0);
		assertEquals("Été|http://blog.example/1|Marie|<p>Salut</p>|1401788361000", entry.getTitle() + "|" + entry.getLink() + "|"
				+ entry.getCreator() + "|" + entry.getContent() + "|" + entry.getPublicationDate().getTime());
		assertEquals("Second", entries.get(1).getTitle());
		rss("/broken.xml", keys, out);
		server.stop(0);
		rss("/feed.xml", keys, out);
		assertEquals("[received, failed, failed]", out.toString());
	}

	@Test
	public void analyticsEventsReachCountlyWithThePlatform() {
		ISUCountlyUtility countly = ISUCountlyUtility.getInstance();
		countly.recordPageView("Flux");
		countly.recordTabView("Photos");
		countly.recordPushOpening("Nouveau spotted");
		countly.recordAdView("Pub", "http://ad.example", "banner");
		countly.useAndroidSpecificAdTag(true);
		countly.recordAdView("Pub", "http://ad.example", "banner");
		countly.recordAdSelected("Pub", "http://ad.example", "banner");
		countly.recordEvent("like", 2);
		countly.recordEvent("like", 2, 10);
		Map<String, String> segmentation = new HashMap<>();
		segmentation.put("Page", "Lyon");
		countly.recordEvent("open", segmentation, 3);
		countly.recordEvent("open", null, 4, 5);
		assertEquals("page_view {Nom=Flux, Plateforme=Android} 1 0\n"
				+ "tab_view {Nom=Photos, Plateforme=Android} 1 0\n"
				+ "push_opening {Message=Nouveau spotted, Plateforme=Android} 1 0\n"
				+ "ad_view {Lien=http://ad.example, Nom=Pub, Plateforme=Android, Type=banner} 1 0\n"
				+ "ad_view_android {Lien=http://ad.example, Nom=Pub, Plateforme=Android, Type=banner} 1 0\n"
				+ "ad_selected_android {Lien=http://ad.example, Nom=Pub, Plateforme=Android, Type=banner} 1 0\n"
				+ "like {Plateforme=Android} 2 0\n"
				+ "like {Plateforme=Android} 2 10\n"
				+ "open {Page=Lyon, Plateforme=Android} 3 0\n"
				+ "open {Plateforme=Android} 4 5",
				Countly.sharedInstance().getEvents().stream()
						.map(e -> e.key + " " + new TreeMap<>(e.segmentation) + " " + e.count + " " + (int) e.sum)
						.collect(Collectors.joining("\n")));
	}

	private ISUHttpRequest request(String path, Method method) {
		ISUHttpRequest request = new ISUHttpRequest(base + path);
		request.setMethod(method);
		return request;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	private static ISUHttpRequest cached(ISUHttpRequest request) {
		request.canUseCache(true);
		return request;
	}

	/** Runs the request; returns each answer the listener got ("cache:", "net:" or "fail:" and the text). */
	private static String run(ISUHttpRequest request) {
		List<String> out = new ArrayList<>();
		request.setISUHttpRequestListener(new ISUHttpRequest.ISUHttpRequestListener() {
			public void onISUHttpRequestCompleted(ISUHttpRequest done) {
				out.add((done.isFromCache() ? "cache:" : "net:") + done.getResult());
			}

			public void onISUHttpRequestFailed(String message) {
				out.add("fail:" + message);
			}
		});
		request.execute();
		Phone.idleUntil(() -> !out.isEmpty() && !out.get(out.size() - 1).startsWith("cache:"), 10000);
		return String.join(", ", out);
	}

	private static List<String> image(ImageView view, String url, List<String> out) {
		ISUAsyncImage image = new ISUAsyncImage(view.getContext(), view, url);
		image.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
			public void onImageLoaded(ISUAsyncImage loaded) {
				out.add(view.getAnimation() == loaded.getAnimation() ? "faded in" : "shown");
			}

			public void onImageFailed(ISUAsyncImage failed) {
				out.add("failed");
			}
		});
		image.execute();
		return out;
	}

	private RssParser rss(String path, RssKeyConfig keys, List<String> out) {
		int before = out.size();
		RssParser parser = new RssParser(base + path, keys, new RssParser.RssListener() {
			public void onRssReceived(RssParser rss) {
				out.add("received");
			}

			public void onRssFailed(RssParser rss) {
				out.add("failed");
			}
		});
		parser.start();
		Phone.idleUntil(() -> out.size() > before, 10000);
		return parser;
	}

	/** How many of the keys a storage holds with their own value (key + "!"). */
	private static int kept(ISUDataStorage storage, String... keys) {
		int count = 0;
		for (String key : keys)
			count += (key + "!").equals(storage.get(key)) ? 1 : 0;
		return count;
	}

	private static String sha1(String text) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
