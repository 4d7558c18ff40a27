/*
 * Signs a user in with email and password and routes them to the next screen. A Firebase auth
 * state listener is the only place that navigates after sign-in: whenever a user is signed in it
 * starts loading profile data, remembers the typed email, and opens either the screen lock or the
 * main screen. doLogin first checks that the email exists under "users" and only then signs in;
 * that success reaches the listener rather than doLogin itself. showScreenLock tells a session
 * that was already active apart from a manual login. onActivityResult decides whether to continue
 * or close after the register, screen-lock and main screens return.
 */
package com.dordaro.relax.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.classes.ChatInfo
import com.dordaro.relax.classes.User
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    // Stays true until the login button passes validation. A session that is already signed in
    // when the activity starts therefore goes through ScreenLockActivity, while a manual login
    // goes straight to MainActivity.
    var showScreenLock: Boolean = true

    private lateinit var authListener: FirebaseAuth.AuthStateListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Firebase calls this once when it is registered and again on every sign-in or sign-out. A
        // user who is already signed in therefore navigates away as soon as the activity is
        // created. It is removed when this activity is destroyed.
        authListener = FirebaseAuth.AuthStateListener {
            pb_login_progress.visibility = View.INVISIBLE
            if (FirebaseAuth.getInstance().currentUser != null) {

                // getData reads in the background, and the navigation below does not wait for it.
                // RelaxApp.currentUser may still lack these fields when the next screen opens.
                getData()

                // The email is stored only when the field holds non-whitespace text. A restored
                // session with an empty field keeps the email saved earlier.
                if (et_login_email.text.isNotEmpty() && !et_login_email.text.isBlank()) {
                    val prefs = getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString(Utils.SP_EMAIL_KEY, et_login_email.text.toString())
                    editor.apply()
                }

                if (showScreenLock) {
                    val i = Intent(this@LoginActivity, ScreenLockActivity::class.java)
                    startActivityForResult(i, Utils.SCREEN_LOCK_CODE)
                } else {
                    startActivityForResult(Intent(this@LoginActivity, MainActivity::class.java), Utils.MAIN_REQUEST_CODE)
                }

            }
        }
        FireUtils.getAuth().addAuthStateListener(authListener)

        // Prefills the email saved by the auth listener on an earlier sign-in.
        val sharedPrefs = getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)
        if (sharedPrefs.contains(Utils.SP_EMAIL_KEY)) {
            et_login_email.setText(sharedPrefs.getString(Utils.SP_EMAIL_KEY, ""))
        }

        tv_login_forgotten_password.setOnClickListener(this)
        bt_login_button.setOnClickListener(this)
        bt_login_register_button.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            // Checks the fields in order, email and then password, so only the first empty one
            // gets an error. Only when both are filled does it sign in.
            R.id.bt_login_button ->
                if (et_login_email.text.toString().isEmpty()) et_login_email.error =
                    resources.getString(R.string.obligatory_field)
                else if (et_login_password.text.toString().isEmpty()) et_login_password.error =
                    resources.getString(R.string.obligatory_field)
                else {
                    // Must be cleared before doLogin, because the auth listener reads it once
                    // sign-in completes.
                    showScreenLock = false
                    doLogin(et_login_email.text.toString(), et_login_password.text.toString())
                }

            R.id.bt_login_register_button -> {
                startActivityForResult(Intent(this, RegisterActivity::class.java), Utils.REGISTER_REQUEST_CODE)
            }

            R.id.tv_login_forgotten_password -> {
                // The progress bar shows at once and is hidden on both paths: the empty-email
                // check and the completion callback.
                pb_login_progress.visibility = View.VISIBLE
                val email = et_login_email.text.toString()

                if (email.isEmpty()) {
                    pb_login_progress.visibility = View.INVISIBLE
                    et_login_email.error = resources.getString(R.string.obligatory_field)
                } else {
                    FireUtils.getAuth().sendPasswordResetEmail(email)
                        .addOnCompleteListener(this) { task ->
                            pb_login_progress.visibility = View.INVISIBLE

                            if (task.isSuccessful) {
                                Toast.makeText(this, getString(R.string.email_sent), Toast.LENGTH_SHORT).show()
                            } else {
                                // Every failure is reported on the email field as an invalid
                                // email, not only a malformed address.
                                et_login_email.error = getString(R.string.invalid_email)
                            }
                        }
                }
            }
        }
    }

    // Works in two steps: an equality query on personalData/email in "users", then the Firebase
    // sign-in. A successful sign-in is not handled here; the auth listener navigates.
    private fun doLogin(email: String, password: String) {
        pb_login_progress.visibility = View.VISIBLE
        // Only sign in if the email is registered in the users table
        FirebaseDatabase.getInstance().reference.child("users")
            .orderByChild("personalData/email")
            .equalTo(et_login_email.text.toString()).limitToFirst(1)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // If the lookup fails, the progress bar is hidden and a generic retry toast is
                // shown, with no sign-in attempt.
                override fun onCancelled(err: DatabaseError) {
                    err.toException()?.printStackTrace()
                    pb_login_progress.visibility = View.INVISIBLE
                    Toast.makeText(this@LoginActivity, "Não foi possível entrar. Tente novamente mais tarde.", Toast.LENGTH_SHORT).show()
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.childrenCount > 0) {
                        // limitToFirst(1) makes this loop run at most once, so there is a single
                        // sign-in attempt. The matched snapshot itself is not read.
                        for (snapshot in dataSnapshot.children) {
                            FireUtils.getAuth().signInWithEmailAndPassword(email, password)
                                .addOnCompleteListener(this@LoginActivity,
                                    object : OnCompleteListener<AuthResult> {
                                        override fun onComplete(task: Task<AuthResult>) {

                                            pb_login_progress.visibility = View.INVISIBLE

                                            if (!task.isSuccessful) {
                                                try {
                                                    // Rethrowing the exception lets the catch clauses
                                                    // sort it by type. For example, a wrong password
                                                    // raises FirebaseAuthInvalidCredentialsException and
                                                    // marks the password field, while an unknown user
                                                    // marks the email field. Other errors are only
                                                    // logged.
                                                    throw task.exception!!
                                                } catch (e: FirebaseAuthInvalidUserException) {
                                                    et_login_email.error =
                                                        resources.getString(R.string.unregistered_email)
                                                } catch (e: FirebaseAuthInvalidCredentialsException) {
                                                    et_login_password.error =
                                                        resources.getString(R.string.incorrect_password)
                                                } catch (e: Exception) {
                                                    Log.e(RelaxApp.getTag(), e.message)
                                                }
                                            }
                                        }
                                    })

                        }
                    } else {
                        // With no matching user the toast is shown and sign-in is never attempted.
                        pb_login_progress.visibility = View.INVISIBLE
                        Toast.makeText(
                            this@LoginActivity,
                            "Email não cadastrado.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    // Fills the shared RelaxApp.currentUser with the node key as id plus the email and name, then
    // reads the "chats" child into myChats keyed by chat key. Missing profile data sets email and
    // name to null. The method does nothing when no user is signed in.
    private fun getData() {
        val user = FireUtils.getAuth().currentUser
        if (user != null) {
            val ref = FireUtils.getRef().child("users").child(user.uid)
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(err: DatabaseError) {
                    err.toException()?.printStackTrace()
                }

                override fun onDataChange(datasnap: DataSnapshot) {
                    val currentUser: User? = datasnap.getValue(User::class.java)
                    RelaxApp.currentUser.id = datasnap.key
                    RelaxApp.currentUser.personalData.email = currentUser?.personalData?.email
                    RelaxApp.currentUser.personalData.name = currentUser?.personalData?.name

                    // Nested inside the profile callback, so the chats read starts only after the
                    // profile read. Entries with the same key are overwritten, and stale entries
                    // already in myChats are not removed.
                    ref.child("chats").addListenerForSingleValueEvent(object :
                        ValueEventListener {
                        override fun onDataChange(dataSnap: DataSnapshot) {
                            for (c in dataSnap.children) {
                                RelaxApp.currentUser.myChats[c.key] = c.getValue(ChatInfo::class.java)
                            }
                        }

                        override fun onCancelled(err: DatabaseError) {
                            err.toException()?.printStackTrace()
                        }
                    })
                }
            })
        }
    }

    override fun onDestroy() {
        // Unregisters the listener so that sign-in changes after destruction no longer reach this
        // activity.
        FireUtils.getAuth().removeAuthStateListener(authListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            Utils.REGISTER_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful registration goes straight to the main screen and skips the
                    // screen lock.
                    startActivityForResult(Intent(this, MainActivity::class.java), Utils.MAIN_REQUEST_CODE)
                }
            }
            Utils.MAIN_REQUEST_CODE -> {
                // When the main screen returns RESULT_OK, the login screen stays with the password
                // cleared. Any other result closes this activity too.
                if (resultCode == Activity.RESULT_OK) {
                    et_login_password.setText("")
                } else {
                    finish()
                }
            }
            Utils.SCREEN_LOCK_CODE -> {
                // Cleared whatever the screen lock returns; only RESULT_OK continues to the main
                // screen.
                RelaxApp.showPin = false
                if (resultCode == Activity.RESULT_OK) {
                    startActivityForResult(Intent(this, MainActivity::class.java), Utils.MAIN_REQUEST_CODE)
                } else {
                    finish()
                }
            }
        }
    }

}
