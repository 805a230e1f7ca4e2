/*
 * RecyclerView adapter for the users found when starting a conversation. It keeps its own copy of
 * the users and binds each row's name and avatar. Taps on a row or on its avatar go to one
 * UserClickListener, together with the user at the tapped position.
 */
package io.utk.ui.features.messaging;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.utk.android.R;
import io.utk.common.glide.GlideApp;
import io.utk.ui.features.messaging.NewConversationFragment.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The users found for a new conversation: avatar and name; a tap on the row or on the avatar goes to
 * the listener.
 */
public class NewConversationAdapter extends RecyclerView.Adapter<NewConversationAdapter.ViewHolder> {

    /**
     * The adapter's own list, filled by copying, so later changes to the caller's list are not
     * seen until setUserList is called again.
     */
    private final List<User> users = new ArrayList<>();
    private UserClickListener clickListener;

    public NewConversationAdapter(List<User> users) {
        this.users.addAll(users);
    }

    public void setOnItemClickListener(UserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Shows a copy of the given list, so later changes to it need another call.
     */
    public void setUserList(List<User> users) {
        // Clear then addAll replaces the content in place. notifyDataSetChanged then redraws every
        // row, since no finer change is computed.
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        User user = users.get(position);
        holder.tvName.setText(user.getDisplayName());
        // The blank avatar shows while the image loads and when loading fails. centerCrop fills
        // the view.
        GlideApp.with(holder.ivAvatar)
                .load(user.getAvatarUrl())
                .placeholder(R.drawable.ic_blank_avatar)
                .error(R.drawable.ic_blank_avatar)
                .centerCrop()
                .into(holder.ivAvatar);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.list_item_user_avatar);
            tvName = itemView.findViewById(R.id.list_item_user_name);
            // Listeners are set once per holder and read the position at tap time, because a
            // recycled holder shows different users over its life.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Taps are dropped when the holder has no position, such as during a removal or
                // full redraw. They are also dropped before any listener is set.
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.onUserClick(users.get(position));
                }
            });
            // The avatar has its own listener, so a tap on it reaches onAvatarClick and not
            // onUserClick.
            ivAvatar.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (clickListener != null && position != RecyclerView.NO_POSITION) {
                    clickListener.onAvatarClick(users.get(position));
                }
            });
        }
    }

    public interface UserClickListener {
        void onUserClick(User user);

        void onAvatarClick(User user);
    }
}
