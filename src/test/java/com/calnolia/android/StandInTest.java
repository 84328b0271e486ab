package com.calnolia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnolia.android.helpers.AppPrefs;
import com.calnolia.android.mixes.MixManager;
import com.calnolia.android.nonlogged.LoginActivity;
import com.calnolia.android.profile.UserManager;

import com.facebook.Session;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        AppPrefs.init(app);
        // The Facebook and Twitter sign-ins keep their sessions in statics too, and Crouton its
        // queue, where an earlier test's message would hold back the next one.
        Session.setActiveSession(null);
        Twitter.getSessionManager().clearActiveSession();
        Crouton.cancelAllCroutons();
        int port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
        server = ApiServer.start(port, new File("stubs/data/seed.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: replies come back from other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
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

    /** True when a view in the activity's window, e.g. a Crouton, shows the text. */
    protected static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs in and starts the main screen on its default section, with the one-time Social Connect
     * prompt already seen.
     */
    protected MainLoggedInActivity startMain(String userName) throws Exception {
        AppPrefs.get().setStartSocialLogin(false);
        Intent main = logIn(userName, userName + "123");
        MainLoggedInActivity activity = Robolectric.buildActivity(MainLoggedInActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
