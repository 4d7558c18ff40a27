package com.dordaro.relax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dordaro.relax.activities.LoginActivity;
import com.dordaro.relax.activities.MainActivity;
import com.dordaro.relax.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app's own way from the start to its screens, over the seeded stand-in backend. */
public final class AppFlow {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Seeds, passes the splash screen and opens the login screen; returns it. */
    public static LoginActivity loginScreen() throws Exception {
        Start.seed();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return start(splash, LoginActivity.class).get();
    }

    /** Types the seeded account into the login screen and presses Entrar. */
    public static void typeLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.bt_login_button).performClick();
        idle();
    }

    /** Signs the seeded account in through the login screen and opens the main screen it starts. */
    public static ActivityController<MainActivity> mainScreen() throws Exception {
        LoginActivity login = loginScreen();
        typeLogin(login, "cliente@relax.example", "senha123");
        return start(login, MainActivity.class);
    }

    /** Builds the activity that {@code from} started last, which must be of the given type. */
    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller;
    }
}
