/*
 * Robolectric tests for ChatActivity that drive the screen and then read the Firebase database and
 * storage back to check what it wrote. openChat signs in and starts the activity with the user's
 * ChatInfo. list and texts lay out the message RecyclerView and read its rows. pick goes through
 * the attach dialog and hands a picker result back to the activity. Every action is followed by
 * idle() before anything is asserted.
 */
package com.dordaro.relax.activities;

import static com.dordaro.relax.AppFlow.idle;
import static com.dordaro.relax.activities.ProviderDisplayActivityTest.read;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.dordaro.relax.*;
import com.dordaro.relax.classes.ChatInfo;
import com.dordaro.relax.views.CustomProgressDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** Signs in, opens the user's chat c1 with p1 as the chat list does: its ChatInfo under "chatKey". */
    static ChatActivity openChat() throws Exception {
        AppFlow.mainScreen();
        // getMyChats is keyed by provider key, so "p1" yields the user's chat with that provider,
        // whose id the login test shows to be c1.
        ChatInfo c1 = RelaxApp.currentUser.getMyChats().get("p1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatKey", c1);
        // setup() runs create, start and resume, so the activity has subscribed to the chat before
        // idle() lets the history arrive.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        return chat;
    }

    static RecyclerView list(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rv_chat);
        // The RecyclerView is never attached to a window here, so it makes no child rows until it
        // is measured and laid out; the 9000-pixel height leaves room for every message these
        // tests produce.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 9000);
        return list;
    }

    static String texts(ChatActivity chat) {
        // Joins each row's message_text with a trailing "|", e.g. two rows "A" and "B" give
        // "A|B|"; photo rows add whatever their text view holds.
        String out = "";
        RecyclerView list = list(chat);
        for (int i = 0; i < list.getChildCount(); i++)
            out += ((TextView) list.getChildAt(i).findViewById(R.id.message_text)).getText() + "|";
        return out;
    }

    /** Attach, dialog item (0 gallery, 1 camera), then the picker's result. */
    static void pick(ChatActivity chat, int item, Intent data) {
        chat.findViewById(R.id.iv_chat_file).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        // Replays the intent the activity started for result, with its own request code, as
        // RESULT_OK carrying data, which is how the picked image reaches onActivityResult.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        idle();
    }

    static String size(byte[] jpeg) {
        // Decodes the uploaded JPEG so its pixel size can be compared as "WxH".
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void chatShowsHistorySendsTextResetsReadAndOpensProvider() throws Exception {
        ChatActivity chat = openChat();
        // Opening the chat resets the user's readStatus for it to 0.
        assertEquals(0L, read("users/" + RelaxApp.currentUser.getId() + "/chats/p1/readStatus"));
        assertEquals("Olá, tem horário amanhã?|Até amanhã!|", texts(chat));

        EditText field = chat.findViewById(R.id.et_chat_message);
        field.setText("Às 10h?");
        chat.findViewById(R.id.iv_chat_send).performClick();
        idle();
        assertEquals("", field.getText().toString());
        assertEquals("Olá, tem horário amanhã?|Até amanhã!|Às 10h?|", texts(chat));
        chat.findViewById(R.id.iv_chat_send).performClick(); // empty: nothing is written
        idle();
        // Three messages: the two from history plus "Às 10h?"; the second tap added none.
        assertEquals(3, ((Map<?, ?>) read("chats/c1/messages")).size());

        // A second instance on the same intent, set up and then destroyed; after m9 is written its
        // adapter must still hold only the three messages it had.
        var gone = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup();
        idle();
        gone.pause().stop().destroy(); // e.g. rotation: the destroyed screen takes no more messages
        FirebaseDatabase.getInstance().getReference("chats/c1/messages/m9").setValue(Map.of("text", "Ok", "sender", "p1"));
        idle();
        assertEquals(3, ((RecyclerView) gone.get().findViewById(R.id.rv_chat)).getAdapter().getItemCount());

        chat.findViewById(R.id.ll_chat_provider_info).performClick();
        idle();
        // Tapping the provider header starts ProviderDisplayActivity with "provider" set to p1.
        assertEquals("p1", AppFlow.start(chat, ProviderDisplayActivity.class).get().getIntent().getStringExtra("provider"));
    }

    @Test
    public void photosFromGalleryAndCameraAreUploadedShownAndOpenZoom() throws Exception {
        ChatActivity chat = openChat();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 100x100 PNG that the shadow content resolver serves for the gallery URI.
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        pick(chat, 0, new Intent().setData(uri));
        // The upload progress dialog ends on "100%".
        assertEquals("100%", ((CustomProgressDialog) ShadowDialog.getLatestDialog()).getTv_percentage().getText().toString());
        // Granting CAMERA lets item 1 start the capture; its result carries a 30x40 thumbnail in
        // the "data" extra.
        shadowOf(chat.getApplication()).grantPermissions("android.permission.CAMERA");
        pick(chat, 1, new Intent().putExtra("data", Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888)));

        List<String> files = new ArrayList<>();
        // Messages with a non-empty "file" are the uploaded photos.
        for (Map<String, String> m : ((Map<String, Map<String, String>>) read("chats/c1/messages")).values())
            if (!m.get("file").isEmpty()) files.add(m.get("file"));
        assertEquals(2, files.size());
        assertTrue(files.get(1).matches("\\d+\\.jpeg"));
        // 1 << 24 is a 16 MiB cap on the download. The camera image becomes 900x1200: its longer
        // side 40 is scaled to 1200, a factor of 30, so the width is 30 × 30 = 900.
        byte[] jpeg = FirebaseStorage.getInstance().getReference("chats/c1/" + files.get(1)).getBytes(1 << 24).getResult();
        assertEquals("900x1200", size(jpeg));

        // a photo from the provider arrives live; each row's view type and the layout it inflated
        FirebaseDatabase.getInstance().getReference("chats/c1/messages/m3").setValue(Map.of("file", "p.jpeg", "sender", "p1"));
        idle();
        RecyclerView list = list(chat);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            rows += list.getAdapter().getItemViewType(i) + ((row.getGravity() & Gravity.END) == Gravity.END ? " end " : " start ")
                    + (row.findViewById(R.id.message_text).getVisibility() == View.VISIBLE ? "text|" : "photo|");
        }
        // The adapter's view types are 1 for own text at the end, 0 for the provider's text at the
        // start, 3 for own photos at the end and 2 for the provider's photo at the start; photo
        // rows hide message_text.
        assertEquals("1 end text|0 start text|3 end photo|3 end photo|2 start photo|", rows);

        // Row 2 is the first uploaded photo. Tapping it opens ImageZoomActivity with its storage
        // path and a provider name.
        list.getChildAt(2).findViewById(R.id.message_file).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("chats/c1/" + files.get(0), zoom.getStringExtra("fileUrl"));
        assertNotNull(zoom.getStringExtra("providerName"));
    }

    @Test
    public void processImageFitsTheLongerSideTo1200() throws Exception {
        // processImage is private, so it is called through reflection.
        var process = ChatActivity.class.getDeclaredMethod("processImage", Bitmap.class, int.class, int.class);
        process.setAccessible(true);
        // The activity is only built, not created; processImage needs no views.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).get();
        // Each case is {width, height, expected width, expected height}: 4000x3000 → 1200x900 (×
        // 0.3), 300x400 → 900x1200 (× 3, upscaled), 500x500 → 1200x1200.
        int[][] cases = {{4000, 3000, 1200, 900}, {300, 400, 900, 1200}, {500, 500, 1200, 1200}};
        for (int[] c : cases) {
            Bitmap image = Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888);
            byte[] jpeg = ((ByteArrayOutputStream) process.invoke(chat, image, 1200, 0)).toByteArray();
            assertEquals(c[2] + "x" + c[3], size(jpeg));
        }
    }
}
