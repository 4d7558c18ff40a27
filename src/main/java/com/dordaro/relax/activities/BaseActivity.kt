/*
 * Guards screens behind a PIN lock. onStop raises the shared RelaxApp.showPin flag whenever a PIN
 * key is saved in preferences, and the next onResume opens ScreenLockActivity for a result. A set
 * RelaxApp.cameraOrGallery flag skips the lock for one resume. Leaving through destroy or back, or
 * cancelling the lock screen, clears showPin.
 */
package com.dordaro.relax.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.utils.Utils

open class BaseActivity : AppCompatActivity(){
    protected override fun onResume() {
        if (RelaxApp.showPin) {
            if (!RelaxApp.cameraOrGallery) {
                // Cleared before launching, so resuming after the lock screen returns does not
                // launch it again.
                RelaxApp.showPin = false
                val intent = Intent(this, ScreenLockActivity::class.java)
                startActivityForResult(intent, Utils.SCREEN_LOCK_CODE)
            } else {
                // Consumed here, so only this one resume is skipped; showPin stays set.
                RelaxApp.cameraOrGallery = false
            }
        }
        super.onResume()
    }

    protected override fun onStop() {
        super.onStop()
        val mySharedPreferences = getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)
        // Only the key's presence is checked, not its value.
        if (mySharedPreferences.contains(Utils.SP_PIN_KEY)) RelaxApp.showPin = true
    }

    protected override fun onDestroy() {
        RelaxApp.showPin = false
        super.onDestroy()
    }

    public override fun onBackPressed() {
        RelaxApp.showPin = false
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // When the lock screen comes back canceled, this screen finishes.
        if (requestCode == Utils.SCREEN_LOCK_CODE && resultCode == Activity.RESULT_CANCELED) {
            RelaxApp.showPin = false
            finish()
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }



}
