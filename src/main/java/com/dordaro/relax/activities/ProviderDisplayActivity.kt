/*
 * Shows one provider's profile and lets the user rate, chat with or report that provider.
 * loadProviderInfo reads providers/<key> once, using the key from the "provider" intent extra. It
 * fills provider, copies lat and lon from the matching entry in RelaxApp.providerList, then calls
 * doLoad. doLoad counts the visit, fills the views, builds the image slider from up to four stored
 * images and averages the ratings. Every tap goes through onClick, and the rate, chat and report
 * handlers return early until that load has finished, so no action works before it.
 */
package com.dordaro.relax.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Toast

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.adapters.ImageViewPagerAdapter
import com.dordaro.relax.classes.Chat
import com.dordaro.relax.classes.ChatInfo
import com.dordaro.relax.classes.Provider
import com.dordaro.relax.utils.FireUtils
import com.dordaro.relax.utils.Utils
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.StorageReference

import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_provider_display.*
import kotlinx.android.synthetic.main.dialog_rate_provider.view.*

class ProviderDisplayActivity : BaseActivity(), View.OnClickListener {

    // Replaced by a new adapter each time a slider image is found to exist. The indicator is
    // re-attached to each new one.
    private lateinit var adapter: ImageViewPagerAdapter
    // This holds the star chosen in the rate dialog, 1 to 5 once a star is tapped. It is reset to 0
    // each time the dialog opens, and 0 saves nothing.
    var rate = 0

    // Every handler reads this one object. saveNewView and the rate dialog change its visitNumber
    // and ratings in memory as well as in the database.
    lateinit var provider: Provider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_provider_display)

        this.setSupportActionBar(tb_provider_toolbar)
        // The navigation icon matches none of the ids checked in onClick, so it takes the else
        // branch there and closes the screen.
        tb_provider_toolbar.setNavigationOnClickListener(this)

        // loadProviderInfo takes a non-null String, so this screen needs the "provider" extra
        // present when it is started.
        val provKey = intent.getStringExtra("provider")
        loadProviderInfo(provKey)

        // All three rating views open the same rate dialog.
        tv_rate_text.setOnClickListener(this)
        rb_rating.setOnClickListener(this)
        ll_rate_touch.setOnClickListener(this)

        bt_provider_chat_button.setOnClickListener(this)

        tv_report.setOnClickListener(this)
    }

    // Adds one to the in-memory count and writes the resulting number, not an increment, to
    // providers/<key>/visitNumber. For example, a loaded 41 becomes 42 both on screen and in the
    // database.
    private fun saveNewView() {

        provider.visitNumber += 1

        val reference = FireUtils.ref.child("providers")
        val child = reference.child(provider.key).child("visitNumber")

        child.setValue(provider.visitNumber)
    }

    private fun loadProviderInfo(providerKey: String) {

        //recupera informações do provedor
        val providerRef = FirebaseDatabase.getInstance().reference.child("providers").child(providerKey)

        // A single-value read: the profile is fetched once, and later database changes do not
        // refresh the screen.
        providerRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                databaseError.toException()?.printStackTrace()
                Toast.makeText(this@ProviderDisplayActivity, "Não foi possível carregar o perfil. Tente novamente mais tarde.", Toast.LENGTH_SHORT).show()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // provider is first assigned here. doLoad, the click handlers and the dialogs all
                // read it after this load; until then the rate, chat and report taps do nothing.
                provider = dataSnapshot.getValue(Provider::class.java) as Provider
                // The image paths, the visit and rating writes and the chat lookups all build
                // their paths from this key.
                provider.key = dataSnapshot.key

                // Coordinates come from the app's in-memory provider list. If no entry matches,
                // lat and lon keep what the snapshot held. If several match, the last one wins.
                for (usr in RelaxApp.providerList.providerList) {
                    if (usr.key == provider.key) {
                        provider.lat = usr.lat
                        provider.lon = usr.lon
                    }
                }

                // Runs only after provider and its key are set, since doLoad reads both.
                doLoad()

            }
        })
    }

    private fun doLoad() {
        // Runs first so that the visit text built below already includes this visit.
        saveNewView()

        val providerVisits = provider.visitNumber.toString() + " visitas"

        // Only a status above 0 shows the badge. Otherwise the view keeps the visibility set in
        // the layout.
        if (provider.vip.status > 0) {
            iv_provider_vip.visibility = View.VISIBLE
        }

        //carregamento do view pager

        val imageReferenceList = mutableListOf<StorageReference>()

        // An empty adapter is bound at once, so the pager and the indicator are linked before any
        // image check returns.
        adapter = ImageViewPagerAdapter(this, mutableListOf())
        vp_image_slider.adapter = adapter
        ci_viewpager_indicator.setViewPager(vp_image_slider)

        adapter.registerDataSetObserver(ci_viewpager_indicator.dataSetObserver)

        // A metadata request succeeds only if the file exists. On success, that reference joins
        // the shared list and a new adapter over the list is bound. Missing files add nothing, and
        // pages appear in the order the callbacks arrive. For example, with only img2 and img4
        // stored, the slider ends with two pages.
        FireUtils.storage.getReference("providers/" + provider.key + "/img1.png").metadata.addOnSuccessListener {
            imageReferenceList.add(FireUtils.storage.getReference("providers/" + provider.key + "/img1.png"))
            adapter = ImageViewPagerAdapter(this, imageReferenceList)
            vp_image_slider.adapter = adapter
            ci_viewpager_indicator.setViewPager(vp_image_slider)

            adapter.registerDataSetObserver(ci_viewpager_indicator.dataSetObserver)
        }

        FireUtils.storage.getReference("providers/" + provider.key + "/img2.png").metadata.addOnSuccessListener {
            imageReferenceList.add(FireUtils.storage.getReference("providers/" + provider.key + "/img2.png"))
            adapter = ImageViewPagerAdapter(this, imageReferenceList)
            vp_image_slider.adapter = adapter
            ci_viewpager_indicator.setViewPager(vp_image_slider)

            adapter.registerDataSetObserver(ci_viewpager_indicator.dataSetObserver)
        }

        FireUtils.storage.getReference("providers/" + provider.key + "/img3.png").metadata.addOnSuccessListener {
            imageReferenceList.add(FireUtils.storage.getReference("providers/" + provider.key + "/img3.png"))
            adapter = ImageViewPagerAdapter(this, imageReferenceList)
            vp_image_slider.adapter = adapter
            ci_viewpager_indicator.setViewPager(vp_image_slider)

            adapter.registerDataSetObserver(ci_viewpager_indicator.dataSetObserver)
        }

        FireUtils.storage.getReference("providers/" + provider.key + "/img4.png").metadata.addOnSuccessListener {
            imageReferenceList.add(FireUtils.storage.getReference("providers/" + provider.key + "/img4.png"))
            adapter = ImageViewPagerAdapter(this, imageReferenceList)
            vp_image_slider.adapter = adapter
            ci_viewpager_indicator.setViewPager(vp_image_slider)

            adapter.registerDataSetObserver(ci_viewpager_indicator.dataSetObserver)

        }


        // Distance is shown only when lat is set, and it uses RelaxApp.userLocation as the origin.
        // distanceTo returns meters, so dividing by 1000 gives km: 2345.6 m becomes 2.3456, shown
        // as "2.35 km" with the device locale's decimal mark.
        if (provider.lat != null) {
            val location = Location("").apply {
                latitude = this@ProviderDisplayActivity.provider.lat
                longitude = this@ProviderDisplayActivity.provider.lon
            }

            val distanceToProv = RelaxApp.userLocation.distanceTo(location) / 1000

            val kmText = String.format(Locale.getDefault(), "%.2f", distanceToProv) + " km"
            tv_provider_distance.text = kmText
        }

        tv_provider_name.text = provider.personalData.name
        tv_provider_views.text = providerVisits
        tv_provider_phone.text = provider.personalData.phoneNumber
        tv_provider_description.text = provider.personalData.description

        //recupera e calcula rating
        if (provider.ratings != null) {
            // Shows the mean of all per-user values. For example, ratings 5, 4 and 3 give 12 / 3 =
            // 4.0 on the bar. An empty or null map shows 0, so the division never runs with a
            // count of zero.
            if (!provider.ratings.isEmpty()) {
                var ratingCount = 0
                var ratingSum = 0
                for (rat in provider.ratings.values) {
                    ratingSum += rat
                    ratingCount++
                }

                rb_rating.rating = ratingSum.toFloat() / ratingCount
            } else {
                rb_rating.rating = 0f
            }
        } else {
            rb_rating.rating = 0f
        }
    }

    // A null view gives a null id, which matches no branch and falls to else.
    override fun onClick(view: View?) {
        val viewId = view?.id

        when {
            viewId == tv_rate_text.id -> showRateDialog()
            viewId == rb_rating.id -> showRateDialog()
            viewId == ll_rate_touch.id -> showRateDialog()
            viewId == bt_provider_chat_button.id -> chatButtonClicked()
            viewId == tv_report.id -> reportProfile()
            else -> {
                // Any click that matches no listed view clears RelaxApp.showPin, returns
                // RESULT_CANCELED to the caller and closes the screen.
                RelaxApp.showPin = false
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    // Opens an email composer with the provider's name and key prefilled in the subject and body.
    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto. If none is installed,
    // startActivity throws ActivityNotFoundException.
    private fun reportProfile() {
        if (!this::provider.isInitialized) return

        val recipient = "contato@support.example"
        val subject = "Denúncia - Usuário ${provider.personalData.name}"
        val message = "Motivo:\n\n\nUsuário: ${provider.personalData.name}\nID: ${provider.key}"

        val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null))

        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        selectorIntent.putExtra(Intent.EXTRA_TEXT, message)

        startActivity(selectorIntent)
    }

    // Looks up users/<current user id>/chats/<provider key>, which serves as the user's index of
    // chats by provider. An absent entry means a new chat is created.
    private fun chatButtonClicked() {
        if (!this::provider.isInitialized) return

        if (!Utils.isConnected(this)) {
            Toast.makeText(this, "Você está offline!", Toast.LENGTH_SHORT).show()
        } else {
            val root = FirebaseDatabase.getInstance().reference
            val chats = root.child("users").child(RelaxApp.currentUser.id).child("chats")

            chats.child(provider.key).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val chatInfo = dataSnapshot.getValue(ChatInfo::class.java)

                    if (chatInfo == null) {
                        // push() only generates a unique key. The chat is written under
                        // chats/<chatId>, and a ChatInfo index entry is written under the user's
                        // chats, keyed by provider key, so the next tap takes the else branch.
                        // ChatActivity starts without waiting for either write to complete.
                        val chatId = root.child("chats").push().key

                        val newChat = Chat().apply {
                            providerKey = provider.key
                            userKey = RelaxApp.currentUser.id
                        }

                        root.child("chats").child(chatId!!).setValue(newChat)

                        val newChatInfo = ChatInfo().apply {
                            providerKey = newChat.providerKey
                            idChat = chatId
                        }

                        root.child("users").child(RelaxApp.currentUser.id).child("chats")
                                .child(newChat.providerKey).setValue(newChatInfo)

                        RelaxApp.showPin = false

                        val chatIntent = Intent(this@ProviderDisplayActivity, ChatActivity::class.java)
                        chatIntent.putExtra("chatKey", newChatInfo)
                        startActivity(chatIntent)
                    } else {

                        // Existing chats are found by querying on userKey and then filtering by
                        // providerKey. A ChatActivity starts for the first match, and none starts if
                        // nothing matches.
                        root.child("chats").orderByChild("userKey").equalTo(RelaxApp.currentUser.id)
                                .addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                                        for (chat in dataSnapshot.children) {
                                            // The !! throws if any chat returned for this user has
                                            // no providerKey child.
                                            val providerKey = chat.child("providerKey").getValue(String::class.java)!!

                                            if (providerKey == provider.key) {

                                                val chatInfo = ChatInfo().apply {
                                                    this.providerKey = providerKey
                                                    idChat = chat.key
                                                }

                                                RelaxApp.showPin = false

                                                val chatIntent = Intent(this@ProviderDisplayActivity, ChatActivity::class.java)
                                                chatIntent.putExtra("chatKey", chatInfo)
                                                startActivity(chatIntent)
                                                // Stops at the first chat for this provider, so at
                                                // most one ChatActivity starts per tap.
                                                break
                                            }
                                        }
                                    }

                                    override fun onCancelled(err: DatabaseError) {
                                        err.toException()?.printStackTrace()
                                    }
                                })
                    }
                }

                override fun onCancelled(err: DatabaseError) {
                    err.toException()?.printStackTrace()
                }
            })
        }
    }


    @SuppressLint("InflateParams")
    private fun showRateDialog() {
        if (!this::provider.isInitialized) return

        if (!Utils.isConnected(this)) {
            Toast.makeText(this, "Você está offline!", Toast.LENGTH_SHORT).show()
        } else {
            rate = 0
            val rateDialog = AlertDialog.Builder(this)

            rateDialog.setTitle("")

            val dialogView = layoutInflater.inflate(R.layout.dialog_rate_provider, null)

            rateDialog.setView(dialogView)

            // Each star listener sets rate to its position, fills every star up to and including
            // it and shows the rest as outlines. For example, tapping star three after star five
            // gives rate 3, with stars one to three filled.
            dialogView.iv_star_one.setOnClickListener {
                rate = 1
                dialogView.iv_star_one.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_two.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_three.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_four.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_five.setImageResource(R.drawable.ic_star_border_yellow_50dp)
            }

            dialogView.iv_star_two.setOnClickListener {
                rate = 2
                dialogView.iv_star_one.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_two.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_three.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_four.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_five.setImageResource(R.drawable.ic_star_border_yellow_50dp)
            }

            dialogView.iv_star_three.setOnClickListener {
                rate = 3
                dialogView.iv_star_one.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_two.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_three.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_four.setImageResource(R.drawable.ic_star_border_yellow_50dp)
                dialogView.iv_star_five.setImageResource(R.drawable.ic_star_border_yellow_50dp)
            }

            dialogView.iv_star_four.setOnClickListener {
                rate = 4
                dialogView.iv_star_one.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_two.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_three.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_four.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_five.setImageResource(R.drawable.ic_star_border_yellow_50dp)
            }

            dialogView.iv_star_five.setOnClickListener {
                rate = 5
                dialogView.iv_star_one.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_two.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_three.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_four.setImageResource(R.drawable.ic_star_yellow_50dp)
                dialogView.iv_star_five.setImageResource(R.drawable.ic_star_yellow_50dp)
            }

            // The value is stored under providers/<key>/ratings/<current user id>, so when a user
            // rates again, their earlier value is replaced rather than counted twice. A failed
            // write only shows a toast.
            rateDialog.setPositiveButton("Avaliar", DialogInterface.OnClickListener { _, _ ->
                if (rate == 0) return@OnClickListener

                val provRef = FireUtils.ref.child("providers").child(provider.key).child("ratings")

                provRef.child(RelaxApp.currentUser.id).setValue(rate).addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Toast.makeText(this@ProviderDisplayActivity, "Não foi possível salvar avaliação. Tente novamente mais tarde.", Toast.LENGTH_SHORT).show()
                    }
                }

                // The local map is updated right away, without waiting for the write, keyed by the
                // signed-in auth uid. The average is then recomputed as in doLoad, and the map now
                // has at least one entry. For example, earlier ratings of 5 and 3 plus a new 4
                // give 12 / 3 = 4.0.
                if (provider.ratings != null) {
                    // usuário atual
                    provider.ratings[FireUtils.auth.currentUser?.uid] = rate
                } else {
                    provider.ratings = HashMap()
                    provider.ratings[FireUtils.auth.currentUser?.uid] = rate
                }

                var ratingCount = 0
                var ratingSum = 0
                for (rat in provider.ratings.values) {
                    ratingSum += rat
                    ratingCount++
                }

                rb_rating.rating = ratingSum.toFloat() / ratingCount
            })

            // Closes without saving. The chosen rate is cleared the next time the dialog opens.
            rateDialog.setNegativeButton("Cancelar", DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })

            rateDialog.create().show()
        }
    }
}
