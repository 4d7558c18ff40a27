package com.dordaro.relax.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.mainfragments.AboutFragment
import com.dordaro.relax.mainfragments.ChatFragment
import com.dordaro.relax.mainfragments.MapSearchFragment
import com.dordaro.relax.mainfragments.ProfileFragment
import com.dordaro.relax.utils.FireUtils

import kotlinx.android.synthetic.main.activity_main.*

/**
 * Hosts the map search, chats, profile and about screens. Back from any of them returns to the
 * map, and Back on the map leaves through BaseActivity with RESULT_CANCELED; logout leaves with
 * RESULT_OK.
 */
class MainActivity : BaseActivity() {

    // False while ChatFragment is attached, so the menu hides its way into the chats.
    private var showChats = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(tb_main)

        tb_delete.inflateMenu(R.menu.menu_delete)
        tb_delete.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_delete) {
                archiveSelectedChats()
                true
            } else {
                false
            }
        }

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_main_container, MapSearchFragment())
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_chats)?.isVisible = showChats
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_chats -> openFragment(ChatFragment())
            R.id.action_profile -> openFragment(ProfileFragment())
            R.id.action_about -> openFragment(AboutFragment())
            R.id.action_logout -> logout()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Puts the screen in the container over the map. The back stack holds at most the one step
     * from the map, so Back always returns to it: a screen already over the map is popped first.
     * Reordering lets the pop and the replace run as one batch, so the map's view is not rebuilt
     * in between.
     */
    private fun openFragment(fragment: Fragment) {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        }
        supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fl_main_container, fragment)
                .addToBackStack(null)
                .commit()
    }

    private fun logout() {
        FireUtils.getAuth().signOut()
        // LoginActivity takes RESULT_OK as logout and shows the login screen again.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Called by ChatFragment on attach: the chat list is showing, so the way into it hides.
     */
    fun hideChatElements() {
        showChats = false
        invalidateOptionsMenu()
    }

    /**
     * Called by ChatFragment on detach.
     */
    fun showChatElements() {
        showChats = true
        invalidateOptionsMenu()
    }

    /**
     * Called by ChatlistAdapter when a chat is selected with a long press: the delete toolbar
     * takes the main toolbar's place.
     */
    @Suppress("UNUSED_PARAMETER")
    fun deleteChatToolbar(activity: Activity) {
        tb_main.visibility = View.GONE
        tb_delete.visibility = View.VISIBLE
    }

    fun hideDeleteToolbar() {
        tb_delete.visibility = View.GONE
        tb_main.visibility = View.VISIBLE
    }

    /**
     * Archives every selected chat. ChatFragment's change listener then takes each one off the
     * list.
     */
    private fun archiveSelectedChats() {
        for (chatInfo in RelaxApp.deleteChatMap.values) {
            FireUtils.getRef().child("users").child(RelaxApp.currentUser.id).child("chats")
                    .child(chatInfo.providerKey).child("archived").setValue(true)
        }
        RelaxApp.deleteChatMap.clear()
        hideDeleteToolbar()
    }
}
