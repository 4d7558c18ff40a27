/*
 * Blocks the app behind a four-digit PIN pad until the PIN stored in the login preferences is
 * entered. Digit clicks append to pin and call checkPin, which redraws the four dots and, at four
 * characters, compares the entry with the stored value. A match clears RelaxApp.showPin and
 * finishes with RESULT_OK. A mismatch wipes the entry and vibrates. The forgotten-PIN link signs
 * the user out and finishes with RESULT_CANCELED, and the back button is swallowed so the screen
 * can't be dismissed.
 */
package com.dordaro.relax.activities

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils

class ScreenLockActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Digits typed so far, normally between 0 and 4 characters, cleared again on every onCreate.
     */
    private var pin = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_lock)

        pin = ""

        findViewById<Button>(R.id.bt_one).setOnClickListener(this)
        findViewById<Button>(R.id.bt_two).setOnClickListener(this)
        findViewById<Button>(R.id.bt_three).setOnClickListener(this)
        findViewById<Button>(R.id.bt_four).setOnClickListener(this)
        findViewById<Button>(R.id.bt_five).setOnClickListener(this)
        findViewById<Button>(R.id.bt_six).setOnClickListener(this)
        findViewById<Button>(R.id.bt_seven).setOnClickListener(this)
        findViewById<Button>(R.id.bt_eight).setOnClickListener(this)
        findViewById<Button>(R.id.bt_nine).setOnClickListener(this)
        findViewById<Button>(R.id.bt_zero).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_backspace).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_forgotten_pin).setOnClickListener(this)

    }

    /**
     * Fills the first pin.length dots and outlines the rest, so for example "12" shows two filled
     * dots and two outlines; only a full entry of four is checked against the stored PIN.
     */
    private fun checkPin() {
        when (pin.length) {
            0 -> {
                findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot_outline)
            }
            1 -> {
                findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot_outline)
            }
            2 -> {
                findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot_outline)
                findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot_outline)
            }
            3 -> {
                findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot_outline)
            }
            4 -> {
                findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot)
                findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot)

                val prefs = getSharedPreferences(Utils.SP_LOGIN_PREFS, Context.MODE_PRIVATE)

                // On a match, showPin is cleared so the lock is not raised again, and the caller
                // gets RESULT_OK.
                if (pin == prefs.getString(Utils.SP_PIN_KEY, "")) {
                    RelaxApp.showPin = false
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    // On a mismatch the entry is reset before vibrating, so the next digit starts
                    // a new attempt from an empty pin.
                    clearPin()
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // From API 26 the VibrationEffect overload is used; older devices fall back to
                    // the plain 500 ms duration call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(500)
                    }
                }
            }
            else -> {
                // An entry longer than four characters is cut back by one character, without
                // redrawing the dots.
                pin = pin.substring(0, pin.length - 1)
            }
        }
    }

    /**
     * Resets the dots and the entry together so the display always matches pin.
     */
    private fun clearPin() {
        findViewById<ImageView>(R.id.iv_dot_1).setImageResource(R.drawable.ic_dot_outline)
        findViewById<ImageView>(R.id.iv_dot_2).setImageResource(R.drawable.ic_dot_outline)
        findViewById<ImageView>(R.id.iv_dot_3).setImageResource(R.drawable.ic_dot_outline)
        findViewById<ImageView>(R.id.iv_dot_4).setImageResource(R.drawable.ic_dot_outline)

        pin = ""
    }

    /**
     * Clears showPin, ends the Firebase session and returns RESULT_CANCELED, which lets the caller
     * tell this exit apart from a correct PIN.
     */
    private fun forgottenPIN() {
        RelaxApp.showPin = false
        FireUtils.getAuth().signOut()
        Toast.makeText(this, "Você foi deslogado de sua conta. Faça login novamente e vá para a aba Perfil para resetar seu PIN.", Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Each digit appends one character and then rechecks, so pressing 1, 2, 3 and 4 moves through
     * lengths 1 to 4, and only the fourth press triggers the comparison.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            findViewById<TextView>(R.id.tv_forgotten_pin).id -> forgottenPIN()
            findViewById<Button>(R.id.bt_one).id -> { pin += "1"; checkPin() }
            findViewById<Button>(R.id.bt_two).id -> { pin += "2"; checkPin() }
            findViewById<Button>(R.id.bt_three).id -> { pin += "3"; checkPin() }
            findViewById<Button>(R.id.bt_four).id -> { pin += "4"; checkPin() }
            findViewById<Button>(R.id.bt_five).id -> { pin += "5"; checkPin() }
            findViewById<Button>(R.id.bt_six).id -> { pin += "6"; checkPin() }
            findViewById<Button>(R.id.bt_seven).id -> { pin += "7"; checkPin() }
            findViewById<Button>(R.id.bt_eight).id -> { pin += "8"; checkPin() }
            findViewById<Button>(R.id.bt_nine).id -> { pin += "9"; checkPin() }
            findViewById<Button>(R.id.bt_zero).id -> { pin += "0"; checkPin() }
            // Backspace does nothing on an empty entry; otherwise "123" becomes "12" and the third
            // dot goes back to an outline.
            findViewById<ImageView>(R.id.iv_backspace).id -> {
                if (pin.isNotEmpty()) {
                    pin = pin.substring(0, pin.length - 1)
                    checkPin()
                }
            }
        }
    }

    /**
     * super is not called, so the back button only shows a toast and never closes the lock screen.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Tela bloqueada, insira o PIN", Toast.LENGTH_SHORT).show()
    }
}
