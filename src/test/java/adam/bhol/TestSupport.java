package adam.bhol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.util.BholUtil;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers shared by the tests: the app's preferences, logging in on the stand-in site, and waiting
 * for the app's background work.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Logs in through the app's own BholUtil.login and stores the result as BholApplication does. */
	public static void logIn(String user, String password) {
		prefs().edit().putString("USER_NAME", user).putString("PASSWORD", password).commit();
		String cookie = BholUtil.login(prefs());
		prefs().edit().putBoolean("logged", cookie != null).putString("cookie", cookie == null ? "" : cookie).commit();
	}

	/** Runs the main looper until the condition holds; background threads run for real meanwhile. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until no thread of a class declared inside outer, such as a screen's worker, is alive. */
	public static void threadsEnded(String what, Class<?> outer) throws Exception {
		waitFor(what, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == outer));
	}
}
