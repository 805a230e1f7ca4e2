/*
 * Shows the saved skin projects in the skin folder as a grid and offers several ways to start an
 * editing session. A project can come from a gallery image, a file picked from storage, an
 * installed skin, a skin downloaded for a typed or random username, or a built-in template. Each
 * route that opens the editor calls utkActivity.switchFragments with a SkinCreatorFragment built
 * from a project name and a Bitmap. When a name would clash with an existing PNG in the skin
 * folder, a millisecond timestamp is appended to it. onResume calls load, which refreshes the grid
 * and starts a FileObserver that calls load again after folder changes; onPause stops that
 * observer.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Handles its own clicks for the two buttons and keeps one FileObserver. That observer exists only
 * between onResume and onPause.
 */
public class SkinCreatorListFragment extends BaseFragment implements View.OnClickListener {

    private Button                       btnOpen, btnNew;
    private GridView                     gridView;
    /**
     * Null before the first load and again after each onPause. initFileObserver builds a new
     * observer only while this field is null.
     */
    private FileObserver                 observer;
    private TextView                     tvNothingFound;

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.skincreator_list_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }
    /**
     * Calls AdUtils.showSomeAds before returning false to the base class. What that return value
     * means is decided by BaseFragment.
     */
    @Override
    public boolean onBackPressed() {

        AdUtils.showSomeAds(getActivity(), 6);

        return false;
    }

    /**
     * Only inflates the layout and wires the buttons; the grid is filled later by load from
     * onResume. Any code that touches gridView or tvNothingFound therefore has to run after init.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_create_skin_list, container, false);
        tvNothingFound = view.findViewById(R.id.layout_create_skin_list_tv_nothing_found);
        btnOpen = view.findViewById(R.id.layout_create_skin_list_open);
        btnNew = view.findViewById(R.id.layout_create_skin_list_new);
        gridView = view.findViewById(R.id.gridView);
        // Both buttons share this fragment as listener, and onClick tells them apart by view id.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);
        ViewUtils.ripple(btnNew).setOnClickListener(this);

        return view;
    }

    @Override
    public int actionBarColor() {
        return 0xFF03A9F4;
    }

    /**
     * Reloads on every resume so that projects saved or renamed in the editor show up when the
     * user returns. The load call also restarts the file observer that onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    /**
     * Stops the watcher and clears the field, so no load runs while the fragment is paused. The
     * next initFileObserver call will then create a fresh observer.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);

        // Hide search, this screen does not display a searchable content list
        if(menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public boolean overrideBackPress() {
        return true;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    /**
     * Reapplies the grid layout with the same arguments load uses, so the columns match the new
     * screen width after a rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContentListFragment.fixLayout(this, gridView, 5);
    }

    /**
     * Takes the base class click handling first, then compares the clicked id with each button. A
     * view with any other id does nothing here.
     */
    @Override
    public void onClick(View view) {

        super.onClick(view);

        int id = view.getId();

        if(id == btnOpen.getId())
            showSkinPicker();
        else if(id == btnNew.getId()) {

            // The row order in this array fixes the which values below: 0 is username download, 1
            // is the built-in template, 2 is a random username. Reordering the array means
            // changing the switch as well.
            final String[] items = {
                    getString(R.string.skincreator_create_dialog_username),
                    getString(R.string.skincreator_create_dialog_human),
                    getString(R.string.skincreator_create_dialog_random)
            };
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.skincreator_create_dialog_title);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
            b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // A choice in this dialog can arrive after the fragment has gone. In that case
                    // the isLiving check returns before getActivity or utkActivity are used.
                    if(!isLiving())
                        return;

                    switch(which) {
                        // Create a template from username
                        case 0:
                            // The input view is built in code and wrapped in a TextInputLayout so
                            // it can show a floating hint. setSingleLine keeps the entry to one
                            // line, since it is sent as a single name.
                            final TextInputLayout inputLayout = new TextInputLayout(getActivity());
                            TextInputEditText editText = new TextInputEditText(getActivity());
                            inputLayout.addView(editText);
                            inputLayout.setHint(getString(R.string.skincreator_download_dialog_input_hint));
                            inputLayout.getEditText().setSingleLine();
                            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                            builder.setTitle(R.string.skincreator_download_dialog_title);
                            builder.setPositiveColor(0xFF3B8686);
                            builder.setPositiveText(R.string.generic_download);
                            builder.setNegativeText(R.string.generic_cancel);
                            builder.setCustomView(inputLayout);
                            builder.setClickListener(new CustomDialog.ClickListener() {
                                @Override
                                public void onConfirmClick(DialogInterface dialog) {

                                    // The text is trimmed before the empty check. Input made only
                                    // of spaces, for example "   ", becomes "" and is rejected
                                    // with a toast, so no download starts.
                                    String s = inputLayout.getEditText().getText().toString().trim();
                                    if(TextUtils.isEmpty(s)) {
                                        Toast.makeText(getActivity(), R.string.skincreator_download_error_empty,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // The counter is raised when the name is accepted, before
                                        // the download result is known.
                                        trackSkinCreated();
                                        loadUsernameSkin(s);
                                    }
                                }

                                @Override
                                public void onCancelClick(DialogInterface dialog) {
                                }
                            });
                            builder.show();
                            break;

                        // Use the built-in humanoid skin template
                        case 1:
                            String skinAsBase64 =
                                    "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAMAAACdt4HsAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAilBMVEUAAADAhGTDiGfFimnGi2rHjGvJjm3MkHDNkXHOknLOlHPQlHTRlXTTmHXTmHbVmnfWm3jXm3nYnHnannzbn33coH7eooDeo4HfpIHip4TjqIXkqYblqYfmqojmrYzor47qsY/rspDstJLttZPutpTvtpXwt5bwuZrxupvyuZjzupnzvJz4x6j////DbO/ZAAAAAXRSTlMAQObYZgAAAAFiS0dELc3aQT0AAAMESURBVFjD7ZbddqNIDISzuxNtYjwWTkzxL5ctB7Zh3v/59gK37UwyCczuZXQOd+KjVN0H1d3dubKiMWuK7Z+iquu/7++WVlEYaUX27SF9TvVBFgMq8657afOHFGUJfVwMqPdd33f7ItmWbVumyWJAw5dhOFmxngDr5R7YwY+sIQmqCunjb5jYNFYBf0mS7tLH5Sbu8qpt22L37T5Za3L/x+wX06ys6xLbbdHY3orn56IqmjpLn4vW6qZ+/hSQNTyReVbVh8PpUOV501pdVDly496a/PPz58swvDSZMXRdOJTF/jiEY5O37fE0BM4A7Lu+Hyy3rhv7rqsLDv+EU416H0I/sPgU0JYM/WBZ2XV933VVzlPXGaqWoe+7GQCzI3ksk+LQdf2LZWlDs6O1hR2HEExnnD+PtkuSbUaS2fe1ZkazUrXas51xpbPGmqZMH9fpDnmxSx6ztt0b0vX3dJttk3lX2glV0cvtU0AVUDnXpc8JQvkGQKhAcZkXUBEF3gAIcSreBRDEPIDouyM4HDNHeK0AJKDnXlWIyCYCNiKisBBMxUNwd07a6H6V704SqiKqIFU2AB1wAzai8OAeXD0Ed1KhCiWvgEiGCEB3yBPpgQxOPgnM3czdPAQnMQFAfqDgiZxeIp9EFaZqULqTgKiICsBfegDZAOT0bAQik51TX7T1xsj3TFypmqmuNlOvGlR+VvrBCLJSY3CarkRUYeIGfe1VCG9NVD2bKLKCkYaViEAUGv4PBXAHoFOf4kMPZKUwg67kxgMfx1dKrwAAF3snw99VMP74MY4q0/mIjtcRSJIgVEGQv/LAx9F9VHfSXUe/+6qv+qqvmlMKuuh1C4PuVHA2QBTUmy0soEPpiwDg9YsCusoCgIIOh9+OgLkjXHbk+Xcf80BcQJ9//bxg4sKJeSDmg08BMSfcrjwFGfPBYgUxD8R8sNiDy8o654PfMvFW0XITbzwJYcYpxO17G+v+k4KYB2I+WOzBRdE5H8wEADE3xDwQ88EsDwgy5oaYB2I++Ln/XxtekpkJjXRyAAAAAElFTkSuQmCC";
                            // The embedded PNG is decoded in two steps: Base64 into raw file
                            // bytes, then BitmapFactory into a Bitmap. The template therefore
                            // needs no file or network access.
                            byte[] skinAsBitmap = Base64.decode(skinAsBase64, Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(skinAsBitmap, 0, skinAsBitmap.length);
                            // The shown label of the chosen row becomes the project name, so the
                            // template project takes the localized text of items[1].
                            String name = items[which];

                            // Does the skin project already exist? Use timestamp if file already exists
                            if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                                LogUtils.log(CreateSkin.class, "Skin with name " +
                                        name + " already exists, appending an ugly timestamp.");
                                // The clash check covers only the plain name. For example, if
                                // "abc.png" exists, the project becomes "abc-" followed by the
                                // current epoch milliseconds.
                                name += "-" + System.currentTimeMillis();
                            }

                            utkActivity.switchFragments(SkinCreatorFragment.newInstance(name, bmp));
                            trackSkinCreated();
                            break;

                        // Use one of the Minecraft random usernames to generate skins from
                        case 2:
                            // The dialog cannot be cancelled and is handed to Ion below, so it
                            // stays up until the list download completes. The callback then closes
                            // it.
                            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.skincreator_random_loading_dialog));
                            progressDialog.show();
                            Ion.with(getActivity()).load(Constants.PROTOCOL + "api.creator.example/skin_templates.txt")
                                    .progressDialog(progressDialog).asString().setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String data) {

                                    // Network callbacks can arrive after the fragment has gone.
                                    // Checking isLiving first stops the dialogs and fragment
                                    // switches below from running on a dead screen.
                                    if (!isLiving())
                                        return;

                                    // Dismiss dialog if it is still shown
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.cancel();

                                    // An exception and an empty body are treated the same way: one
                                    // error alert, and no username is chosen.
                                    if (e != null || TextUtils.isEmpty(data)) {

                                        Helper.showErrorAlert(getActivity(),
                                                getString(R.string.skincreator_random_error), e, true);

                                        return;
                                    }

                                    // Split by line and select one random username
                                    String[] usernames = data.split("\\r?\\n");
                                    // Splitting on an optional carriage return plus a line feed
                                    // accepts both Unix and Windows line endings. String.split
                                    // then drops trailing empty entries.
                                    int usernameCount = usernames.length;
                                    LogUtils.logv(SkinCreatorListFragment.class, "Loaded " + usernameCount + " usernames.");

                                    // A body made only of line breaks, for example "\n\n", passes
                                    // the isEmpty check above but splits into zero entries. This
                                    // check catches that case before the array is indexed.
                                    if (usernames.length <= 0) {
                                        Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_random_error));
                                        return;
                                    }

                                    // The bounds passed are 0 and length - 1. With 10 names, for
                                    // example, they are 0 and 9.
                                    String randomUsername = usernames[NumberUtils.randInt(0, usernames.length - 1)];
                                    LogUtils.log(SkinCreatorListFragment.class, "Random username: " + randomUsername);
                                    Toast.makeText(getActivity(), getString(R.string.skincreator_random_success, randomUsername), Toast.LENGTH_LONG).show();
                                    trackSkinCreated();
                                    // From here the random route follows the same download path as
                                    // a typed username, including the name clash handling.
                                    loadUsernameSkin(randomUsername);
                                }
                            });
                            break;
                    }
                }
            });
            b.show();
        }
    }

    /**
     * Records one created skin in two places: an analytics event, and a stored per-user counter.
     * The counter is read, increased by one and written back, so 4 becomes 5.
     */
    private void trackSkinCreated() {

        UTKApplication.getInstance().getAnalytics2().trackSkinCreated();

        int skinsTotal = UTKApplication.getInstance().getUserTracker().getSkinsCreated();
        UTKApplication.getInstance().getUserTracker().setSkinsCreated(skinsTotal + 1);
    }

    /**
     * Rebuilds the grid from the skin folder contents, sorted newest first. The first call creates
     * the adapter and its click handlers; later calls only swap the adapter's file list. An empty
     * or missing folder shows the "nothing found" text instead of the grid.
     */
    @Override
    public void load() {

        if(!isLiving())
            return;

        // The observer is started before the folder is read, and initFileObserver also creates the
        // folder. A skin written right after this point still triggers another load.
        initFileObserver();

        // Read list of created skins and display them
        File skinFolder = ContentUtil.SKIN_DIRECTORY;

        // The grid is shown only when the folder exists, is a directory and has at least one
        // entry. listFiles returns null for a missing or unreadable folder, so those cases and an
        // empty folder all take the "nothing found" branch.
        if(skinFolder.exists() && skinFolder.isDirectory() && skinFolder.listFiles() != null && skinFolder.listFiles().length > 0) {
            int skinCount = skinFolder.listFiles().length;
            LogUtils.log(SkinCreatorListFragment.class, "Found " + skinCount + " skin projects.");

            tvNothingFound.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // Display found skins as a grid. Clicking on one will open it in the Skin Creator
            File[] files = skinFolder.listFiles();
            // Sorting newest first puts the most recently edited project at grid position 0.
            FileUtils.sortFileArrayByLastModifiedDescending(files);
            ContentListFragment.fixLayout(this, gridView, 5);

            // Now create the adapter
            if(gridView.getAdapter() == null || !(gridView.getAdapter() instanceof BaseAdapter)) {

                // The adapter gets the sorted array wrapped as a list. The click handlers below
                // keep a reference to this adapter, so positions are looked up in its current file
                // list.
                final SkinCreatorAdapter adapter = new SkinCreatorAdapter(getActivity(), Arrays.asList(files));
                SwingBottomInAnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
                animAdapter.setAbsListView(gridView);
                // The plain adapter and the animated wrapper are both built, but only the one
                // chosen by Constants.ENABLE_ANIMATIONS is attached. The update branch below
                // handles either choice.
                gridView.setAdapter(!Constants.ENABLE_ANIMATIONS ? adapter : animAdapter);
                gridView.setSelector(android.R.color.transparent);
                gridView.setFastScrollEnabled(true);
                gridView.setVisibility(View.VISIBLE);

                // Setup click listeners
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped file is opened under its file name with ".png" removed. For
                        // example, "abc.png" opens as project "abc".
                        final File skinFile = adapter.getItem(position);
                        utkActivity.switchFragments(SkinCreatorFragment.newInstance(skinFile.getName().replace(".png", ""), BitmapFactory.decodeFile(skinFile.getAbsolutePath())));
                    }
                });
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The options are listed in a fixed order, and the switch below relies on
                        // it: 0 renames the project, 1 removes it.
                        final String[] options = {
                                getSafeString(R.string.generic_rename),
                                getSafeString(R.string.generic_delete)
                        };
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setCancelable(true);
                        ArrayAdapter<String> adapterLong =
                                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options);
                        b.setAdapter(adapterLong, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int itemId) {

                                switch(itemId) {
                                    case 0:
                                        try {
                                            // CreateSkin builds a project from the file at that
                                            // position. Its InvalidObjectException is shown as an
                                            // error alert instead of being allowed to crash the
                                            // dialog.
                                            new CreateSkin(adapter.getItem(position)).showNameChangeDialog(getActivity());
                                        } catch(InvalidObjectException e) {
                                            Helper.showErrorAlert(getActivity(), "Failed to open Skin, " + e.getLocalizedMessage(), e, true);
                                        }
                                        break;

                                    case 1:
                                        // Deletion goes through the adapter by grid position,
                                        // after which the observer also sees the folder change.
                                        adapter.remove(position);
                                        break;
                                }
                            }
                        });
                        AlertDialog alertDialog = b.show();
                        alertDialog.setCanceledOnTouchOutside(true);
                        // Returning true marks the long press as handled, so the ordinary item
                        // click does not also open the editor.
                        return true;
                    }
                });
            } else {

                // Update current adapter
                final SkinCreatorAdapter customAdapter;
                // When animations are on, the SkinCreatorAdapter sits inside the animation wrapper
                // and has to be unwrapped. Any other adapter type ends the load without changing
                // the grid.
                if(gridView.getAdapter() instanceof SwingBottomInAnimationAdapter)
                    customAdapter = (SkinCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
                else if(gridView.getAdapter() instanceof SkinCreatorAdapter)
                    customAdapter = ((SkinCreatorAdapter) gridView.getAdapter());
                else
                    return;
                // Updating the existing adapter keeps the click handlers from the first load in
                // place. Those handlers read from this same instance, so they see the new list.
                customAdapter.update(Arrays.asList(files));
            }
        } else {
            // An empty or missing folder hides the grid and shows the placeholder text instead.
            LogUtils.log(SkinCreatorListFragment.class, "No skin projects found.");
            tvNothingFound.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    @DebugLog
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent imageReturnedIntent) {

        // Only a successful result carrying a content Uri for the gallery request code 4491, which
        // showSkinPicker uses, is handled. Any other result is left to the base class.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Did we pick an image?
        if(requestCode == 4491 && resultCode == Activity.RESULT_OK &&
                imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
            final Uri imageUri = imageReturnedIntent.getData();
            try {
                // Any failure to read the chosen image from the content resolver is caught by the
                // catch block below and shown as an error alert.
                final Bitmap bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                if(bmp == null) {
                    Helper.showErrorAlert(getActivity(), "Invalid image selected, failed to decode bitmap.");
                    return;
                }

                // Newer skins are 64x64 but old were 64x32 so we allow this for now
                int width = bmp.getWidth();
                // Exactly two sizes pass: 64 by 64 and 64 by 32. Any other size, for example 128
                // by 128 or 32 by 64, shows an error alert quoting the actual width and height.
                int height = bmp.getHeight();

                // Check the size of image, should be 64:64 pixels or old on 64:32
                if(width == 64 && height == 64) {
                    LogUtils.log(SkinCreatorListFragment.class, "Picked skin is in the new format");
                } else if(width == 64 && height == 32) {
                    LogUtils.log(SkinCreatorListFragment.class, "Picked skin is in the old format");
                } else {
                    Helper.showErrorAlert(getActivity(), "Invalid skin format, the skin should have a size " +
                            "of 64x64 or 64x32 instead of " + width + "x" + height, null, true);
                    return;
                }

                // If all was fine open Skin Creator with image data
                String name = "My-Skin";
                // Gallery imports always start as "My-Skin". If that file already exists, a
                // timestamp is appended, the same way as in the other creation routes.
                if (new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) name += "-" + System.currentTimeMillis();
                utkActivity.switchFragments(SkinCreatorFragment.newInstance(name, bmp));
            } catch(Exception e) {
                LogUtils.log(SkinCreatorListFragment.class, "Failed to pick Skin", e);
                Helper.showErrorAlert(getActivity(), "Failed to pick Skin", e, true);
            }
        }
    }

    /**
     * Builds one list dialog with two fixed rows followed by every installed skin. Each row then
     * leads either to the gallery, to a file browser, or straight into the editor.
     */
    private void showSkinPicker() {

        // The list holds Objects because it mixes String rows with LocalSkin entries. ArrayAdapter
        // shows each row through its toString.
        ArrayList<Object> availableSkins = new ArrayList<>();
        LocalSkin[] skinsArray = ContentUtil.getSkins();
        int skinCount = skinsArray.length;
        // The two fixed rows take positions 0 and 1, so an installed skin at index k in skinsArray
        // appears at position k + 2. For example, with three skins, position 4 is skinsArray[2].
        availableSkins.add(getString(R.string.skincreator_pick_dialog_gallery));
        availableSkins.add(getString(R.string.skincreator_pick_dialog_sdcard));
        availableSkins.addAll(Arrays.asList(skinsArray));
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Select a " + AddContentTabs.CONTENT_TITLES[4]);
        b.setCancelable(true);
        ArrayAdapter<Object> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, availableSkins);
        b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemId) {

                if(!isLiving())
                    return;

                // startActivityForResult is called with code 4491, so the result reaches
                // onActivityResult above. If no app can handle the chooser,
                // ActivityNotFoundException is caught and a toast is shown.
                if(itemId == 0) {
                    try {
                        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        galleryIntent.setType("image/*");
                        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.skincreator_pick_dialog_title)), 4491);
                    } catch(final ActivityNotFoundException e) {
                        LogUtils.log(SkinCreatorListFragment.class, "No Activity to use to pick skin found.", e);
                        Toast.makeText(getActivity(), "No gallery app to pick skin found", Toast.LENGTH_LONG).show();
                    }
                } else if(itemId == 1) {

                    // The file browser opens at the external storage root. Its picked file is
                    // checked for existence and size before the editor opens.
                    PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File file) {

                            // A path that no longer exists, or that is a directory, is rejected
                            // before any image size is read.
                            if(!file.exists() || !file.isFile()) {
                                Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_pick_error_invalid));
                                return;
                            }

                            // Validate Skin size
                            Pair<Integer, Integer> size = ImageUtils.getBitmapSizeFromFile(file);

                            // Skins must be 64x64 or 64x32, as from the gallery (the editor would blank any other size)
                            if(size.first != 64 || (size.second != 64 && size.second != 32))
                                Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_pick_error_invalid_image_size, size.first, size.second));
                            else
                                utkActivity.switchFragments(SkinCreatorFragment.newInstance(file.getName().replace(".png", ""), BitmapFactory.decodeFile(file.getAbsolutePath())));
                        }
                    });
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    // Any position from 2 up is an installed skin, so the cast matches what was
                    // added to the list. The skin's own name is used as the project name.
                    final LocalSkin skinFile = (LocalSkin) availableSkins.get(itemId);
                    utkActivity.switchFragments(SkinCreatorFragment.newInstance(skinFile.getName(), BitmapFactory.decodeFile(skinFile.getFile().getAbsolutePath())));
                }
            }
        });
        b.show();
    }

    /**
     * Downloads the skin image for a username and opens it in the editor. A progress dialog stays
     * up until the callback runs, then the name clash rule is applied.
     */
    private void loadUsernameSkin(final String username) {

        LogUtils.log(SkinCreatorListFragment.class, "Loading skin from username: " + username);
        // The dialog is not cancellable, so the user waits for the request to finish. The callback
        // closes it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.skincreator_download_dialog));
        progressDialog.show();
        // The username is URL-encoded so spaces or symbols cannot break the query string. noCache()
        // forces a fresh fetch, so a changed skin for the same name is picked up.
        Ion.with(getActivity()).load("http://minecraft.tools/en/skins/getskin.php?name=" + Uri.encode(username))
                .progressDialog(progressDialog).noCache().asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bmp) {

                // As with the other asynchronous callbacks, a result that arrives after the
                // fragment has gone is dropped.
                if(!isLiving())
                    return;

                // Dismiss dialog if it is still shown
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.cancel();

                // There are three outcomes: a Bitmap with no error opens the editor; an exception
                // shows an alert that includes it; no exception and no Bitmap shows a plain
                // download error.
                if(e == null && bmp != null) {

                    String name = username;

                    // Does the skin project already exist? Use timestamp if file already exists
                    if(new File(ContentUtil.SKIN_DIRECTORY, name + ".png").exists()) {
                        LogUtils.log(CreateSkin.class, "Skin with name " + name + " already exists, appending an ugly timestamp.");
                        // The username is used as the project name. If "abc.png" exists, for
                        // example, the download opens as "abc-" followed by the current
                        // milliseconds.
                        name += "-" + System.currentTimeMillis();
                    }

                    utkActivity.switchFragments(SkinCreatorFragment.newInstance(name, bmp));
                } else if(e != null)
                    Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_download_error), e, true);
                else
                    Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_download_error));
            }
        });
    }

    /**
     * Creates at most one watcher at a time on the skin folder. Any listed change there, whether a
     * file is created, written, deleted, moved or has its attributes changed, triggers a new load.
     */
    private void initFileObserver() {

        // Setup observer if not yet done to listen for changes to the skin project folder
        if(observer == null) {
            // The folder is made first: a watcher on a missing folder would never report the first skin.
            ContentUtil.SKIN_DIRECTORY.mkdirs();
            // The watcher is kept in the field, so onPause can stop it and the null check above
            // prevents a second one.
            observer = new FileObserver(ContentUtil.SKIN_DIRECTORY.getAbsolutePath()) {
                @Override
                public void onEvent(int event, final String file) {
                    if(event == FileObserver.DELETE || event == FileObserver.DELETE_SELF ||
                            event == FileObserver.CLOSE_WRITE || event == FileObserver.CREATE ||
                            event == FileObserver.MODIFY || event == FileObserver.ATTRIB ||
                            event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO) {
                        LogUtils.logv(SkinCreatorListFragment.class, "FileObserver triggered with event " + event + " for file: " + file);
                        // FileObserver calls onEvent on its own background thread, and load
                        // updates views, so the reload is posted to the UI thread.
                        utkActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                load();
                            }
                        });
                    }
                }
            };
            // Watching starts only after the folder has been created above, so the first skin
            // saved into a new folder is also reported.
            observer.startWatching();
        }
    }
}
