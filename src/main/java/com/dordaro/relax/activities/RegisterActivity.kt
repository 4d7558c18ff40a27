/*
 * Collects sign-up details, checks them one at a time, creates a Firebase email/password account,
 * and then finishes with RESULT_OK. Clicks from the register button, the terms link and every
 * other view, such as the toolbar navigation button, all go through onClick, which picks a branch
 * by view id. doRegister shows the progress bar and waits on the account-creation task. On
 * success, an auth state listener stores the email and the optional PIN under the login preference
 * keys, sets the display name, and writes profile nodes under users/<uid>. On failure, it hides
 * the bar again and reports the error.
 */
package com.dordaro.relax.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.FirebaseDatabase

class RegisterActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set in onCreate and dereferenced with !! in doRegister, which is only reached from a click
     * after onCreate has run.
     */
    private var auth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        auth = FirebaseAuth.getInstance()

        setSupportActionBar(findViewById(R.id.tb_register_toolbar))

        findViewById<Toolbar>(R.id.tb_register_toolbar).setNavigationOnClickListener(this)
        findViewById<Button>(R.id.bt_register_button).setOnClickListener(this)
        // ORs in the underline flag so that the TextView's existing paint flags are kept.
        findViewById<TextView>(R.id.tv_register_terms_and_politics)
            .paintFlags = findViewById<TextView>(R.id.tv_register_terms_and_politics).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        findViewById<TextView>(R.id.tv_register_terms_and_politics).setOnClickListener(this)
    }

    /**
     * Any view whose id matches neither the register button nor the terms link, including the
     * toolbar navigation button, reaches the else branch and cancels.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            findViewById<Button>(R.id.bt_register_button).id -> {
                // Checks run top to bottom and stop at the first failure, so each click shows at
                // most one error; with both name and email empty, only the name field is flagged.
                when {
                    findViewById<EditText>(R.id.et_register_name).text.toString().isEmpty() -> {
                        findViewById<EditText>(R.id.et_register_name)
                            .error = resources.getString(R.string.name_field_empty)
                    }
                    findViewById<EditText>(R.id.et_register_email).text.toString().isEmpty() -> {
                        findViewById<EditText>(R.id.et_register_email)
                            .error = resources.getString(R.string.email_field_empty)
                    }
                    findViewById<EditText>(R.id.et_register_password).text.toString().isEmpty() -> {
                        findViewById<EditText>(R.id.et_register_password)
                            .error = resources.getString(R.string.password_field_empty)
                    }
                    // The PIN is optional: an empty field passes, and otherwise it must be exactly
                    // 4 characters long, so "12" is rejected while "" and "1234" pass.
                    findViewById<EditText>(R.id.et_register_pin).text.toString().isNotEmpty() && findViewById<EditText>(R.id.et_register_pin).text.length != 4 -> {
                        findViewById<EditText>(R.id.et_register_pin)
                            .error = "O PIN deve ser de 4 dígitos"
                    }
                    !findViewById<CheckBox>(R.id.cb_age).isChecked -> {
                        Toast.makeText(this, "Você precisa ser maior de 18 anos para utilizar a plataforma Relax!", Toast.LENGTH_LONG).show()
                    }
                    !findViewById<CheckBox>(R.id.cb_terms).isChecked -> {
                        Toast.makeText(this, "É necessário ler e aceitar os Termos de Uso antes de utilizar a plataforma!", Toast.LENGTH_LONG).show()
                    }
                    else -> doRegister(
                            findViewById<EditText>(R.id.et_register_name).text.toString(),
                            findViewById<EditText>(R.id.et_register_email).text.toString(),
                            findViewById<EditText>(R.id.et_register_password).text.toString(),
                            findViewById<EditText>(R.id.et_register_pin).text.toString())
                }
            }
            findViewById<TextView>(R.id.tv_register_terms_and_politics).id -> {
                // Opens the terms page through an ACTION_VIEW intent, which is handled by whatever
                // app claims web URLs.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://terms.example/terms_and_conditions/terms.html"))
                startActivity(intent)
            }
            else -> {
                // Leaving without registering tells the caller nothing was created.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    /**
     * Inputs arrive already validated by onClick; the progress bar stays visible on success
     * because the activity finishes.
     */
    private fun doRegister(name: String, email: String, password: String, pin: String) {

        findViewById<ProgressBar>(R.id.pb_register_progress).visibility = View.VISIBLE

        // Binding the listener to this activity scopes it to the activity's lifecycle, so it is
        // removed once the activity stops.
        auth!!.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {

                        // An AuthStateListener is also called right after it is added, so a user
                        // who is already signed in is handled at once, while calls with no user
                        // are ignored.
                        FireUtils.getAuth().addAuthStateListener(object : FirebaseAuth.AuthStateListener {
                            override fun onAuthStateChanged(auth: FirebaseAuth) {
                                val fireUser = auth.currentUser
                                if (fireUser != null) {
                                    // Only this registration's sign-in is handled; later ones are not.
                                    auth.removeAuthStateListener(this)
                                    // These are the same preference file and PIN key that
                                    // ScreenLockActivity reads to check the lock PIN.
                                    val sharedPrefs = this@RegisterActivity.getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)
                                    val edit = sharedPrefs.edit()
                                    edit.putString(Utils.SP_EMAIL_KEY, email)
                                    // An empty PIN writes nothing, so any PIN already stored under
                                    // the key stays in place.
                                    if (pin.isNotEmpty()) {
                                        edit.putString(Utils.SP_PIN_KEY, pin)
                                    }
                                    edit.apply()

                                    val profileUpdate = UserProfileChangeRequest.Builder().setDisplayName(name).build()

                                    val currentUser = FireUtils.getAuth().currentUser
                                    // The profile update is started but not awaited, so the
                                    // display name may not be set yet when the activity finishes.
                                    currentUser?.updateProfile(profileUpdate)

                                    // Each user's data sits under users/<uid>, with email and name
                                    // under personalData and status and createdAt as siblings.
                                    val database = FirebaseDatabase.getInstance().getReference("users")

                                    database.child(FirebaseAuth.getInstance().currentUser!!.uid).child("personalData").child("email").setValue(email)
                                    database.child(FirebaseAuth.getInstance().currentUser!!.uid).child("personalData").child("name").setValue(name)
                                    database.child(FirebaseAuth.getInstance().currentUser!!.uid).child("status").setValue(1)
                                    database.child(FirebaseAuth.getInstance().currentUser!!.uid).child("createdAt").setValue(System.currentTimeMillis() * 1000)

                                    this@RegisterActivity.setResult(Activity.RESULT_OK)
                                    this@RegisterActivity.finish()
                                }
                            }
                        })
                    } else {
                        findViewById<ProgressBar>(R.id.pb_register_progress).visibility = View.INVISIBLE
                        // Rethrowing the task's exception lets the catch clauses sort it by type;
                        // weak-password must come before invalid-credentials because it is a
                        // subclass of it.
                        try {
                            throw task.exception!!
                        } catch (e: FirebaseAuthWeakPasswordException) {
                            findViewById<EditText>(R.id.et_register_password)
                                .error = resources.getString(R.string.weak_password)
                        } catch (e: FirebaseAuthInvalidCredentialsException) {
                            findViewById<EditText>(R.id.et_register_email)
                                .error = resources.getString(R.string.invalid_email)
                        } catch (e: FirebaseAuthUserCollisionException) {
                            findViewById<EditText>(R.id.et_register_email)
                                .error = resources.getString(R.string.existing_user)
                        } catch (e: Exception) {
                            // Any other failure is logged and reported with a generic toast,
                            // leaving the form as it was for another try.
                            Log.e(RelaxApp.getTag(), e.message)
                            Toast.makeText(this, "Não foi possível concluir o cadastro. Tente novamente mais tarde.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }
}
