package com.dordaro.relax.views

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.dordaro.relax.R

/**
 * Upload dialog: a horizontal bar (max 100) and its percentage text, both set by the caller.
 */
class CustomProgressDialog(context: Context) : Dialog(context) {

    val progressBar: ProgressBar
    val tv_percentage: TextView

    init {
        // The layout carries its own text, so the window title is dropped.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom_progress)
        progressBar = findViewById<ProgressBar>(R.id.pb_upload_progress)!!
        tv_percentage = findViewById<TextView>(R.id.tv_upload_percentage)!!
    }
}
