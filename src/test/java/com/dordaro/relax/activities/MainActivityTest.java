/*
 * Robolectric tests for MainActivity's toolbar menu and back navigation. shown reports which
 * fragment fills the container, and chatsItem reports whether the chats action is visible. The
 * tests check that back returns to the map and then leaves, that logout hands RESULT_OK back to a
 * waiting login screen, and what the About screen shows and opens.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.mainfragments.AboutFragment;
import com.dordaro.relax.mainfragments.ChatFragment;
import com.dordaro.relax.mainfragments.MapSearchFragment;
import com.dordaro.relax.mainfragments.ProfileFragment;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Class<?> shown(MainActivity main) {
        // The class of the fragment currently in fl_main_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container).getClass();
    }

    private static boolean chatsItem(MainActivity main) {
        // The chats action is hidden while ChatFragment is shown and visible again on the map.
        return ((Toolbar) main.findViewById(R.id.tb_main)).getMenu().findItem(R.id.action_chats).isVisible();
    }

    private static void menu(MainActivity main, int id) {
        // idle() lets the fragment change triggered by the menu item finish before the caller
        // checks it.
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    @Test
    public void menuOpensScreensBackReturnsToMapThenLeaves() throws Exception {
        MainActivity main = AppFlow.mainScreen().get();
        assertEquals(MapSearchFragment.class, shown(main));

        menu(main, R.id.action_chats);
        assertEquals(ChatFragment.class, shown(main));
        assertFalse(chatsItem(main));
        menu(main, R.id.action_profile);
        assertEquals(ProfileFragment.class, shown(main));
        // Back from Profile returns straight to the map, not to Chats, which was opened before it.
        main.onBackPressed();
        idle();
        assertEquals(MapSearchFragment.class, shown(main));
        assertTrue(chatsItem(main));

        menu(main, R.id.action_about);
        assertEquals(AboutFragment.class, shown(main));
        main.onBackPressed();
        idle();
        assertEquals(MapSearchFragment.class, shown(main));

        // Back on the map finishes the activity with RESULT_CANCELED.
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void logoutReturnsToLoginWithPasswordCleared() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        AppFlow.typeLogin(login, "cliente@relax.example", "senha123");
        // Signing in through the login screen makes it the caller, so main's result can be fed
        // back to it.
        MainActivity main = AppFlow.start(login, MainActivity.class).get();

        menu(main, R.id.action_logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout signs the user out and finishes main with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());

        // Handing that result to the login screen clears the password field and keeps the login
        // screen open.
        shadowOf(login).receiveResult(main.getIntent(), Activity.RESULT_OK, null);
        idle();
        assertEquals("", ((EditText) login.findViewById(R.id.et_login_password)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensSiteAndTerms() throws Exception {
        MainActivity main = AppFlow.mainScreen().get();
        menu(main, R.id.action_about);
        assertEquals("Versão: 1.0", ((TextView) main.findViewById(R.id.et_about_version)).getText().toString());

        main.findViewById(R.id.bt_about_relax).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        // Action and data are joined so one comparison checks both: ACTION_VIEW on the site's root
        // URL.
        assertEquals(Intent.ACTION_VIEW + " http://appsite.example/", site.getAction() + " " + site.getDataString());
        main.findViewById(R.id.bt_about_terms).performClick();
        assertEquals("http://appsite.example/terms_and_conditions/terms.html",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
