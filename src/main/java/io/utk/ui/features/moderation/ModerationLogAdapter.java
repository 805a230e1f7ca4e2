/*
 * Feeds a ListView with moderation log entries, one row per entry. The adapter keeps the list it
 * is given rather than a copy, so entries the caller adds later appear after notifyDataSetChanged.
 * That method first passes the list through Helper.removeDuplicates, then sorts it in place newest
 * first with ModerationLogComparator. The constructor runs the same step, so the list is already
 * ordered before the first row is drawn. Rows reuse their views through a ViewHolder stored in
 * each row's tag.
 */
package io.utk.ui.features.moderation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import io.utk.android.R;
import io.utk.util.Helper;

import java.util.ArrayList;
import java.util.Collections;

public class ModerationLogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * This is the same list object the fragment holds, so sorting and deduplication here change it
     * for the fragment as well.
     */
    private ArrayList<ModerationLogFragment.ModerationLog> moderationLogs;

    public ModerationLogAdapter(Context context, ArrayList<ModerationLogFragment.ModerationLog> moderationLogs) {
        this.moderationLogs = moderationLogs;
        inflater = LayoutInflater.from(context);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Dedup and sort happen before super notifies observers, so the list redraws once, in its
        // final order.
        Helper.removeDuplicates(moderationLogs);
        Collections.sort(moderationLogs, new ModerationLogFragment.ModerationLog.ModerationLogComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return moderationLogs.size();
    }

    @Override
    public ModerationLogFragment.ModerationLog getItem(int position) {
        return moderationLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the entry's hashCode, which is built from id, contentType and contentId.
        return moderationLogs.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        ModerationLogFragment.ModerationLog moderationLog = moderationLogs.get(position);

        // A new row is inflated only when no recycled view is offered. A recycled view already
        // carries its ViewHolder in its tag, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_moderation_log, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvContentName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_name);
            viewHolder.tvUploaderName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_uploader);
            viewHolder.tvModeratorName = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_moderator);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_message);
            viewHolder.tvModerationAction = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_action);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_moderation_log_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvContentName.setText(moderationLog.getContentName());
        viewHolder.tvUploaderName.setText(""); // TODO: Show uploader name.
        viewHolder.tvModeratorName.setText(moderationLog.getModeratorName());
        viewHolder.tvMessage.setText(moderationLog.getMessage());
        viewHolder.tvTime.setText(TimeAgo.using(moderationLog.getTime()));
        // Any action code other than 1, 2 and 13 falls through to the default label.
        switch (moderationLog.getAction()) {
            case 1: {
                // 1 = Content Removed.
                viewHolder.tvModerationAction.setText("Removed");
                break;
            }
            case 2: {
                // 2 = Content Added.
                viewHolder.tvModerationAction.setText("Added");
                break;
            }
            case 13: {
                // 13 = Comment Added.
                viewHolder.tvModerationAction.setText("Comment");
                break;
            }
            default: {
                viewHolder.tvModerationAction.setText("Other");
            }
        }

        return convertView;
    }

    /**
     * Caches the six TextViews of one row; each inflated row keeps its own instance in its tag.
     */
    private static class ViewHolder {

        private TextView tvContentName;
        private TextView tvUploaderName;
        private TextView tvModeratorName;
        private TextView tvMessage;
        private TextView tvModerationAction;
        private TextView tvTime;

    }

}
