/*
 * Binds a list of notifications to list rows, reusing inflated rows through a holder kept in each
 * row's tag. setList swaps the backing list and asks the list to redraw. For each row, getView
 * fills in the icon, title, message, the "me" name and a relative time. The icon is loaded with
 * Picasso only when the URL is non-empty, the context is a UTKActivity and that activity's
 * API_STATUS is 0; otherwise any pending load is cancelled and the blank avatar is shown.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import io.utk.android.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.Notification;

import java.util.ArrayList;

public class NotificationsAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Notification> notifications;
    /**
     * Overwritten on every getView call, so it only holds the holder of the row currently being
     * bound.
     */
    private ViewHolder viewHolder;

    public NotificationsAdapter(final Context context, final ArrayList<Notification> notifications)
    {
        this.context = context;
        this.notifications = notifications;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * After the list reference is replaced, notifyDataSetChanged makes the list call getCount and
     * getView again against the new list.
     */
    public void setList(final ArrayList<Notification> notifications)
    {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return notifications.size();
    }

    @Override
    public Notification getItem(final int position)
    {
        return notifications.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The int hash code is widened to long, so two notifications with equal hash codes get the
        // same id.
        return notifications.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final Notification notification = notifications.get(position);
        if (convertView == null)
        {
            // Passing false inflates with the parent's layout params but leaves attaching to the
            // list itself.
            convertView = inflater.inflate(R.layout.list_item_notification, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.list_item_notification_icon);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.list_item_notification_title);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_notification_message);
            viewHolder.tvMe = (TextView) convertView.findViewById(R.id.list_item_notification_me);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.list_item_notification_date);

            // Storing the holder in the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (!TextUtils.isEmpty(notification.getIconUrl()) && context instanceof UTKActivity && ((UTKActivity) context).utkApplication.API_STATUS == 0)
        {
            Picasso.get().load(notification.getIconUrl()).centerInside().fit().placeholder(R.drawable.ic_blank_avatar).into(viewHolder.ivIcon);
        }
        else
        {
            // A recycled row may still have a load in flight for its previous position; cancelling
            // it keeps that old image from replacing the placeholder later.
            Picasso.get().cancelRequest(viewHolder.ivIcon);
            viewHolder.ivIcon.setImageResource(R.drawable.ic_blank_avatar);
        }
        viewHolder.tvTitle.setText(notification.getTitle());
        viewHolder.tvMessage.setText(notification.getMessage());
        viewHolder.tvMe.setText(notification.getMeName());
        viewHolder.tvDate.setText(TimeAgo.using(notification.getDate()));
        return convertView;
    }

    private static class ViewHolder
    {
        private ImageView ivIcon;
        private TextView tvTitle;
        private TextView tvMessage;
        private TextView tvMe;
        private TextView tvDate;
    }
}
