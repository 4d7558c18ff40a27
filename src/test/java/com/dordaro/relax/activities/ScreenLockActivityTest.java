/*
 * Robolectric tests for ScreenLockActivity as reached on a start while still signed in with a
 * saved PIN: the splash screen starts login, and login starts the lock. press taps keys and then
 * idles, and filledDots counts the PIN dots shown as filled. The tests check that the right PIN
 * unlocks and is asked again after main is stopped and restarted, that a wrong PIN clears the dots
 * and vibrates, that back only shows a toast, and that forgotten PIN signs out.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static com.dordaro.relax.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.widget.ImageView;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.Start;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockActivityTest {

    /**
     * Kept so the lock's result can be handed back to the login screen that started it.
     */
    private LoginActivity login;

    /** A start still signed in with PIN 1234 kept: the lock screen. */
    private ScreenLockActivity lockedStart() throws Exception {
        Start.seed();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cliente@relax.example", "senha123");
        // The PIN is saved with commit() before the splash starts, so the start flow already finds
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginprefsdata", 0).edit().putString("loginpindata", "1234").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        login = AppFlow.start(splash, LoginActivity.class).get();
        return AppFlow.start(login, ScreenLockActivity.class).get();
    }

    /**
     * Taps every key in order, then idles once.
     */
    private static void press(Activity lock, int... keys) {
        for (int key : keys) lock.findViewById(key).performClick();
        idle();
    }

    private static int filledDots(Activity lock) {
        int filled = 0;
        for (int id : new int[]{iv_dot_1, iv_dot_2, iv_dot_3, iv_dot_4})
            if (shadowOf(((ImageView) lock.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_dot) filled++;
        return filled;
    }

    @Test
    public void rightPinOpensMainAndStoppedAppAsksAgain() throws Exception {
        ScreenLockActivity lock = lockedStart();
        // 1, 2, 9, then backspace leaves "12", so two dots are filled; adding 3 and 4 completes
        // 1234.
        press(lock, bt_one, bt_two, bt_nine, iv_backspace);
        assertEquals(2, filledDots(lock));
        press(lock, bt_three, bt_four);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());

        shadowOf(login).receiveResult(lock.getIntent(), Activity.RESULT_OK, null);
        ActivityController<MainActivity> main = AppFlow.start(login, MainActivity.class);
        // Right after unlocking, main starts nothing; the lock returns only after a stop and
        // restart, with request code 107.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop().restart().resume();
        IntentForResult again = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ScreenLockActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(107, again.requestCode);
    }

    @Test
    public void wrongPinVibratesBackOnlyToastsForgottenPinSignsOut() throws Exception {
        ScreenLockActivity lock = lockedStart();
        press(lock, bt_five, bt_five, bt_five, bt_five);
        // A wrong 5555 clears every dot and vibrates for 500 ms.
        assertEquals(0, filledDots(lock));
        assertEquals(500, shadowOf(lock.getSystemService(Vibrator.class)).getMilliseconds());
        lock.onBackPressed();
        // Back only shows a toast; the lock screen stays open.
        assertEquals("Tela bloqueada, insira o PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());

        // Forgotten PIN signs out and finishes the lock with RESULT_CANCELED.
        press(lock, tv_forgotten_pin);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        assertTrue(lock.isFinishing());
    }
}
