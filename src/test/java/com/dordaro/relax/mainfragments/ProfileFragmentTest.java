/*
 * Tests the profile screen opened from MainActivity's menu. It shows the signed-in user's name and
 * email. Saving writes the edited fields to users/<uid>/personalData, changes the sign-in
 * credentials and keeps the PIN in shared preferences. Refused input leaves field errors and
 * stores nothing, and offline the save stops at a toast. stored() and pin() read the saved values
 * back, so the assertions check storage and not the form.
 */
package com.dordaro.relax.mainfragments;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private MainActivity main;

    private EditText field(int id) {
        return main.findViewById(id);
    }

    /**
     * Fills all four fields and presses save; idle() runs before returning, so the caller sees the
     * outcome.
     */
    private void save(String name, String email, String password, String pin) {
        field(R.id.et_profile_name).setText(name);
        field(R.id.et_profile_email).setText(email);
        field(R.id.et_profile_password).setText(password);
        field(R.id.et_profile_pin).setText(pin);
        main.findViewById(R.id.bt_profile_save).performClick();
        idle();
    }

    private static Object stored(String key) {
        Object[] value = new Object[1];
        // The one-shot listener fills the array; idle() must run before reading it, or value[0]
        // would still be null.
        FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/personalData/" + key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
                    @Override public void onCancelled(DatabaseError e) { }
                });
        idle();
        return value[0];
    }

    private String pin() {
        return main.getSharedPreferences("loginprefsdata", Context.MODE_PRIVATE).getString("loginpindata", null);
    }

    private void openProfile() throws Exception {
        main = AppFlow.mainScreen().get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        idle();
    }

    @Test
    public void prefillsAndSavesEveryField() throws Exception {
        openProfile();
        assertEquals("Cliente Teste", field(R.id.et_profile_name).getText().toString());
        assertEquals("cliente@relax.example", field(R.id.et_profile_email).getText().toString());

        save("Novo Nome", "novo@relax.example", "novasenha", "4321");
        assertEquals("Concluído!", ShadowToast.getTextOfLatestToast());
        assertEquals("novo@relax.example", stored("email"));
        assertEquals("Novo Nome", stored("name"));
        assertEquals("4321", pin());
        FirebaseAuth.getInstance().signOut();
        // The sign-in task is checked without waiting, so it must already be complete; success
        // shows that the new email and password replaced the old ones.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("novo@relax.example", "novasenha").isSuccessful());
    }

    @Test
    public void refusedFieldsShowErrorsAndOfflineSavesNothing() throws Exception {
        openProfile();
        // An email with no "@", the password "123" and a five-digit PIN are each refused, so the
        // stored email stays the same and no PIN is kept.
        save("Cliente Teste", "sem-arroba", "123", "12345");
        String refused = "Não foi possível salvar campo.";
        assertEquals(refused, String.valueOf(field(R.id.et_profile_email).getError()));
        assertEquals(refused, String.valueOf(field(R.id.et_profile_password).getError()));
        assertEquals("O PIN deve ser de 4 dígitos!", String.valueOf(field(R.id.et_profile_pin).getError()));
        assertEquals("cliente@relax.example", stored("email"));
        assertNull(pin());

        // Once offline, even a valid four-digit PIN and a well-formed email are not saved.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save("Offline", "off@relax.example", "", "9999");
        assertEquals("Você está offline!", ShadowToast.getTextOfLatestToast());
        assertEquals("Cliente Teste", stored("name"));
        assertNull(pin());
    }
}
