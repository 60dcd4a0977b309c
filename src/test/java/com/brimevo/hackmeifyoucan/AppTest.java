/*
 * Serves as the base class for Robolectric tests that drive the app against BackendStub.
 * startBackend starts the stub and installs a proxy selector that records cleartext requests to
 * .php paths. Each test clears that record in @Before and can check it with assertNoCleartext.
 * Player creates accounts by posting directly, while launch, logIn, startAs and fragment drive the
 * real activities. waitUntil advances the main looper so that background results get delivered,
 * and most helpers wait through it.
 */
package com.brimevo.hackmeifyoucan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import backend.BackendStub;

/** What the tests share: the backend stand-in, the app's launch and waiting for its answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The login.php and start.php addresses opened over cleartext http, as the JVM's proxy selector is asked for them. */
    static final List<URI> cleartext = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStub.startOnce();
        // HttpURLConnection asks the default selector for each connection it opens, so this one
        // sees the app's requests and Player's alike. It always answers NO_PROXY, so routing is
        // unchanged.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (uri.getScheme().equals("http") && uri.getPath().endsWith(".php")) cleartext.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Connection failures are ignored here; the selector only observes.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Before
    public void countCleartextFromHere() {
        // cleartext is static and shared by every test class, so clearing it before each test
        // keeps earlier requests out of this test's check.
        cleartext.clear();
    }

    /** Asserts that no request since the test began (or since the list was cleared) went out over cleartext http. */
    static void assertNoCleartext() {
        // Comparing against an empty list puts any recorded URIs into the failure message.
        assertEquals(Collections.emptyList(), cleartext);
    }

    /** A player made through the stand-in's own requests. */
    static class Player {
        final String name = "p" + UUID.randomUUID().toString().substring(0, 8);
        final String email = name + "@example.com";
        final String password = "secret1";
        /**
         * This collects name=value; pairs from every reply and sends them on each later post, so
         * the login session carries into the start.php calls.
         */
        String cookies = "";
        int uid;

        Player() throws Exception {
            // Sign-up must answer "1131" and login "1111" before the uid lookup runs; otherwise
            // construction fails the test.
            assertEquals("1131", post("https://www.backend.example/login.php", "signupbutton=true&uname=" + name + "&email=" + email + "&password=" + password));
            assertEquals("1111", post("https://www.backend.example/login.php", "loginbutton=true&email=" + email + "&password=" + password));
            // fid=12 returns the logged-in player's id under response.class.userid.
            uid = new JSONObject(post("https://www.app-backend.example/start.php", "fid=12")).getJSONObject("response").getJSONObject("class").getInt("userid");
        }

        String hack(Player target, String message) throws Exception {
            // The message is URL-encoded but the uid is not. The method returns the reply's
            // textsaved field, which the tests expect to be "1" on success.
            String answer = post("https://www.gameserver.example/start.php", "fid=4&uid=" + target.uid + "&message=" + URLEncoder.encode(message, "UTF-8"));
            return new JSONObject(answer).getJSONObject("response").getJSONObject("class").getString("textsaved");
        }

        String post(String url, String form) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            // On the first request, cookies is empty, so an empty Cookie header is sent.
            conn.setRequestProperty("Cookie", cookies);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String cookie : setCookies) {
                    // Only the part before the first ';' is kept, and repeats are appended again.
                    // For example, "a=1; path=/" followed by "a=2" gives "a=1;a=2;".
                    cookies += cookie.split(";")[0] + ";";
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws for a status of 400 or more, so such a reply fails the calling
            // test.
            try (InputStream in = conn.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
            }
            // Trimming lets exact code comparisons such as "1131" ignore trailing newlines.
            return body.toString("UTF-8").trim();
        }
    }

    static LoginActivity launch() {
        // The manifest's launcher activity is used, and the cast below requires it to be
        // LoginActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brimevo.hackmeifyoucan");
        // setup takes the activity through create, start, resume and visible before returning it.
        return (LoginActivity) Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Resolves the intent's explicit component; a class that is not found turns into an
            // AssertionError, so it counts as a test failure.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the main looper (and Robolectric's clock) 100 ms at a time until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 15 s deadline is wall-clock time, while each round moves Robolectric's clock by 100
        // ms. The 20 ms sleep gives threads doing real HTTP time to finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    static ShadowApplication shadowApplication() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static Intent nextStarted() throws Exception {
        final ShadowApplication application = shadowApplication();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity call below consumes
                // that same one.
                return application.peekNextStartedActivity() != null;
            }
        });
        return application.getNextStartedActivity();
    }

    /** Logs the player in through the login form and returns the intent it leads to. */
    static Intent logIn(LoginActivity activity, String email, String password) throws Exception {
        type(activity, R.id.loginEditEmail, email);
        type(activity, R.id.loginEditPassword, password);
        // The returned intent is the first one queued after this point, which would be an older
        // one if the queue was not empty.
        activity.findViewById(R.id.loginLoginButton).performClick();
        return nextStarted();
    }

    /** Logs the player in from the app's start and opens the main screen the login leads to. */
    static StartActivity startAs(Player player) throws Exception {
        Intent next = logIn(launch(), player.email, player.password);
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the login's own intent, so any extras it carries reach
        // StartActivity.
        return Robolectric.buildActivity(StartActivity.class, next).setup().get();
    }

    static <T extends Fragment> T fragment(StartActivity activity, Class<T> type) throws Exception {
        // Fragments can attach later than the activity, so this waits for one of the type and then
        // returns the first match; null is only possible if it vanished between the wait and the
        // scan.
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) return true;
            }
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Waits until the list shows the given number of rows and returns the row at that index. */
    static View row(Fragment fragment, int recyclerViewId, List<?> users, int index) throws Exception {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(recyclerViewId);
        // This waits for both the data and the view holder, which exists only once the
        // RecyclerView has laid out that position.
        waitUntil(() -> users.size() > index && list.findViewHolderForAdapterPosition(index) != null);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the text view shows a text and returns it. */
    static String awaitText(final Activity activity, final int id) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The null check lets this wait on a form whose views are not inflated yet.
                return activity.findViewById(id) != null && !text(activity, id).isEmpty();
            }
        });
        return text(activity, id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        // A null view counts as not shown, so checks on views from a replaced form return false
        // instead of throwing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
