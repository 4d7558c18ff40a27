/*
 * Robolectric tests for RegisterActivity, opened from the login screen's register button. submit
 * fills the fields and presses register. The tests check what a good registration writes to the
 * database and preferences, and that the login screen then starts MainActivity with request code
 * 103. They also check the order of the form checks and where each sign-up error appears.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static com.dordaro.relax.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Kept so the register result can be handed back to this login screen.
     */
    private LoginActivity login;

    private RegisterActivity register() throws Exception {
        login = AppFlow.loginScreen();
        login.findViewById(bt_login_register_button).performClick();
        return AppFlow.start(login, RegisterActivity.class).get();
    }

    /** Types name, email, password, PIN (null: kept), presses the button; returns field id's error. */
    private static String submit(Activity a, String name, String email, String password, String pin, int id) {
        // ids and values are parallel. A null value leaves that field as the previous submit left
        // it, so each call changes only what it names.
        int[] ids = {et_register_name, et_register_email, et_register_password, et_register_pin};
        String[] values = {name, email, password, pin};
        for (int i = 0; i < 4; i++) if (values[i] != null) ((EditText) a.findViewById(ids[i])).setText(values[i]);
        a.findViewById(bt_register_button).performClick();
        idle();
        // String.valueOf turns a missing error into "null".
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    @Test
    public void registerWritesUserKeepsEmailAndPinAndOpensMain() throws Exception {
        RegisterActivity r = register();
        // Both the age and the terms boxes must be ticked before registering succeeds.
        r.findViewById(cb_age).performClick();
        r.findViewById(cb_terms).performClick();
        submit(r, "Nova", "nova@relax.example", "segredo1", "4321", et_register_name);
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertTrue(r.isFinishing());

        DataSnapshot[] user = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) { user[0] = snapshot; }
                    public void onCancelled(DatabaseError error) { }
                });
        idle();
        // personalData holds exactly email and name; status is read as a string to compare it as
        // "1".
        assertEquals(Map.of("email", "nova@relax.example", "name", "Nova"), user[0].child("personalData").getValue());
        assertEquals("1", String.valueOf(user[0].child("status").getValue()));
        assertTrue(user[0].child("createdAt").exists());
        // The preferences hold exactly two entries, the email and the PIN.
        assertEquals(Map.of("loginemaildata", "nova@relax.example", "loginpindata", "4321"),
                r.getSharedPreferences("loginprefsdata", 0).getAll());

        // Handing the register result back to the login screen makes it start MainActivity for
        // result with request code 103.
        shadowOf(login).receiveResult(r.getIntent(), Activity.RESULT_OK, null);
        IntentForResult main = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), main.intent.getComponent().getClassName());
        assertEquals(103, main.requestCode);

        // The seeded user's name is unchanged after the sign-in, so signing in does not overwrite
        // an existing record.
        FirebaseAuth.getInstance().signOut(); // a later sign-in leaves that user's record alone
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cliente@relax.example", "senha123");
        idle();
        assertEquals("Cliente Teste", ProviderDisplayActivityTest.read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/personalData/name"));
    }

    @Test
    public void validationsInOrderAuthErrorsAndTermsLink() throws Exception {
        RegisterActivity r = register();
        // The checks run in order: name, email, password, a 4-digit PIN, the age box, then the
        // terms box. Each call fixes one field and trips the next check.
        assertEquals(r.getString(R.string.name_field_empty), submit(r, "", "", "", "", et_register_name));
        assertEquals(r.getString(R.string.email_field_empty), submit(r, "Nome", null, null, null, et_register_email));
        assertEquals(r.getString(R.string.password_field_empty), submit(r, null, "outra@relax.example", null, null, et_register_password));
        assertEquals("O PIN deve ser de 4 dígitos", submit(r, null, null, "segredo1", "123", et_register_pin));
        // An empty PIN passes the PIN check, so the age box is what fails next.
        submit(r, null, null, null, "", et_register_pin);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maior de 18 anos"));
        r.findViewById(cb_age).performClick();
        submit(r, null, null, null, null, et_register_pin);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Termos de Uso"));

        r.findViewById(cb_terms).performClick();
        // Sign-up errors come only after every local check passes: a weak password, a malformed
        // email and an existing account each land on their own field.
        assertEquals(r.getString(R.string.weak_password), submit(r, null, null, "123", null, et_register_password));
        assertEquals(r.getString(R.string.invalid_email), submit(r, null, "outra@", "segredo1", null, et_register_email));
        assertEquals(r.getString(R.string.existing_user), submit(r, null, "cliente@relax.example", null, null, et_register_email));

        r.findViewById(tv_register_terms_and_politics).performClick();
        // filterEquals compares action, data and the other intent-matching parts but not extras.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/terms_and_conditions/terms.html"))
                .filterEquals(shadowOf(r).getNextStartedActivity()));
    }
}
