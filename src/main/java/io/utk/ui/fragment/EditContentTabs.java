/*
 * Lets a creator or moderator edit an upload in a tabbed screen: a details tab always, and a
 * version tab for content types 1, 2, 5 and 6. Content and user come only from newInstance fields
 * and are handed on to each tab's fragment; load leaves the screen when either is missing. The
 * details tab checks lengths and makes one request per changed field. send posts these with Ion
 * one after another, moving on only after a success response and showing an error on the first
 * failure.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editing an upload as its creator or a moderator: its details (name, description, video) and,
 * for maps, mods, skins and texture packs, a new file version.
 */
public class EditContentTabs extends BaseFragment {
    private Content content;
    private LoggedInUser user;

    private TabLayout tabs;
    private ViewPager pager;

    public static EditContentTabs newInstance(Content content, LoggedInUser user) {
        EditContentTabs fragment = new EditContentTabs();
        fragment.content = content;
        fragment.user = user;
        return fragment;
    }

    /**
     * For example, type 3 or 4 gives false, and the pager then shows only the details tab.
     */
    private boolean hasFile() {
        int type = content.getContentType();
        return type == 1 || type == 2 || type == 5 || type == 6;
    }

    @Override
    public int actionBarColor() {
        // The same colour is also used for the tab strip in load.
        return content == null ? DEFAULT_COLOR : getColor(content.getContentType());
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.edit_content_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return content == null ? null : content.getName();
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_tabs, container, false);
        tabs = view.findViewById(R.id.tabs);
        pager = view.findViewById(R.id.pager);
        return view;
    }

    @Override
    public void load() {
        if (!isLiving()) {
            return;
        }
        // Content and editor are held in fields only; a recreated screen has neither.
        if (content == null || user == null) {
            utkActivity.onBackPressed();
            return;
        }
        // The adapter is set only once, so a second load, such as after a retry, keeps the
        // existing pages.
        if (pager.getAdapter() == null) {
            pager.setAdapter(new EditPagerAdapter(getChildFragmentManager()));
        }
        tabs.setBackgroundColor(actionBarColor());
        // Runs on every load, linking the tabs to the pager and taking their titles from the
        // adapter.
        tabs.setupWithViewPager(pager);
    }

    private class EditPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Built on the child fragment manager, so the tab pages belong to this screen and go away
         * with it.
         */
        EditPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The second position exists only when hasFile is true, so position 1 always means the
            // version page.
            return hasFile() ? 2 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getSafeString(position == 0 ? R.string.edit_content_tab_details : R.string.edit_content_tab_version)
                    .toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The state adapter asks for a page only when it holds no fragment for that position,
            // and each new page gets the same content and user.
            return position == 0 ? DetailsFragment.newInstance(content, user) : UpdateContentFragment.newInstance(content, user);
        }
    }

    /**
     * Name, description and video of the upload; each changed field is sent on its own.
     */
    public static class DetailsFragment extends Fragment implements View.OnClickListener {
        private Content content;
        private LoggedInUser user;
        private TextInputLayout etName, etDescription, etVideo;
        private Button btnSave;

        static DetailsFragment newInstance(Content content, LoggedInUser user) {
            DetailsFragment fragment = new DetailsFragment();
            fragment.content = content;
            fragment.user = user;
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_edit_content_details, container, false);
            etName = view.findViewById(R.id.layout_edit_content_details_name);
            etDescription = view.findViewById(R.id.layout_edit_content_details_description);
            etVideo = view.findViewById(R.id.layout_edit_content_details_video);
            btnSave = view.findViewById(R.id.layout_edit_content_details_save_btn);
            if (content != null) {
                etName.getEditText().setText(content.getName());
                etDescription.getEditText().setText(content.getDescription());
                // A stored video id that is empty or the text "null" shows as an empty field.
                etVideo.getEditText().setText(TextUtils.isEmpty(content.getVideoId()) || "null".equals(content.getVideoId()) ? "" : content.getVideoId());
            }
            ViewUtils.ripple(btnSave).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (content == null || user == null) {
                return;
            }
            String name = ViewUtils.getTextString(etName).trim();
            String description = ViewUtils.getTextString(etDescription).trim();
            String video = ViewUtils.getTextString(etVideo).trim();
            // The name must be 6 to 100 characters and the description 10 to 4000, as
            // Helper.checkLength judges them. The first field that fails gets the error and
            // nothing is sent.
            if (!Helper.checkLength(name, 6, 100)) {
                etName.setError(getString(R.string.upload_error_invalid_length, 6, 100));
                return;
            }
            if (!Helper.checkLength(description, 10, 4000)) {
                etDescription.setError(getString(R.string.upload_error_invalid_length, 10, 4000));
                return;
            }
            // Clears errors left from an earlier attempt once both fields pass.
            etName.setError(null);
            etDescription.setError(null);

            // Each entry holds the URL format, the form field name and the new value; for example,
            // changing only the name gives one entry and one request.
            List<String[]> changes = new ArrayList<>();
            if (!name.equals(content.getName())) {
                changes.add(new String[]{API.URL_CONTENT_UPDATE_NAME, "name", name});
            }
            if (!description.equals(content.getDescription())) {
                changes.add(new String[]{API.URL_CONTENT_UPDATE_DESCRIPTION, "description", description});
            }
            // Uses the same rule as the field's starting text, so an untouched empty video field
            // does not count as a change.
            String oldVideo = content.getVideoId() == null || "null".equals(content.getVideoId()) ? "" : content.getVideoId();
            if (!video.equals(oldVideo)) {
                changes.add(new String[]{API.URL_CONTENT_UPDATE_VIDEO, "video_id", video});
            }
            if (changes.isEmpty()) {
                Toast.makeText(getActivity(), R.string.edit_content_nothing_changed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays disabled until the chain ends, so a second tap cannot start a
            // parallel chain.
            btnSave.setEnabled(false);
            send(changes, 0);
        }

        /**
         * Sends the changes one after the other; the first failure stops the rest.
         */
        private void send(final List<String[]> changes, final int index) {
            // Reached only after every change got a success response, so "saved" is shown only
            // then.
            if (index >= changes.size()) {
                btnSave.setEnabled(true);
                Toast.makeText(getActivity(), R.string.edit_content_saved, Toast.LENGTH_LONG).show();
                return;
            }
            final String[] change = changes.get(index);
            // The URL format is filled with the content type first, then the content id.
            final String url = String.format(Constants.STRING_FORMAT_LOCALE, change[0], content.getContentType(), content.getId());
            // Each request carries the one changed field together with the editor's uid and token.
            Ion.with(getActivity())
                    .load(url)
                    .setMultipartParameter(change[1], change[2])
                    .setMultipartParameter("me", Long.toString(user.getUid()))
                    .setMultipartParameter("token", user.getToken())
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // If the fragment is gone by the time the response arrives, the result
                            // is dropped and no later change is sent.
                            if (!isAdded()) {
                                return;
                            }
                            String error;
                            if (e != null || TextUtils.isEmpty(result)) {
                                error = "Failed to save the " + change[1] + ".";
                            } else if (result.startsWith("<!DOCTYPE html>")) {
                                // An HTML page in place of JSON is handed whole to
                                // Helper.showErrorPage, and the chain stops there.
                                btnSave.setEnabled(true);
                                Helper.showErrorPage(getActivity(), url, result);
                                return;
                            } else {
                                try {
                                    JSONObject response = new JSONObject(result);
                                    // Only success 1 with code 200 sends the next change, so with
                                    // a new name and video, the video request waits for the name.
                                    // Code 429 gets a fixed message about submitting too fast, and
                                    // any other code shows the server's message and code.
                                    if (response.getInt("success") == 1 && response.getInt("code") == 200) {
                                        send(changes, index + 1);
                                        return;
                                    } else if (response.getInt("code") == 429) {
                                        error = "You're trying to submit too fast. Try again later.";
                                    } else {
                                        error = response.optString("message") + "\n\nError Code: " + response.getInt("code");
                                    }
                                } catch (JSONException ex) {
                                    // The parse error goes to the alert in place of the missing
                                    // request exception.
                                    e = ex;
                                    error = "Failed to parse Server Response.";
                                }
                            }
                            // Every failure path ends here and re-enables the button; changes
                            // already sent earlier in the chain are not undone.
                            btnSave.setEnabled(true);
                            Helper.showErrorAlert(getActivity(), error, e, true);
                        }
                    });
        }
    }
}
