/*
 * Shows one chat between the signed-in user and a provider, backed by Firebase Realtime Database
 * for messages and Firebase Storage for photos. onCreate reads a ChatInfo from the intent, loads
 * the provider photo and attaches the child listener to the chat's messages node. That listener
 * appends each added message to messageArray and rebuilds the adapter. Text is pushed straight to
 * the messages node. Images from the gallery or camera come back through onActivityResult, are
 * scaled and JPEG-encoded by processImage, then uploaded, and only then is a message naming the
 * file pushed. The listener is detached on the toolbar, back and destroy paths.
 */
package com.dordaro.relax.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.text.InputFilter
import android.view.View
import android.widget.Toast

import com.dordaro.relax.GlideApp
import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.adapters.ChatMessagesAdapter
import com.dordaro.relax.classes.ChatInfo
import com.dordaro.relax.classes.ChatMessage
import com.dordaro.relax.classes.Provider
import com.dordaro.relax.views.CustomProgressDialog
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : BaseActivity(), View.OnClickListener {

    // Maximum number of characters the message field accepts, enforced through an
    // InputFilter.LengthFilter in onCreate.
    private val MESSAGE_LIMIT = 100
    // Request codes shared by startActivityForResult and the camera permission request;
    // onActivityResult and onRequestPermissionsResult branch on them.
    private val GALLERY = 1
    private val CAMERA = 2

    // Assigned in onCreate and used by every path that detaches the listener.
    private lateinit var messagesRef: DatabaseReference
    private lateinit var chatInfo: ChatInfo
    // Grows only in onChildAdded; each rebuilt adapter receives this same list.
    private lateinit var messageArray: ArrayList<ChatMessage>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Must exist before the listener is attached below, because onChildAdded appends to it at
        // once.
        this.messageArray = ArrayList()

        // Toolbar initialization
        setSupportActionBar(tb_chat)
        tb_chat.setNavigationOnClickListener(this)

        // Getting the chat info
        this.chatInfo = intent.getParcelableExtra("chatKey") as ChatInfo
        // The starting intent must carry a ChatInfo under "chatKey"; a missing extra makes the
        // non-null cast throw.
        tv_chat_provider_name.text = chatInfo.providerName
        iv_chat_send.setOnClickListener(this)
        iv_chat_file.setOnClickListener(this)
        ll_chat_provider_info.setOnClickListener(this)

        // Initializing the recycler view
        rv_chat.setHasFixedSize(true)

        val linearLayoutManager = LinearLayoutManager(applicationContext)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // stackFromEnd anchors the list to the bottom, so the newest messages stay in view.
        linearLayoutManager.stackFromEnd = true
        rv_chat.layoutManager = linearLayoutManager

        val storageRef = FirebaseStorage.getInstance().reference.child("providers")
        // The provider photo lives at providers/<providerKey>/img1.png in Storage; the placeholder
        // shows until Glide loads it.
        val photoRef = storageRef.child(chatInfo.providerKey).child("img1.png")

        GlideApp.with(this.applicationContext)
                .load(photoRef)
                .placeholder(R.drawable.ic_profile)
                .into(civ_chat_provider)

        // Retrieving messages from FireBase
        messagesRef = FirebaseDatabase.getInstance().reference.child("chats").child(chatInfo.idChat).child("messages")
        // listener is a property initialized during construction, so it already exists here.
        // Removing it first keeps this reference to a single registration of it. Firebase then
        // calls onChildAdded once for each existing message and again for each new one.
        messagesRef.removeEventListener(listener)
        messagesRef.addChildEventListener(listener)

        et_chat_message.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MESSAGE_LIMIT))
    }

    // Besides the three views, the only other view registered with this handler is the toolbar
    // navigation button, so the else branch acts as its up/back action.
    override fun onClick(v: View?) {
        when (v?.id) {
            iv_chat_send.id -> {
                sendButtonClick()
            }

            iv_chat_file.id -> {
                showPictureDialog()
            }

            ll_chat_provider_info.id -> {
                providerInfo()
            }

            else -> {
                RelaxApp.showPin = false
                messagesRef.removeEventListener(listener)
                finish()
            }
        }
    }

    // Displays an alert box to choose from gallery or open new camera
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Selecione")
        val pictureDialogItems = arrayOf("Escolher foto da galeria", "Tirar foto com a câmera")
        // Item indexes follow pictureDialogItems: 0 is the gallery, 1 the camera.
        pictureDialog.setItems(pictureDialogItems
        ) { dialog: DialogInterface, which: Int ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    // Holds an Intent to access the phone gallery
    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        RelaxApp.cameraOrGallery = true
        startActivityForResult(galleryIntent, GALLERY)
    }

    // Holds an Intent to open the phone camera
    private fun takePhotoFromCamera() {
        val checkSelfPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)

        // Without the permission the request uses the CAMERA code, and onRequestPermissionsResult
        // launches the camera once it is granted.
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            RelaxApp.cameraOrGallery = true
            startActivityForResult(intent, CAMERA)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA)
        }
    }
    // Sends a chat message event to firebase
    private fun sendButtonClick() {
        // Empty input is ignored; whitespace-only text is still sent.
        if (et_chat_message.text.length != 0) {
            val chatMessage = ChatMessage()
            chatMessage.message = et_chat_message.text.toString()
            chatMessage.file = ""
            // Throws if no current user is set.
            chatMessage.sender = RelaxApp.currentUser!!.id
            chatMessage.statusUser = 0
            chatMessage.statusProvider = 0
            chatMessage.createdAt = System.currentTimeMillis()

            // push() creates a new, time-ordered unique key for each message. The field is cleared
            // only after the write succeeds, so on failure the text stays for another try.
            FirebaseDatabase.getInstance().reference.child("chats")
                    .child(chatInfo.idChat).child("messages").push().setValue(chatMessage)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            et_chat_message.setText("")
                        } else {
                            Toast.makeText(this, "Ocorreu um erro ao enviar mensagem. Favor tentar novamente mais tarde.",
                                    Toast.LENGTH_SHORT).show()
                            task.exception?.printStackTrace()
                        }
                    }
        }
    }

    // Extracts the provider from the FireBase and
    // redirects to another activity displaying it
    private fun providerInfo() {
        // Reads the provider node once. Only its key is passed on, so if the node is missing,
        // provider is null and ProviderDisplayActivity receives a null extra.
        FirebaseDatabase.getInstance().reference.child("providers").child(chatInfo.providerKey)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val provider = dataSnapshot.getValue(Provider::class.java)
                        provider?.key = dataSnapshot.key
                        val intent = Intent(this@ChatActivity, ProviderDisplayActivity::class.java)
                        intent.putExtra("provider", provider?.key)
                        RelaxApp.showPin = false
                        startActivity(intent)
                    }

                    override fun onCancelled(err: DatabaseError) {
                        err.toException()?.printStackTrace()
                    }

                })
    }

    // Sets the adapter which displays the chat messages
    private fun setAdapter() {
        // A new adapter is created on each call, so the RecyclerView rebinds the whole list for
        // every added message.
        val chatMessagesAdapter = ChatMessagesAdapter(this, this.messageArray, chatInfo)
        rv_chat.adapter = chatMessagesAdapter
    }

    // Processes a provided image according to the intended dimensions
    private fun processImage(image: Bitmap, maxSize: Int, orientation: Int): ByteArrayOutputStream {
        var width = image.width
        var height = image.height
        // The longer side becomes maxSize and the aspect ratio is kept. For example, 4000x3000
        // gives ratio 1.333, so the result is 1200x900. A 3000x4000 image gives ratio 0.75 and
        // becomes 900x1200. A square image takes the else branch and becomes 1200x1200. Images
        // smaller than maxSize are scaled up.
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        var scaledImage = Bitmap.createScaledBitmap(image, width, height, true)
        // Rotation runs only for a positive angle; uploadBitmap passes 0, so uploads are never
        // rotated.
        if (orientation > 0) {
            val matrix = Matrix()
            matrix.postRotate(orientation.toFloat())
            scaledImage = Bitmap.createBitmap(scaledImage, 0, 0, width, height, matrix, false)
        }
        val baos = ByteArrayOutputStream()
        // Quality 100 keeps the most detail at the cost of larger uploads.
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos
    }

    // On a grant for the CAMERA request, this repeats the launch that takePhotoFromCamera makes
    // when permission is already held.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An interrupted permission request delivers no results
        if (requestCode == CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            RelaxApp.cameraOrGallery = true
            startActivityForResult(intent, CAMERA)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Handles the received result from the intent
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GALLERY) {
            // Only a returned Intent is handled. The picked URI is decoded to a full bitmap, and
            // an IOException from decoding is caught and reported.
            if (data != null) {
                val contentURI = data.data
                try {
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
                    Toast.makeText(this, "Image Saved!", Toast.LENGTH_SHORT).show()
                    uploadBitmap(bitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show()
                }

            }

        } else if (requestCode == CAMERA && data != null && data.extras != null) {
            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail under "data".
            // That thumbnail is what gets saved and uploaded, so processImage enlarges it to 1200
            // on its long side.
            val thumbnail = data.extras?.get("data") as Bitmap
            saveImage(thumbnail)
            uploadBitmap(thumbnail)
            Toast.makeText(this, "Image Saved!", Toast.LENGTH_SHORT).show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Uploads the provided image within the Storage.
    // Also displays a loading custom progress dialog
    private fun uploadBitmap(bitmap: Bitmap) {
        // The progress dialog is dismissed on either upload failure or success.
        val customProgressDialog = CustomProgressDialog(this)
        customProgressDialog.show()
        customProgressDialog.progressBar.progress = 0

        val maxSize = 1200
        val resizedBitmapBaos = processImage(bitmap, maxSize, 0)
        val baosData = resizedBitmapBaos.toByteArray()
        val currentTime = System.currentTimeMillis()
        // The name is the upload time in milliseconds plus ".jpeg", stored under chats/<idChat>/.
        // The message keeps only this name, so a reader must combine it with the chat id.
        val photoName = currentTime.toString() + ".jpeg"
        val photoReference = FirebaseStorage.getInstance().reference.child("chats").child(chatInfo.idChat).child(photoName)

        val uploadTask = photoReference.putBytes(baosData)

        uploadTask.addOnProgressListener { taskSnapshot ->
            val progress = (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toDouble()
            customProgressDialog.progressBar.progress = progress.toInt()
            customProgressDialog.tv_percentage.text = progress.toInt().toString() + "%"
        }.addOnFailureListener { exception ->
            exception.printStackTrace()
            customProgressDialog.dismiss()
            Toast.makeText(this, "Ocorreu um erro ao enviar a foto. Favor tentar novamente mais tarde.", Toast.LENGTH_SHORT).show()
        }.addOnSuccessListener {
            // The chat entry is written only after the bytes are stored. The push result is not
            // awaited, and the dialog closes immediately.
            val chatMessage = ChatMessage()
            chatMessage.message = ""
            chatMessage.file = photoName
            chatMessage.sender = RelaxApp.currentUser!!.id
            chatMessage.statusUser = 0
            chatMessage.statusProvider = 0
            chatMessage.createdAt = System.currentTimeMillis()
            FirebaseDatabase.getInstance().reference.child("chats")
                    .child(chatInfo.idChat).child("messages").push().setValue(chatMessage)
            customProgressDialog.dismiss()

        }
    }


    // Saves the selected image into the phone storage
    private fun saveImage(myBitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        // Quality 90 is used here, unlike the 100 used for uploads.
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
        // IMAGE_DIRECTORY begins with a slash because it is appended directly to the external
        // storage path.
        val imageDirectory = File(Environment.getExternalStorageDirectory().toString() + IMAGE_DIRECTORY)
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs()
        }

        try {
            // The file name is the current time in milliseconds plus ".jpg".
            val f = File(imageDirectory, Calendar.getInstance()
                    .timeInMillis.toString() + ".jpg")
            f.createNewFile()
            val fo = FileOutputStream(f)
            fo.write(bytes.toByteArray())
            // Scanning registers the file with the media store, so gallery apps can list it.
            MediaScannerConnection.scanFile(this,
                    arrayOf(f.path),
                    arrayOf("image/jpeg"), null)
            fo.close()

            return f.absolutePath
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        // Returned after an IOException; the only caller ignores the result.
        return ""
    }
    // Also detaches when the system destroys the screen without Back or the toolbar, e.g. on rotation.
    override fun onDestroy() {
        messagesRef.removeEventListener(listener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        messagesRef.removeEventListener(listener)
        finish()
    }

    companion object {
        /**
         * Folder under external storage where saveImage writes camera photos.
         */
        private val IMAGE_DIRECTORY = "/relax"
    }

    // Maps each added child snapshot by reading its "text", "file", "sender" and "createdAt"
    // fields, and sets both statuses to 0 locally.
    private val listener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val chatMessage = ChatMessage()
            chatMessage.message = dataSnapshot.child("text").getValue(String::class.java)
            chatMessage.file = dataSnapshot.child("file").getValue(String::class.java)
            chatMessage.sender = dataSnapshot.child("sender").getValue(String::class.java)
            chatMessage.createdAt = dataSnapshot.child("createdAt").getValue(Long::class.java)
            chatMessage.statusUser = 0
            chatMessage.statusProvider = 0
            messageArray.add(chatMessage)

            // After each message, 0 is written to readStatus under users/<id>/chats/<providerKey>.
            setAdapter()
            FirebaseDatabase.getInstance().reference.child("users").child(RelaxApp.currentUser!!.id).child("chats")
                    .child(chatInfo.providerKey).child("readStatus").setValue(0)

        }

        // Changes, moves and removals are ignored, so edits or deletions on the server do not
        // appear until the screen is recreated.
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

        }

        override fun onChildRemoved(snapshot: DataSnapshot) {

        }

        // A cancelled listener, for example after a permission denial, is only logged, and no
        // further messages arrive.
        override fun onCancelled(err: DatabaseError) {
            err.toException()?.printStackTrace()
        }

    }
}
