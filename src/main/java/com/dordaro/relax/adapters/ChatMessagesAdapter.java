/*
 * Shows a chat's messages as four kinds of row: text or attached file, each split by whether the
 * sender id matches the current user held in RelaxApp. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in either the text
 * with an avatar or a Firebase Storage image from the chat's folder. Tapping an image opens
 * ImageZoomActivity with that image's storage path. The message list is kept by reference, so the
 * rows follow whatever the caller puts in it.
 */
package com.dordaro.relax.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaro.relax.GlideApp;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;
import com.dordaro.relax.activities.ImageZoomActivity;
import com.dordaro.relax.classes.ChatInfo;
import com.dordaro.relax.classes.ChatMessage;
import com.dordaro.relax.utils.FireUtils;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;

public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so getItemCount and every bind read the caller's current
     * list, and the caller must notify the adapter after changing it.
     */
    private ArrayList<ChatMessage> messages;
    /**
     * Gives the provider key used for the avatar in text rows and the chat id that starts every
     * file path.
     */
    private ChatInfo chatInfo;

    public ChatMessagesAdapter(Context context, ArrayList<ChatMessage> messages, ChatInfo chatInfo) {
        this.context = context;
        this.messages = messages;
        this.chatInfo = chatInfo;
    }


    @Override
    public int getItemViewType(int position) {

        // A non-null, non-empty file name makes the row a file row (2 or 3), otherwise a text row
        // (0 or 1); in each pair the higher value means the current user sent it, e.g. a photo
        // sent by the current user gives 3.
        if (messages.get(position).getFile() != null && !messages.get(position).getFile().equals(""))
            return messages.get(position).getSender().equals(RelaxApp.currentUser.getId()) ? 3 : 2; // FILE (IN || OUT)
        else
            return messages.get(position).getSender().equals(RelaxApp.currentUser.getId()) ? 1 : 0; // MESSAGE (IN || OUT)
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v;
        // Each view type gets its own layout, and all four use the same ViewHolder, so every
        // layout must contain the ids that ViewHolder looks up and that onBindViewHolder uses.
        switch(viewType){
            case(0):    // outgoing message
                v = inflater.inflate(R.layout.layout_outgoing_message, parent, false);
                return new ViewHolder(v);
            case(1):    // incoming message
                v = inflater.inflate(R.layout.layout_incoming_message, parent, false);
                return new ViewHolder(v);
            case(2):    // outgoing image
                v = inflater.inflate(R.layout.layout_outgoing_file, parent, false);
                return new ViewHolder(v);
            case(3):    // incoming image
                v = inflater.inflate(R.layout.layout_incoming_file, parent, false);
                return new ViewHolder(v);
        }
        // getItemViewType only returns 0 to 3, so this default is reached only for a view type
        // outside that range.
        v = inflater.inflate(R.layout.layout_incoming_message, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Types 0 and 1 are text rows; the branch uses image, message and file, so the text
        // layouts must contain all three views.
        if (holder.getItemViewType() < 2) {
            String text = messages.get(position).getMessage();
            if (holder.getItemViewType() == 0 ) { // out going
                // The avatar comes from providers/<providerKey>/img1.png in the default Storage
                // bucket, loaded by Glide straight from the StorageReference.
                StorageReference photo1 = FirebaseStorage.getInstance().getReference().child("providers").child(chatInfo.getProviderKey()).child("img1.png");
                GlideApp.with(context).load(photo1).into(holder.image);
            } else                                // incoming
                holder.image.setImageResource(R.drawable.ic_profile_white);

            holder.message.setText(text);
            holder.message.setVisibility(View.VISIBLE);
            // The file view is hidden so a text row shows only its text and avatar.
            holder.file.setVisibility(View.GONE);
        }

        else { // images
            String file = messages.get(position).getFile();

            final String path = "chats/" + chatInfo.getIdChat() + "/" + file;
            StorageReference imageRef = FireUtils.getStorage().getReference().child(path);
            // override(600, 1800) has Glide decode the image at that target size, not at its full
            // size.
            GlideApp.with(context).
                    load(imageRef).
                    override(600, 1800).
                    into(holder.file);

            // The click opens ImageZoomActivity with the storage path under "fileUrl" and the
            // current user's name under "providerName"; the context must be able to start
            // activities.
            holder.file.setOnClickListener(view -> {
                Intent imageIntent = new Intent(context, ImageZoomActivity.class);
                imageIntent.putExtra("fileUrl", path);
                imageIntent.putExtra("providerName", RelaxApp.currentUser.getPersonalData().getName());
                context.startActivity(imageIntent);
            });
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView message;
        private ImageView file;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.message_image);
            message = itemView.findViewById(R.id.message_text);
            file = itemView.findViewById(R.id.message_file);

        }

    }
}
