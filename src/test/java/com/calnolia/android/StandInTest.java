package com.calnolia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.helpers.RequestManager;
import com.calnolia.android.entities.Mix;
import com.calnolia.android.mixes.MixManager;
import com.calnolia.android.mixes.MixPlayer;
import com.calnolia.android.mixes.MixPlayerService;
import com.calnolia.android.nonlogged.LoginActivity;
import com.calnolia.android.profile.UserManager;

import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.ApiServer;

/**
 * Runs the app against the stand-in web API, started with fresh data on the port that the
 * api_base_url setting names.
 */
public abstract class StandInTest {

    protected Application app;
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's singletons outlive a test in Robolectric's shared class loader: each test
        // starts from a new install. Picasso's would keep its loader thread, which ended with the
        // test that made it.
        for (Class<?> c : new Class<?>[] {AppPrefs.class, UserManager.class, MixManager.class,
                Picasso.class}) {
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
        // So would Volley's queue: a reply that the last test's end dropped from the main looper
        // leaves its request unfinished, and the queue holds back every later one to that address.
        Field queue = RequestManager.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
        RequestManager.init(app);
        // Crouton's queue is one for the process: one still waiting to go away would hold back
        // those of this test.
        Crouton.cancelAllCroutons();
        AppPrefs.init(app);
        // The Facebook and Twitter sign-ins keep their sessions in statics too.
        Session.setActiveSession(null);
        Twitter.getSessionManager().clearActiveSession();
        int port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
        server = ApiServer.start(port, new File("stubs/data/seed.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds: replies come back from other threads. The
     * clock moves on with the wait, as on a device, so delayed messages come too (Picasso hands
     * loaded images to the main thread after a short delay on its own thread). The first test of
     * a run also waits while Robolectric prepares every class the app loads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Logs in through the login screen and returns the intent it starts the main screen with. */
    protected Intent logIn(String userName, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editUsername)).setText(userName);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.btnSubmit).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in and opens the main screen, the Social Connect prompt of a first run already seen. */
    protected MainLoggedInActivity openMain(String user) throws Exception {
        Intent main = logIn(user, user + "123");
        AppPrefs.get().setStartSocialLogin(false);
        MainLoggedInActivity activity = Robolectric.buildActivity(MainLoggedInActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the player that {@code from} started, runs the service it starts, with the stream
     * playable as on a device, and waits until the mix plays.
     */
    protected MixPlayer openPlayer(Activity from) throws Exception {
        final MixPlayer player = Robolectric.buildActivity(MixPlayer.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        Mix mix = MixManager.with(app).getCurrentMix();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mix.getStreamUrl()),
                new ShadowMediaPlayer.MediaInfo(mix.getDuration() * 1000, 0));
        Robolectric.buildService(MixPlayerService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.findViewById(R.id.btnPlayPause).isSelected();
            }
        });
        return player;
    }

    /** The text of a view of the activity. */
    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of a view in the view. */
    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** GETs a path of the stand-in server, as the app would, and returns the reply body. */
    protected String serverGet(String path) throws Exception {
        return serverCall("GET", path);
    }

    /** Sends a request to the stand-in server and returns the reply body. */
    protected String serverCall(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Ends the session on the server, so the tap on the list's top follow button is refused; the row can be tapped again. */
    protected void followTopRowRefused(Activity activity, ListView list) throws Exception {
        serverCall("DELETE", "tokens?auth_token=" + AppPrefs.get().getToken());
        list.getChildAt(0).findViewById(R.id.btnFollow).performClick();
        waitUntil(() -> shows(activity, "Invalid or missing auth_token, please log in again"));
        assertTrue(list.getChildAt(0).findViewById(R.id.btnFollow).isEnabled());
    }

    /** Whether a view in the window of the activity shows the text, such as a Crouton's. */
    protected static boolean shows(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
