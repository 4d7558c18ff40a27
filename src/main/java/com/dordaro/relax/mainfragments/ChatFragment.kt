/*
 * Lists the current user's chats, newest first, by listening to the user's chats node in the
 * Firebase Realtime Database ordered by timestamp. Each added child becomes a ChatInfo held both
 * in a local list and in the shared RelaxApp.chatInfoList map keyed by provider. Each new entry
 * also triggers a one-off fetch of the provider's name before the adapter is rebuilt. A changed
 * child moves the matching entry to the front, or drops it once it is blocked or archived. The
 * listener lives from view creation until onDestroyView, and attach and detach toggle chat
 * controls on the host MainActivity.
 */
package com.dordaro.relax.mainfragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.dordaro.relax.R
import com.dordaro.relax.RelaxApp
import com.dordaro.relax.activities.MainActivity
import com.dordaro.relax.adapters.ChatlistAdapter
import com.dordaro.relax.classes.ChatInfo
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class ChatFragment : Fragment() {


    private lateinit var rootView: View
    /**
     * Backing list for the adapter; index 0 is shown at the top.
     */
    private lateinit var chatsList: ArrayList<ChatInfo>
    private lateinit var chatRef: Query
    private lateinit var chatListener: ChildEventListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_chat, container, false)
        // The shared delete map is replaced with an empty one every time the view is created.
        RelaxApp.deleteChatMap = HashMap()

        rootView.findViewById<ProgressBar>(R.id.pb_chats).visibility = View.VISIBLE
        rootView.findViewById<RecyclerView>(R.id.rv_chat_list).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.rv_chat_list).layoutManager = layoutManager

        chatsList = ArrayList()

        // Ordering by timestamp makes the initial onChildAdded calls arrive oldest first, which
        // the insert at index 0 turns into newest first.
        chatRef =
            FirebaseDatabase.getInstance().reference.child("users").child(RelaxApp.currentUser.id).child("chats")
                .orderByChild("timestamp")
        chatListener = chatRef.addChildEventListener(object : ChildEventListener {
            override fun onCancelled(err: DatabaseError) {
                err.toException()?.printStackTrace()
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The empty-state text is hidden only here, on a change event.
                rootView.findViewById<TextView>(R.id.tv_chats_empty).visibility = View.GONE

                val providerKey = dataSnapshot.key
                val idChat = dataSnapshot.child("chatKey").getValue(String::class.java)
                val lastMessage = dataSnapshot.child("lastMessage").getValue(String::class.java)
                val timestamp = dataSnapshot.child("timestamp").getValue(Long::class.java)
                val readStatus = dataSnapshot.child("readStatus").getValue(Int::class.java)
                val isBlocked = dataSnapshot.child("blocked").getValue(Boolean::class.java)
                val isArchived = dataSnapshot.child("archived").getValue(Boolean::class.java)

                val chatInfo = ChatInfo()
                chatInfo.providerKey = providerKey
                chatInfo.idChat = idChat
                chatInfo.lastMessage = lastMessage
                chatInfo.timestamp = timestamp
                // A missing readStatus counts as 0, as in onChildAdded.
                chatInfo.readStatus = readStatus ?: 0
                if (isBlocked != null) {
                    chatInfo.isBlocked = isBlocked
                }
                if (isArchived != null) {
                    chatInfo.isArchived = isArchived
                }
                // Only chats that are neither blocked nor archived stay listed.
                if (!chatInfo.isBlocked && !chatInfo.isArchived) {

                    // The new ChatInfo has no provider name, because the name is fetched only when
                    // a child is added, so it is copied from the previous entry in the shared map.
                    if (RelaxApp.chatInfoList.containsKey(providerKey)) {
                        val info = RelaxApp.chatInfoList[providerKey]
                        chatInfo.providerName = info?.providerName
                    }

                    RelaxApp.chatInfoList[providerKey] = chatInfo
                    // Entries are matched by chat key; a matching entry is moved to the front and
                    // a new adapter is set over the list.
                    for (i in 0 until chatsList.size) {
                        if (chatsList[i].idChat == idChat) {
                            chatsList.removeAt(i)
                            chatsList.add(0, chatInfo)
                            rootView.findViewById<RecyclerView>(R.id.rv_chat_list).adapter =
                                ChatlistAdapter(
                                    activity,
                                    chatsList
                                )
                        }
                    }
                    // The safe call is needed because no adapter exists until a name fetch or a
                    // move has set one.
                    rootView.findViewById<RecyclerView>(R.id.rv_chat_list).adapter?.notifyDataSetChanged()
                } else {
                    // An iterator is used so entries can be removed while scanning; every entry
                    // with this chat key is dropped.
                    val iter = chatsList.iterator()
                    while (iter.hasNext()) {
                        if (chatInfo.idChat == iter.next().idChat) {
                            iter.remove()
                            rootView.findViewById<RecyclerView>(R.id.rv_chat_list).adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                // The child key is the provider key, and it is asserted non-null before being used
                // as a map key and as a database path.
                val providerKey = dataSnapshot.key!!
                val idChat = dataSnapshot.child("chatKey").getValue(String::class.java)
                val lastMessage = dataSnapshot.child("lastMessage").getValue(String::class.java)
                val timestamp = dataSnapshot.child("timestamp").getValue(Long::class.java)
                val readStatus = dataSnapshot.child("readStatus").getValue(Int::class.java)
                val isBlocked = dataSnapshot.child("blocked").getValue(Boolean::class.java)
                val isArchived = dataSnapshot.child("archived").getValue(Boolean::class.java)

                val chatInfo = ChatInfo()
                chatInfo.providerKey = providerKey
                chatInfo.idChat = idChat
                chatInfo.lastMessage = lastMessage
                chatInfo.timestamp = timestamp
                // A missing readStatus is stored as 0.
                if (readStatus != null) {
                    chatInfo.readStatus = readStatus
                } else {
                    chatInfo.readStatus = 0
                }
                if (isBlocked != null) {
                    chatInfo.isBlocked = isBlocked
                }
                if (isArchived != null) {
                    chatInfo.isArchived = isArchived
                }
                if (!chatInfo.isBlocked && !chatInfo.isArchived) {

                    RelaxApp.chatInfoList[providerKey] = chatInfo
                    // Example: children with timestamps 100, 200 and 300 arrive in that order and
                    // leave the list as 300, 200, 100.
                    chatsList.add(0, chatInfo)

                    // The provider's name is read from providers/<key>/personalData, once for each
                    // added chat.
                    FirebaseDatabase.getInstance().reference.child("providers").child(providerKey)
                        .child("personalData")
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(err: DatabaseError) {
                                err.toException()?.printStackTrace()
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val providerName = dataSnapshot.child("name").getValue(String::class.java)
                                chatInfo.providerName = providerName
                                // The adapter is rebuilt only when a name arrives, so a chat
                                // appears on screen after its lookup completes, along with
                                // whatever names have arrived so far.
                                rootView.findViewById<RecyclerView>(R.id.rv_chat_list).adapter =
                                    ChatlistAdapter(
                                        activity,
                                        chatsList
                                    )
                            }
                        })
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }
        })

        // Adding the listener returns at once and data arrives later, so the bar is hidden before
        // any chat has loaded.
        rootView.findViewById<ProgressBar>(R.id.pb_chats).visibility = View.INVISIBLE

        return rootView
    }

    override fun onDestroyView() {
        // The listener belongs to this view; the next view attaches its own.
        chatRef.removeEventListener(chatListener)
        super.onDestroyView()
    }

    /**
     * The cast assumes the host activity is MainActivity; chat controls are hidden while this
     * fragment is attached.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        Log.w("TAG", "onAttach Chat")

        (activity as MainActivity).hideChatElements()
    }

    /**
     * On detach the delete toolbar is hidden and the chat controls that onAttach hid are shown
     * again.
     */
    override fun onDetach() {
        super.onDetach()

        (activity as MainActivity).hideDeleteToolbar()
        (activity as MainActivity).showChatElements()
        Log.w("TAG", "onDetach Chat")
    }
}
