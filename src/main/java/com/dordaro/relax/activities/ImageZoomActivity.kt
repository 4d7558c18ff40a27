package com.dordaro.relax.activities

import android.os.Bundle

import com.dordaro.relax.GlideApp
import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.google.firebase.storage.FirebaseStorage

import kotlinx.android.synthetic.main.activity_image_zoom.*

/**
 * Shows one chat photo, given by its storage path in the "fileUrl" extra, under a toolbar titled
 * with the "providerName" extra.
 */
class ImageZoomActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_zoom)

        setSupportActionBar(tb_image_zoom)
        supportActionBar?.title = intent.getStringExtra("providerName")
        tb_image_zoom.setNavigationOnClickListener {
            // Cleared like Back does, so the chat underneath resumes without the PIN.
            RelaxApp.showPin = false
            finish()
        }

        // The path is relative to the storage root, e.g. "chats/<id>/<file>".
        val path = intent.getStringExtra("fileUrl")
        if (path != null) {
            GlideApp.with(this)
                    .load(FirebaseStorage.getInstance().reference.child(path))
                    .into(iv_zoom_image)
        }
    }
}
