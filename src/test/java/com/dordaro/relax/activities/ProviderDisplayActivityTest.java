/*
 * Robolectric tests for ProviderDisplayActivity, reached as a user would: sign in, tap the
 * provider's marker on the map, then build the activity it started. read fetches a database value
 * once, and other test classes call it too. rate opens the rating dialog, taps a star and
 * confirms. The tests cover the profile fields, the visit count, the rating mean as the user's
 * vote changes, taps made before the profile has loaded, the report mail, opening or creating the
 * chat, and the offline case.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.*;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.dordaro.relax.*;
import com.dordaro.relax.classes.ChatInfo;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ProviderDisplayActivityTest {

    /** Signs in, taps the provider's marker on the map and opens the profile it starts. */
    static ProviderDisplayActivity open(String key) throws Exception {
        MainActivity main = AppFlow.mainScreen().get();
        // A one-element array, so the map callback's lambda can store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        idle();
        // Marker tags hold provider keys; clicking the matching marker makes main start the
        // profile, which AppFlow.start then builds.
        for (Marker marker : map[0].getMarkers())
            if (key.equals(marker.getTag())) map[0].performMarkerClick(marker);
        return AppFlow.start(main, ProviderDisplayActivity.class).get();
    }

    static Object read(String path) {
        // Listens for one value, then idles so the callback runs. Returns null when the path has
        // no data or the callback has not run.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return value[0];
    }

    static float rating(ProviderDisplayActivity p) {
        return ((RatingBar) p.findViewById(R.id.rb_rating)).getRating();
    }

    static void rate(ProviderDisplayActivity p, int star) {
        p.findViewById(R.id.tv_rate_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing 0 taps no star, so the dialog is confirmed with nothing selected.
        if (star != 0) dialog.findViewById(star).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void profileShowsProviderAndCountsTheVisit() throws Exception {
        ProviderDisplayActivity p = open("p1");
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.tv_provider_name, R.id.tv_provider_phone, R.id.tv_provider_description,
                R.id.tv_provider_views, R.id.tv_provider_distance})
            texts.add(((TextView) p.findViewById(id)).getText().toString());
        // Visits and distance are shown already formatted, as "42 visitas" and "0.09 km".
        assertEquals(List.of("Ana Massagens", "(11) 91234-5678", "Massagem relaxante e terapêutica",
                "42 visitas", "0.09 km"), texts);
        // The stored visit count matches the number shown.
        assertEquals(42L, read("providers/p1/visitNumber"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.iv_provider_vip).getVisibility());
        // The starting mean of 4 is (5 + 3 + 4) / 3, with the user's own earlier vote of 4 among
        // the three.
        assertEquals(4f, rating(p), 0.01);
        assertEquals(1, ((ViewPager) p.findViewById(R.id.vp_image_slider)).getAdapter().getCount());
    }

    @Test
    public void ratingMeanAndAVoteReplacingTheUsersEarlierOne() throws Exception {
        ProviderDisplayActivity p = open("p1");
        String uid = RelaxApp.currentUser.getId();
        rate(p, R.id.iv_star_one);
        assertEquals(1L, read("providers/p1/ratings/" + uid));
        assertEquals(3f, rating(p), 0.01); // (5 + 3 + 1) / 3
        rate(p, R.id.iv_star_four);
        assertEquals(4L, read("providers/p1/ratings/" + uid));
        assertEquals(4f, rating(p), 0.01); // (5 + 3 + 4) / 3

        // getProvider returns the loaded provider; doLoad is private and is invoked to redraw from
        // the emptied ratings.
        p.getProvider().setRatings(new HashMap<>()); // an empty map shows no stars
        var doLoad = ProviderDisplayActivity.class.getDeclaredMethod("doLoad");
        doLoad.setAccessible(true);
        doLoad.invoke(p);
        assertEquals(0f, rating(p), 0.01);

        ProviderDisplayActivity p2 = open("p2"); // no ratings at all
        assertEquals(0f, rating(p2), 0.01);
        rate(p2, 0); // Avaliar without a star saves nothing
        assertNull(read("providers/p2/ratings"));
        rate(p2, R.id.iv_star_two);
        assertEquals(2f, rating(p2), 0.01);
    }

    @Test
    public void tapsBeforeTheProfileLoadsDoNothing() throws Exception {
        AppFlow.mainScreen();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProviderDisplayActivity.class).putExtra("provider", "p1");
        // Only created and not idled, so the provider has not loaded and none of the three taps
        // starts anything.
        ProviderDisplayActivity p = Robolectric.buildActivity(ProviderDisplayActivity.class, intent).create().get(); // not yet loaded
        for (int id : new int[] {R.id.tv_rate_text, R.id.bt_provider_chat_button, R.id.tv_report})
            p.findViewById(id).performClick();
        assertNull(shadowOf(p).getNextStartedActivity());
        idle();
        // After idle() the profile has loaded, and the same report tap starts a mail.
        p.findViewById(R.id.tv_report).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(p).getNextStartedActivity().getAction());
    }

    @Test
    public void reportMailsSupportAndChatOpensOrCreatesTheChat() throws Exception {
        ProviderDisplayActivity p = open("p1");
        String uid = RelaxApp.currentUser.getId();
        p.findViewById(R.id.tv_report).performClick();
        Intent mail = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to the support address with mailto, and its subject names the provider.
        assertEquals(Uri.fromParts("mailto", "contato@support.example", null), mail.getData());
        assertEquals("Denúncia - Usuário Ana Massagens", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        p.findViewById(R.id.bt_provider_chat_button).performClick();
        idle();
        // p1 already has chat c1 with this user, so that chat is reused.
        ChatInfo c1 = AppFlow.start(p, ChatActivity.class).get().getIntent().getParcelableExtra("chatKey");
        assertEquals("c1", c1.getIdChat());

        ProviderDisplayActivity p2 = open("p2");
        p2.findViewById(R.id.bt_provider_chat_button).performClick();
        idle();
        ChatInfo c2 = AppFlow.start(p2, ChatActivity.class).get().getIntent().getParcelableExtra("chatKey");
        // p2 had no chat: a new chat node holds exactly the two keys, and the user's chats/p2
        // entry records both the chat key and the provider key.
        assertEquals(Map.of("providerKey", "p2", "userKey", uid), read("chats/" + c2.getIdChat()));
        assertEquals(c2.getIdChat(), read("users/" + uid + "/chats/p2/chatKey"));
        assertEquals("p2", read("users/" + uid + "/chats/p2/providerKey"));

        while (shadowOf(p2).getNextStartedActivity() != null) ; // left by earlier logins' screens
        // With no active network, the chat button shows the offline toast and starts nothing.
        shadowOf(p2.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        p2.findViewById(R.id.bt_provider_chat_button).performClick();
        idle();
        assertEquals("Você está offline!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(p2).getNextStartedActivity());
    }
}
