/*
 * Drives the chat list in MainActivity against the Firebase database. Entries under
 * users/<id>/chats become cards, and a live change reorders them. A click opens ChatActivity, and
 * a long click selects a card for the delete toolbar, whose action archives the chat rather than
 * removing it. cards() lays the RecyclerView out and reads each card as one string, so whole lists
 * compare at once. The test ends by showing that a replaced chat list stops reacting to database
 * changes.
 */
package com.dordaro.relax.mainfragments;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dordaro.relax.AppFlow;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;
import com.dordaro.relax.activities.ChatActivity;
import com.dordaro.relax.activities.MainActivity;
import com.dordaro.relax.classes.ChatInfo;
import com.google.firebase.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Lays the list out; each card as name|message|time|badge ("-": hidden). */
    private static List<String> cards(RecyclerView list) {
        // An exact 800 by 800 spec gives the list room to lay out its cards; without measure and
        // layout it would have no children to read.
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 800, 800);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            cards.add(text(c, R.id.tv_cardview_user_name) + "|" + text(c, R.id.tv_cardview_lastMessage) + "|" + text(c, R.id.tv_cardview_timestamp)
                    + "|" + (c.findViewById(R.id.ll_cardview_new_message).getVisibility() == View.VISIBLE ? text(c, R.id.tv_chat_unread) : "-"));
        }
        return cards;
    }

    @Test
    public void listsChatsNewestFirstOpensAndArchives() throws Exception {
        MainActivity main = AppFlow.mainScreen().get();
        DatabaseReference chats = FirebaseDatabase.getInstance().getReference("users/" + RelaxApp.currentUser.getId() + "/chats");
        chats.child("p2").setValue(Map.of("providerKey", "p2", "chatKey", "c2", "lastMessage", "Oi", "timestamp", 1765800000000L));
        // p3 is blocked and p4 archived; neither appears in the expected cards, although p4 has
        // the largest timestamp.
        chats.child("p3").setValue(Map.of("chatKey", "c3", "timestamp", 1765950000000L, "blocked", true));
        chats.child("p4").setValue(Map.of("chatKey", "c4", "timestamp", 1765960000000L, "archived", true));
        shadowOf(main).clickMenuItem(R.id.action_chats);
        idle();

        RecyclerView list = main.findViewById(R.id.rv_chat_list);
        SimpleDateFormat time = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        // p1's chat is not written here, so it must already exist, with one unread message shown
        // in its badge.
        String ana = "Ana Massagens|Até amanhã!|" + time.format(1765900000000L) + "|1";
        String bruno = "Bruno Spa|Nova|" + time.format(1765800000000L) + "|-";
        assertEquals(List.of(ana, bruno.replace("Nova", "Oi")), cards(list));
        // Changing only lastMessage moves p2 above p1, although p2's shown time stays earlier than
        // p1's, so the order follows the latest change and not the timestamp alone.
        chats.child("p2/lastMessage").setValue("Nova");
        idle();
        assertEquals(List.of(bruno, ana), cards(list));

        // After the reorder, child 1 is p1, whose chat key is c1.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", ((ChatInfo) open.getParcelableExtra("chatKey")).getIdChat());

        // The long click selects p1; binding the same holder to each position checks that the
        // highlight follows the selected chat, not the view.
        list.getChildAt(1).performLongClick();
        RecyclerView.ViewHolder held = list.getChildViewHolder(list.getChildAt(1));
        list.getAdapter().bindViewHolder(held, 0); // recycled for the chat that is not selected
        assertEquals(View.GONE, held.itemView.findViewById(R.id.ll_highlight).getVisibility());
        list.getAdapter().bindViewHolder(held, 1);
        assertEquals(View.VISIBLE, held.itemView.findViewById(R.id.ll_highlight).getVisibility());
        Toolbar delete = main.findViewById(R.id.tb_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete hides the toolbar, drops p1 from the list and sets p1/archived to true, which is
        // read back below with a one-shot listener.
        delete.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(List.of(bruno), cards(list));
        Object[] archived = new Object[1];
        chats.child("p1/archived").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { archived[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        assertEquals(true, archived[0]);

        RecyclerView.Adapter shown = list.getAdapter();
        shadowOf(main).clickMenuItem(R.id.action_chats); // a new chat list replaces this one
        idle();
        chats.child("p2/lastMessage").setValue("Outra");
        idle();
        assertSame(shown, list.getAdapter()); // the old view no longer listens
    }
}
