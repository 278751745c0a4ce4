package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import fr.tallanor.spotted.GCMIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Device glue for Robolectric runs (the start command and the tests), not part of the app: what the
 * phone, its OS and Facebook's login screen would do around the app's own code.
 */
public final class Phone {

	private Phone() {
	}

	/**
	 * Facebook sign-in stand-in: a token in the Facebook SDK's own token cache, so that the app's
	 * Session opens from it without a login screen. The Graph stand-in accepts any token.
	 */
	public static void signIn(Context context) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "standin-token");
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putPermissions(token, Arrays.asList("basic_info", "publish_stream"));
		TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
		new SharedPreferencesTokenCachingStrategy(context).save(token);
	}

	/** The OS runs the intent services that the app (or the GCM stand-in) started. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** Lets the main looper run (network answers come from real threads) until done holds. */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			idle(20);
		}
	}

	/** Lets the main looper and background threads run for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Forgets the app's singletons between two runs in the same JVM, as a new process would. */
	public static void reset() throws ReflectiveOperationException {
		Session.setActiveSession(null);
		clearStatic("com.facebook.Session", "staticContext");
		clearStatic("fr.tallanor.spotted.factories.Preferences", "_instance");
		clearStatic("fr.tallanor.framework.facebook.factories.FacebookCache", "instance");
		clearStatic("fr.tallanor.spotted.SpottedApplication", "currentPage");
		clearStatic("fr.tallanor.spotted.SpottedApplication", "subscribedEvents");
	}

	private static void clearStatic(String className, String fieldName) throws ReflectiveOperationException {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Saves what the activity shows as target/screens/name.png and returns its texts. */
	public static String screen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
