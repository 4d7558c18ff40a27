/*
 * Acts as the launch screen: it warns when offline, resets the shared state held in RelaxApp, then
 * reads a minimum version code once from the Firebase Realtime Database. If the installed version
 * code meets that minimum, control passes to LoginActivity; otherwise the user is sent to the
 * app's store listing. In both cases the splash closes itself once the value arrives.
 */
package com.dordaro.relax.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.classes.MarkerListHelper
import com.dordaro.relax.classes.ProviderListHelper
import com.dordaro.relax.classes.User
import com.dordaro.relax.utils.Utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Being offline only shows a warning; startup continues and the database read below is
        // still issued.
        if (!Utils.isConnected(this)) {
            Toast.makeText(applicationContext, "Não há conexão no momento. Funcionalidade limitada.", Toast.LENGTH_LONG).show()
        }

        val minimumVersionRef = FirebaseDatabase.getInstance().reference.child("minimumVersion").child("userAndroid")
        // Globals are reset before the read is issued, so any screen opened from the callback
        // starts from empty shared state.
        initGlobals()
        val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        minimumVersionRef.addListenerForSingleValueEvent(object : ValueEventListener {
            // A cancelled read is only logged; no screen is started, so the splash stays open.
            override fun onCancelled(err: DatabaseError) {
                err.toException()?.printStackTrace()
            }

            override fun onDataChange(dataSnap: DataSnapshot) {
                val firebaseVersionCode = dataSnap.getValue(Int::class.java)
                // The stored value must be present, since the non-null assertion throws otherwise.
                // For example, installed 12 and minimum 10 goes to login, while installed 9 goes
                // to the store.
                if (versionCode >= firebaseVersionCode!!) {
                    Intent(this@SplashActivity, LoginActivity::class.java).also { startActivity(it) }
                } else {
                    Toast.makeText(this@SplashActivity, "Versão desatualizada. Favor atualizar!", Toast.LENGTH_SHORT)
                            .show()
                    val appPackageName = packageName
                    try {
                        // The store app's market scheme is tried first; if no activity handles it,
                        // the web listing opens instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                                Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                )
                        )
                    }

                }
                // Finishing in both branches keeps the splash out of the back stack.
                finish()
            }
        })
    }

    private fun initGlobals() {
        RelaxApp.currentUser = User()
        RelaxApp.chatMessages = HashMap()
        RelaxApp.chatInfoList = HashMap()
        RelaxApp.listOfProviders = HashMap()
        RelaxApp.listOfChatsGlobal = HashMap()
        RelaxApp.auxList = listOf()
        RelaxApp.markerList = MarkerListHelper()
        RelaxApp.providerList = ProviderListHelper()

    }
}
