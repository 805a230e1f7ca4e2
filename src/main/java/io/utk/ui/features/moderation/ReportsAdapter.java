/*
 * Feeds a ListView with user reports, one row per report. It keeps the caller's list rather than a
 * copy. On every notifyDataSetChanged, including the one in the constructor, it passes the list
 * through Helper.removeDuplicates and sorts it in place with ReportComparator. Each row shows the
 * content, uploader, reporter, message, a report-type label looked up from resources, and a
 * relative time.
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

public class ReportsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<ReportsListFragment.Report> reports;
    /**
     * Holds the ViewHolder of the row bound last. It is reassigned on each getView, so it only
     * means anything inside that method.
     */
    private ViewHolder viewHolder;
    /**
     * Labels from R.array.report_types, read once when the adapter is built; index 0 holds the
     * label for report type 1.
     */
    private String[] reportTypes;

    public ReportsAdapter(Context context, ArrayList<ReportsListFragment.Report> reports) {
        this.reports = reports;
        inflater = LayoutInflater.from(context);

        reportTypes = context.getResources().getStringArray(R.array.report_types);

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Deduplicates and sorts before observers hear of the change, so rows redraw in their
        // final order.
        Helper.removeDuplicates(reports);
        Collections.sort(reports, new ReportsListFragment.Report.ReportComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public ReportsListFragment.Report getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the report's hashCode.
        return reports.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportsListFragment.Report report = reports.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_report, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.tvContentName = (TextView) convertView.findViewById(R.id.list_item_report_tv_name);
            viewHolder.tvUploaderName = (TextView) convertView.findViewById(R.id.list_item_report_tv_uploader);
            viewHolder.tvReporterName = (TextView) convertView.findViewById(R.id.list_item_report_tv_reporter);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.list_item_report_tv_message);
            viewHolder.tvReportType = (TextView) convertView.findViewById(R.id.list_item_report_tv_type);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_report_tv_time);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvContentName.setText(report.getContentName());
        viewHolder.tvUploaderName.setText("by " + report.getUploaderName());
        viewHolder.tvReporterName.setText(report.getReporterName());
        viewHolder.tvMessage.setText(report.getMessage());
        // Report types count from 1, so type 1 maps to reportTypes[0]. A type of 0, or one above
        // the array length, throws ArrayIndexOutOfBoundsException.
        viewHolder.tvReportType.setText(reportTypes[report.getReportType() - 1]);
        viewHolder.tvTime.setText(TimeAgo.using(report.getTime()));

        return convertView;
    }

    private static class ViewHolder {
        private TextView tvContentName;
        private TextView tvUploaderName;
        private TextView tvReporterName;
        private TextView tvMessage;
        private TextView tvReportType;
        private TextView tvTime;
    }

}
