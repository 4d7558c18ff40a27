/*
 * Robolectric tests for LoginActivity, driven through AppFlow's login helpers. A good login starts
 * MainActivity for result, loads the signed-in user with their chats and leaves the email
 * prefilled on a later screen. The tests also check where each failure appears: missing email and
 * wrong password on their fields, an unknown email as a toast. The forgotten-password link is
 * checked for an empty email, a known one and an unknown one.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static String error(Activity activity, int id) {
        // Returns the field's error text, or null when the field shows none.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void loginOpensMainScreenLoadsUserAndRemembersEmail() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy(); // must not navigate
        AppFlow.typeLogin(login, "cliente@relax.example", "senha123");

        // MainActivity is started for result, so the login screen stays below it.
        Intent main = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Cliente Teste", RelaxApp.currentUser.getPersonalData().getName());
        // The loaded user's chat with provider p1 has id c1, which the chat tests open.
        assertEquals("c1", RelaxApp.currentUser.getMyChats().get("p1").getIdChat());

        // create() alone is enough: the remembered email is already in the field after onCreate.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals("cliente@relax.example", ((EditText) again.findViewById(R.id.et_login_email)).getText().toString());
    }

    @Test
    public void loginErrorsGoToTheirFields() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        AppFlow.typeLogin(login, "", "senha123");
        // An empty email is refused on the field itself, before any sign-in.
        assertEquals(login.getString(R.string.obligatory_field), error(login, R.id.et_login_email));

        AppFlow.typeLogin(login, "ninguem@relax.example", "senha123");
        // An unregistered email is reported as a toast, not as a field error.
        assertEquals("Email não cadastrado.", ShadowToast.getTextOfLatestToast());

        AppFlow.typeLogin(login, "cliente@relax.example", "errada1");
        assertEquals(login.getString(R.string.incorrect_password), error(login, R.id.et_login_password));
        // After every failure above, nothing has been started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPassword() throws Exception {
        LoginActivity login = AppFlow.loginScreen();
        ((EditText) login.findViewById(R.id.et_login_email)).setText("");
        login.findViewById(R.id.tv_login_forgotten_password).performClick();
        // With an empty email the link only marks the field; no idle() is needed for that.
        assertEquals(login.getString(R.string.obligatory_field), error(login, R.id.et_login_email));

        ((EditText) login.findViewById(R.id.et_login_email)).setText("cliente@relax.example");
        login.findViewById(R.id.tv_login_forgotten_password).performClick();
        // The "email sent" toast appears only after idle() lets the reset request complete.
        idle();
        assertEquals(login.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_login_email)).setText("ninguem@relax.example");
        login.findViewById(R.id.tv_login_forgotten_password).performClick();
        idle();
        // An unknown email puts an error on the email field; only its presence is checked, not its
        // text.
        assertNotNull(error(login, R.id.et_login_email));
    }
}
