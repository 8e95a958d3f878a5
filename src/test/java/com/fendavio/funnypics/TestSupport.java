package com.fendavio.funnypics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/** The backend (stubs/backend) for tests: one server per JVM, its state reset before each test. */
public final class TestSupport {
    public static final String BASE = "http://localhost:18080/";
    private static boolean picasso;

    private TestSupport() {
    }

    /**
     * Call from @Before: starts the backend once per JVM (loaded by the system class loader, outside Robolectric's
     * sandboxes, so it runs on the real clock; the JVM-wide handle is a system property), resets its state to the
     * seed and empties the app's cookie store. A file lock keeps other test JVMs on this machine off the port meanwhile.
     */
    public static void reset() throws Exception {
        synchronized (System.class) {
            if (System.getProperties().get("funnypics.backend") == null) {
                FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "funnypics-backend.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                System.getProperties().put("funnypics.backend", lock.lock());
                ClassLoader.getSystemClassLoader().loadClass("com.fendavio.funnypics.backend.Backend")
                        .getMethod("start", int.class).invoke(null, 18080);
            }
        }
        http("POST", "__reset", null, null);
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        if (!picasso) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            picasso = true;
        }
    }

    /** Calls the backend at BASE + path; returns the body ("" for a status other than 200). */
    public static String http(String method, String path, String json, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) return "";
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    /** Makes the backend answer path with status (0: drop the connection unanswered) until the next reset. */
    public static void fail(String path, int status) throws Exception {
        http("POST", "__fail?path=" + path + "&status=" + status, null, null);
    }

    /** The app's password hash (LoginActivity's): upper-case hex MD5 of password + md5_funnyism_key. */
    public static String hash(String password) throws Exception {
        String key = RuntimeEnvironment.getApplication().getString(R.string.md5_funnyism_key);
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((password + key).getBytes(StandardCharsets.UTF_8))));
    }

    /** Logs on at the backend and puts the session cookie in the app's store; returns the session's Cookie header. */
    public static String signIn(String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "login_webcall").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + username + "\",\"password\":\"" + hash(password) + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        HttpCookie cookie = HttpCookie.parse(c.getHeaderField("Set-Cookie")).get(0);
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().add(null, cookie);
        return cookie.toString();
    }

    /** Idles the main looper until done holds (AsyncTasks work on real threads); fails after 15 s of real time. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        Instant end = Instant.now().plusSeconds(15); // Instant: the real clock (System's is Robolectric's here)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (Instant.now().isAfter(end)) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Whether the latest dialog, showing and other than before, is the network error (redirected or blocked). */
    public static boolean errorShown(Activity screen, Dialog before) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || d == before || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message != null && screen.getString(R.string.error_network_connection_redirected_or_blocked,
                screen.getString(R.string.app_name)).equals(message.getText().toString());
    }

    /** Waits until errorShown and returns that dialog. */
    public static Dialog errorDialog(Activity screen, Dialog before) throws InterruptedException {
        waitUntil(() -> errorShown(screen, before));
        return ShadowDialog.getLatestDialog();
    }
}
