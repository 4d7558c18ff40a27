/*
 * Lists the user's chats and lets rows be picked for deletion. Each bind fills a card with the
 * provider's photo, name, last message, unread count and formatted time. Picks live in the shared
 * RelaxApp.deleteChatMap, keyed by adapter position, which decides each row's highlight and
 * whether MainActivity shows or hides its delete toolbar. A long press toggles a pick, and a plain
 * tap either removes a pick or opens ChatActivity; the shared RelaxApp.isLongClick flag keeps the
 * tap that follows a long press from doing anything.
 */
package com.dordaro.relax.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordaro.relax.GlideApp;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;
import com.dordaro.relax.activities.ChatActivity;
import com.dordaro.relax.activities.MainActivity;
import com.dordaro.relax.classes.ChatInfo;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ChatlistAdapter extends RecyclerView.Adapter<ChatlistAdapter.ViewHolder> {

    /**
     * Used for inflating, for Glide and for starting ChatActivity, and cast to MainActivity for
     * the toolbar calls, so it must be a MainActivity.
     */
    private Activity activity;
    private ArrayList<ChatInfo> chatList;


    public ChatlistAdapter(Activity activity, ArrayList<ChatInfo> chatList) {
        this.activity = activity;
        this.chatList = chatList;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(activity).inflate(R.layout.chats_item, parent, false);

        return new ViewHolder(v); // retorna novo ViewHolder, colocando v no encapsul
    }

    @Override // monta views
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // A recycled holder takes the selection of the position it is bound to now.
        holder.highlight.setVisibility(RelaxApp.deleteChatMap.containsKey(position) ? View.VISIBLE : View.GONE);

        // Returning false from this listener lets the click listener also run when the press ends;
        // isLongClick is set first so that click only clears the flag.
        holder.cardLayout.setOnLongClickListener(view -> {

            RelaxApp.isLongClick = true;

            if (holder.highlight.getVisibility() == View.VISIBLE) {
                holder.highlight.setVisibility(View.GONE);
                // The picks are keyed by holder.getAdapterPosition() at the moment of the press,
                // not by the bound position, so the map entry matches the row shown now.
                removeFromList(holder.getAdapterPosition());
                if (isDeleteListEmpty())
                    ((MainActivity) activity).hideDeleteToolbar();

            } else {
                holder.highlight.setVisibility(View.VISIBLE);
                addToList(holder.getAdapterPosition());
                ((MainActivity) activity).deleteChatToolbar(activity);
            }

            return false;
        });


        //verificar se monta com nova mensagem ou não
        String lastMessage = chatList.get(position).getLastMessage();
        Long timestamp = chatList.get(position).getTimestamp();

        // readStatus is unboxed when compared with 0, so ChatInfo must always give a non-null
        // unread count.
        Integer readStatus = chatList.get(position).getReadStatus();
        // The photo path providers/<providerKey>/img1.png matches the avatar path used in
        // ChatMessagesAdapter; the placeholder shows until the load ends.
        StorageReference photo1 = FirebaseStorage.getInstance().getReference().child("providers").child(chatList.get(position).getProviderKey()).child("img1.png");
        GlideApp.with(activity).load(photo1).placeholder(R.drawable.ic_profile).into(holder.circleImageView);
        if (readStatus == 0) {
            holder.newMessageLayout.setVisibility(View.GONE);
        } else {
            holder.newMessageLayout.setVisibility(View.VISIBLE);
        }
        String userName = chatList.get(position).getProviderName();
        holder.userName.setText(userName);
        holder.message.setText(lastMessage);
        // The unread count is shown as its decimal text, e.g. 3 becomes "3".
        holder.unreadMessages.setText(String.format(readStatus.toString(), Locale.getDefault()));



        // Gives day/month/two-digit year and 24-hour time, in the device's default time zone
        // through Calendar.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();


        // With no timestamp the time view is left alone, so a reused holder keeps the text from
        // its last bind.
        if (timestamp != null) {
            calendar.setTimeInMillis(timestamp);
            System.out.println(formatter.format(calendar.getTime()));
            holder.timestamp.setText(formatter.format(calendar.getTime()));
        }


        // A tap on a highlighted row only removes the pick, and hides the toolbar once no picks
        // remain; a tap on a plain row opens the chat.
        holder.cardLayout.setOnClickListener(view -> {
            if (!RelaxApp.isLongClick) {
                if (holder.highlight.getVisibility() == View.VISIBLE) {
                    holder.highlight.setVisibility(View.GONE);
                    removeFromList(holder.getAdapterPosition());
                    if (isDeleteListEmpty())
                        ((MainActivity) activity).hideDeleteToolbar();
                } else {
                    Intent intent = new Intent(activity, ChatActivity.class);
                    // The ChatInfo itself goes in as the "chatKey" extra, so it must be Parcelable
                    // or Serializable.
                    intent.putExtra("chatKey", chatList.get(holder.getAdapterPosition()));
                    activity.startActivity(intent);
                }
            } else {
                RelaxApp.isLongClick = false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {


        LinearLayout highlight;
        CardView cardLayout;
        CircleImageView circleImageView;
        TextView userName;
        TextView message;
        TextView timestamp;
        LinearLayout newMessageLayout;
        TextView unreadMessages;

        ViewHolder(View itemView) {
            super(itemView);

            highlight = itemView.findViewById(R.id.ll_highlight);
            cardLayout = itemView.findViewById(R.id.cv_layout);
            circleImageView = itemView.findViewById(R.id.cv_cardview_user_photo);
            userName = itemView.findViewById(R.id.tv_cardview_user_name);
            timestamp = itemView.findViewById(R.id.tv_cardview_timestamp);
            message = itemView.findViewById(R.id.tv_cardview_lastMessage);
            newMessageLayout = itemView.findViewById(R.id.ll_cardview_new_message);
            unreadMessages = itemView.findViewById(R.id.tv_chat_unread);

        }
    }


    /**
     * The map keeps the ChatInfo with its position, so the delete action can reach the chat
     * without the list; the key only matches a row while the list order stays the same.
     */
    private void addToList(int position) {

        RelaxApp.deleteChatMap.put(position, chatList.get(position));
    }


    private void removeFromList(int position) {

        RelaxApp.deleteChatMap.remove(position);
    }


    private boolean isDeleteListEmpty() {

        return RelaxApp.deleteChatMap.isEmpty();
    }
}
