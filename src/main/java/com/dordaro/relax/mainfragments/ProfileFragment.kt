/*
 * Loads the current user's name and email into editable fields and, on save, sends each non-empty
 * field to its own store. Email and password go through Firebase Auth. The name goes to both the
 * auth profile and the realtime database. The PIN goes into private shared preferences. Fields are
 * filled first from RelaxApp.currentUser's personal data, falling back to the signed-in auth
 * account, and each save shows a per-field progress bar plus a field error on failure.
 */
package com.dordaro.relax.mainfragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

class ProfileFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView; loadInfo and onClick both read views through it, so neither may run
     * before inflation.
     */
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)

        // Reads RelaxApp.currentUser, which must already be populated when this fragment's view is
        // created.
        loadInfo()

        rootView.findViewById<Button>(R.id.bt_profile_save).setOnClickListener(this)

        return rootView
    }

    private fun loadInfo()
    {
        rootView.findViewById<EditText>(R.id.et_profile_name).setText(RelaxApp.currentUser.personalData.name)
        rootView.findViewById<EditText>(R.id.et_profile_email).setText(RelaxApp.currentUser.personalData.email)

        // Fall back to the signed-in account's data when the stored profile has none
        if (rootView.findViewById<EditText>(R.id.et_profile_name).text.isEmpty())
            rootView.findViewById<EditText>(R.id.et_profile_name).setText(FireUtils.getAuth().currentUser?.displayName)

        if (rootView.findViewById<EditText>(R.id.et_profile_email).text.isEmpty())
            rootView.findViewById<EditText>(R.id.et_profile_email).setText(FireUtils.getAuth().currentUser?.email)
    }

    override fun onClick(v: View?) {
        // Only a click whose id matches the save button's id runs the save logic.
        if (v?.id == rootView.findViewById<Button>(R.id.bt_profile_save).id)
        {
            // The connectivity check returns before any field is read, so offline nothing is sent,
            // not even the PIN, which is stored locally.
            if (!Utils.isConnected(rootView.context)) {
                Toast.makeText(rootView.context, "Você está offline!", Toast.LENGTH_SHORT).show()
                return
            }

            // A null current user makes the safe calls below skip the email, profile and password
            // updates.
            val user = FirebaseAuth.getInstance().currentUser
            if (rootView.findViewById<EditText>(R.id.et_profile_email).text.isNotEmpty()) {
                rootView.findViewById<ProgressBar>(R.id.pb_profile_email).visibility = View.VISIBLE
                user?.updateEmail(rootView.findViewById<EditText>(R.id.et_profile_email).text.toString())
                        ?.addOnCompleteListener { task ->
                            rootView.findViewById<ProgressBar>(R.id.pb_profile_email).visibility = View.INVISIBLE
                            if (!task.isSuccessful)
                                rootView.findViewById<EditText>(R.id.et_profile_email).error = "Não foi possível salvar campo."
                            else
                            {
                                // The email is copied into the database and the in-memory user
                                // only after Auth accepts the new address, so the stored copy
                                // follows the account.
                                FireUtils.getRef().child("users").child(RelaxApp.currentUser.id).child("personalData").child("email").setValue(rootView.findViewById<EditText>(R.id.et_profile_email).text.toString())
                                RelaxApp.currentUser.personalData.email = rootView.findViewById<EditText>(R.id.et_profile_email).text.toString()
                            }
                        }
            }

            if (rootView.findViewById<EditText>(R.id.et_profile_name).text.isNotEmpty()) {
                rootView.findViewById<ProgressBar>(R.id.pb_profile_name).visibility = View.VISIBLE
                val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(rootView.findViewById<EditText>(R.id.et_profile_name).text.toString())
                        .build()
                // The result of the auth profile update is not observed; the progress bar and
                // error below reflect only the database write.
                user?.updateProfile(profileUpdates)
                // The name is written under users/<id>/personalData/name, regardless of whether
                // user is null.
                FireUtils.getRef().child("users").child(RelaxApp.currentUser.id).child("personalData").child("name").setValue(rootView.findViewById<EditText>(R.id.et_profile_name).text.toString())
                        .addOnCompleteListener { task ->
                            rootView.findViewById<ProgressBar>(R.id.pb_profile_name).visibility = View.INVISIBLE
                            if (!task.isSuccessful)
                                rootView.findViewById<EditText>(R.id.et_profile_name).error = "Não foi possível salvar campo."
                            else
                                RelaxApp.currentUser.personalData.name = rootView.findViewById<EditText>(R.id.et_profile_name).text.toString()
                        }
            }

            // The password is only sent when something was typed, and the field is left as entered
            // after the update.
            if (rootView.findViewById<EditText>(R.id.et_profile_password).text.isNotEmpty())
            {
                rootView.findViewById<ProgressBar>(R.id.pb_profile_password).visibility = View.VISIBLE
                user?.updatePassword(rootView.findViewById<EditText>(R.id.et_profile_password).text.toString())
                        ?.addOnCompleteListener { task ->
                            rootView.findViewById<ProgressBar>(R.id.pb_profile_password).visibility = View.INVISIBLE
                            if (!task.isSuccessful)
                                rootView.findViewById<EditText>(R.id.et_profile_password).error = "Não foi possível salvar campo."
                        }
            }

            if (rootView.findViewById<EditText>(R.id.et_profile_pin).text.isNotEmpty())
            {
                rootView.findViewById<ProgressBar>(R.id.pb_profile_pin).visibility = View.VISIBLE
                // Only an exact length of 4 is accepted. For example, "123" sets the error and
                // hides the bar again at once.
                if (rootView.findViewById<EditText>(R.id.et_profile_pin).text.length != 4)
                {
                    rootView.findViewById<EditText>(R.id.et_profile_pin).error = "O PIN deve ser de 4 dígitos!"
                    rootView.findViewById<ProgressBar>(R.id.pb_profile_pin).visibility = View.INVISIBLE
                }
                else
                {
                    val prefs = rootView.context.getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString(Utils.SP_PIN_KEY, rootView.findViewById<EditText>(R.id.et_profile_pin).text.toString())
                    // apply updates the in-memory preferences immediately and writes to disk in
                    // the background.
                    editor.apply()
                    rootView.findViewById<ProgressBar>(R.id.pb_profile_pin).visibility = View.INVISIBLE
                }
            }

            // Shown right after the asynchronous updates are started, before any of them
            // completes, so it does not mean that every field was saved.
            Toast.makeText(rootView.context, "Concluído!", Toast.LENGTH_SHORT).show()
        }
    }


}
