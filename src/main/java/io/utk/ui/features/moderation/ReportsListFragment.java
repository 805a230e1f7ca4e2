/*
 * Shows a moderation list of reported content, one content type at a time, loaded page by page
 * from the moderation API. Picking a type in the spinner resets the list and loads page 1, a swipe
 * refresh reloads page 1 in place, and scrolling near the end fetches the next page. loadReports
 * sends the request and parses the JSON reply into Report objects, and setUpList builds the
 * adapter and the click, long-click and scroll handlers once a first page arrives. The fields
 * reports, currentPage and isLoadingMore are shared by these paths and decide which page is asked
 * for and whether a reply is still wanted.
 */
package io.utk.ui.features.moderation;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.UserPermissions;
import io.utk.util.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsListFragment extends BaseFragment {

    /**
     * Backing list for the adapter. The spinner handler swaps in a new instance rather than
     * clearing it, which lets loadReports recognise and drop replies meant for the previous
     * content type.
     */
    private ArrayList<Report> reports;

    private Spinner contentTypeSpinner;

    private ListView listView;
    private ReportsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set while a next-page or refresh request is outstanding, so the scroll listener does not
     * start another one; the spinner handler resets it to false.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of the last page requested. loadReports increments it before sending, so the first
     * request after a reset asks for page 1, and the callback tests for 1 to spot a first page.
     */
    private int currentPage = 0;

    /**
     * Builds the view and wires the spinner and refresh listeners, which together with scrolling
     * are the only places that request reports.
     */
    @Override
    public View init(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

        final View view = layoutInflater.inflate(R.layout.layout_moderation_reports, parent, false);

        this.contentTypeSpinner = view.findViewById(R.id.layout_moderation_reports_spinner);

        this.swipeRefreshLayout = view.findViewById(R.id.layout_basic_list_swipe_refresh);
        this.listView = view.findViewById(android.R.id.list);

        this.reports = new ArrayList<>();

        this.contentTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.content_types)));
        this.contentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Detaching the adapter and scroll listener first stops the old list from
                // triggering further page loads for the old type while the new type is requested.
                listView.setAdapter(null);
                listView.setOnScrollListener(null);
                adapter = null;

                reports = new ArrayList<>();
                isLoadingMore = false;
                currentPage = 0;

                loadReports();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing
            }
        });

        // set up refresh listener
        final SwipeRefreshLayout swipeRefreshLayout = this.swipeRefreshLayout;

        // initiate colors
        ViewUtils.initSwipeRefreshLayoutColors(swipeRefreshLayout);

        // set listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Restarts at page 1 but leaves the current list on screen; isLoadingMore is set so
            // scrolling cannot request another page while the refresh is pending.
            public void onRefresh() {
                isLoadingMore = true;
                currentPage = 0;

                loadReports();
            }
        });

        return view;
    }

    /**
     * Requests the page after currentPage for the selected content type and merges the result into
     * reports. Callers set isLoadingMore and currentPage first; the spinner and refresh handlers
     * reset currentPage to 0 so that this asks for page 1.
     */
    private void loadReports() {
        if (!isLiving()) return;

        // A logged-in user holding permission 8 is required; without one the error view is shown
        // and neither a request is sent nor the page counter advanced.
        if (UserPermissions.getUsersWithPermission(utkActivity, 8).isEmpty()) {
            showError(true, "You don't have the required permissions to access this.");

            return;
        }

        // The full progress view appears only for a first page that the swipe indicator is not
        // already showing. Example: after a spinner change isLoadingMore is false, so it shows;
        // after a refresh currentPage is 0 but isRefreshing is true, so it does not; a scroll load
        // has isLoadingMore true and currentPage at least 1, so the list stays visible.
        if (!isLoadingMore || currentPage == 0) {
            if (!swipeRefreshLayout.isRefreshing()) {
                showProgress(true);
            }
        }

        currentPage++;

        // The first user holding permission 8 signs the request with its uid and token.
        final LoggedInUser loggedInUser = UserPermissions.getUsersWithPermission(utkActivity, 8).get(0);
        // Captures the list this request belongs to, for the staleness check in the callback.
        final ArrayList<Report> requestedReports = reports;

        // The spinner position is sent one-based, so the first entry of the content type array
        // goes out as 1; the page number and the user's credentials travel as further multipart
        // fields.
        Ion.with(getActivity())
                .load(API.URL_MODERATION_GET_REPORTED)
                .setMultipartParameter("contentType", Integer.toString((contentTypeSpinner.getSelectedItemPosition() + 1)))
                .setMultipartParameter("page", Integer.toString(currentPage))
                .setMultipartParameter("me", Long.toString(loggedInUser.getUid()))
                .setMultipartParameter("token", loggedInUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        // A reply is ignored if the fragment is gone or the spinner has since
                        // replaced reports, so results for an old type never enter the new list.
                        if (!isLiving() || requestedReports != reports) return;

                        // Network failures and empty bodies go to the error view.
                        if (e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                // Only success=1 together with code=200 is accepted. Any other
                                // reply to a first page clears the loading flags and shows an
                                // error; to a later page (404 past the end) it leaves
                                // isLoadingMore set, so scrolling will not request again.
                                if (jsonObject.getInt("success") == 1 && jsonObject.getInt("code") == 200) {
                                    if (swipeRefreshLayout.isRefreshing())
                                        reports.clear(); // A refresh replaces the loaded reports.

                                    JSONArray reportsArray = jsonObject.getJSONArray("reports");

                                    for (int i = 0; i < reportsArray.length(); i++) {
                                        JSONObject contentJson = reportsArray.getJSONObject(i);

                                        // Every field is read with a strict getter, so a missing
                                        // one throws JSONException and ends parsing of this page;
                                        // entries parsed before it remain in reports. The time
                                        // string is turned into a long by NumberUtils.
                                        reports.add(new Report(
                                                contentJson.getLong("id"),
                                                contentJson.getInt("contentType"),
                                                contentJson.getLong("contentId"),
                                                contentJson.getString("contentName"),
                                                contentJson.getLong("uploaderUid"),
                                                contentJson.getString("uploaderName"),
                                                contentJson.getLong("reporterUid"),
                                                contentJson.getString("reporterName"),
                                                contentJson.getString("message"),
                                                contentJson.getInt("type"),
                                                NumberUtils.getMillisecondsFromTimestamp(contentJson.getString("time"))
                                        ));
                                    }

                                    // The first page sets up the list; later pages and refreshes update the existing adapter.
                                    if (currentPage == 1 && (!swipeRefreshLayout.isRefreshing() || adapter == null)) {
                                        // Example: a refresh after a non-empty first load has
                                        // currentPage 1, refreshing true and an adapter, so it
                                        // only notifies; if the first load was empty there is no
                                        // adapter and setUpList runs again.
                                        setUpList();
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }

                                    // The refresh flag and isLoadingMore are cleared only on a
                                    // success response or a first page's non-200 reply. On the error paths
                                    // they keep their values.
                                    swipeRefreshLayout.setRefreshing(false);
                                    isLoadingMore = false;
                                } else if (currentPage == 1) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    isLoadingMore = false;
                                    showError(true, "Failed to get reports.");
                                }
                            } catch (JSONException exception) {
                                // A malformed reply puts the parser's message in the error view.
                                LogUtils.log(ReportsListFragment.class, "Failed to get reports.", exception);
                                showError(true, exception.getLocalizedMessage());
                            }
                        } else {
                            LogUtils.log(ReportsListFragment.class, "Failed to get reports.", e);
                            showError(true, (e != null ? e.getMessage() : "No Error Message."));
                        }
                    }
                });
    }

    /**
     * Attaches reports to a new adapter and installs the list handlers. With an empty first page
     * it shows the empty view and returns before installing anything, so no scroll listener exists
     * to request further pages.
     */
    private void setUpList() {
        if (!isLiving()) return;

        if (reports.isEmpty()) {
            showEmpty(true);
            return;
        }

        showMain(true);

        this.adapter = new ReportsAdapter(getActivity(), reports);
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(this.adapter);
        swingBottomInAnimationAdapter.setAbsListView(listView);

        this.listView.setDivider(new ColorDrawable(Color.LTGRAY));
        this.listView.setDividerHeight(2);

        // ENABLE_ANIMATIONS picks the swing-in wrapper or the plain adapter; the click handlers
        // still read items from this.adapter by position.
        this.listView.setAdapter(!Constants.ENABLE_ANIMATIONS ? this.adapter : swingBottomInAnimationAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the reported content, keyed by its content type and id.
                Report report = adapter.getItem(position);
                utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, report.getContentType(), report.getContentId()), Long.toString(report.getContentId()), true);
            }
        });

        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Report report = adapter.getItem(position);

                // The order of these choices fixes the meaning of which below: 0 opens the
                // content, 1 the uploader's profile tabs, 2 the reporter's.
                String[] dialogChoices = new String[]{
                        getString(R.string.generic_open),
                        "Uploader: " + report.getUploaderName(),
                        "Reporter: " + report.getReporterName()
                };

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, dialogChoices),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        utkActivity.switchFragments(ContentViewFragmentStatic.newInstance(null, report.getContentType(), report.getContentId()), Long.toString(report.getContentId()), true);
                                        break;
                                    case 1:
                                        utkActivity.switchFragments(UserContentTabs.newInstance(report.getUploaderUid(), report.getUploaderName()), Long.toString(report.getUploaderUid()));
                                        break;
                                    case 2:
                                        utkActivity.switchFragments(UserContentTabs.newInstance(report.getReporterUid(), report.getReporterName()), Long.toString(report.getReporterUid()));
                                        break;
                                }
                            }
                        });

                builder.show();

                // Returning true consumes the long press, so the short click listener does not
                // also fire.
                return true;
            }
        });
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when within 10 items of the end.
                if ((firstVisibleItem + 1 + visibleItemCount) > (totalItemCount - 10) && !isLoadingMore) {
                    LogUtils.log(ReportsListFragment.class, "Attempting to load more items.");

                    // Set before the call so repeated scroll callbacks during the request do not
                    // start more requests.
                    isLoadingMore = true;
                    loadReports();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Ignore
            }
        });
    }

    @Override
    public int actionBarColor() {
        return DEFAULT_COLOR;
    }

    @Override
    public CharSequence actionBarTitle() {
        return "Reported Content";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Left empty; reports are loaded from the spinner selection, refresh and scroll handlers
     * instead.
     */
    @Override
    public void load() {
        // Nothing
    }

    /**
     * One report as parsed from the API, with getters and no setters; reportType comes from the
     * JSON field type and time from the converted time string.
     */
    public static class Report {

        private long id;

        private int contentType;
        private long contentId;

        private String contentName;

        private long uploaderUid;
        private String uploaderName;

        private long reporterUid;
        private String reporterName;

        private String message;

        private int reportType;
        private long time;

        public Report(long id, int contentType, long contentId, String contentName,
                      long uploaderUid, String uploaderName, long reporterUid,
                      String reporterName, String message, int reportType, long time) {
            this.id = id;

            this.contentType = contentType;
            this.contentId = contentId;
            this.contentName = contentName;

            this.uploaderUid = uploaderUid;
            this.uploaderName = uploaderName;

            this.reporterUid = reporterUid;
            this.reporterName = reporterName;

            this.message = message;

            this.reportType = reportType;
            this.time = time;
        }

        public int getContentType() {
            return contentType;
        }

        public long getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public long getUploaderUid() {
            return uploaderUid;
        }

        public String getUploaderName() {
            return uploaderName;
        }

        public long getReporterUid() {
            return reporterUid;
        }

        public String getReporterName() {
            return reporterName;
        }

        public String getMessage() {
            return message;
        }

        public int getReportType() {
            return reportType;
        }

        public long getTime() {
            return time;
        }

        /**
         * Two reports are equal when id and contentType match; names, message, time and contentId
         * are not compared.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || Report.class != other.getClass())
                return false;

            Report report = (Report) other;

            return this.contentType == report.contentType && this.id == report.id;
        }

        /**
         * Folds each long into an int by XORing its high and low halves, then combines id,
         * contentType and contentId with the usual multiplier 31.
         */
        @Override
        public int hashCode() {
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + contentType;
            result = 31 * result + (int) (contentId ^ (contentId >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "Report{" +
                    "id=" + id +
                    ", contentType=" + contentType +
                    ", contentId=" + contentId +
                    ", contentName='" + contentName + '\'' +
                    ", uploaderUid=" + uploaderUid +
                    ", uploaderName='" + uploaderName + '\'' +
                    ", reporterUid=" + reporterUid +
                    ", reporterName='" + reporterName + '\'' +
                    ", message='" + message + '\'' +
                    ", reportType=" + reportType +
                    ", time=" + time +
                    '}';
        }

        /**
         * The parameters are handed to Helper.compare in reverse order, second then first, which
         * flips an ascending comparison on time so that later reports sort ahead of earlier ones.
         */
        public static class ReportComparator implements Comparator<Report> {
            @Override
            public int compare(Report rhs, Report lhs) {
                return Helper.compare(lhs.getTime(), rhs.getTime()); // By latest
            }
        }
    }
}
