/*
 * Lists saved texture pack projects from the projects directory in a grid and offers two ways to
 * start editing: opening an existing pack, either from a storage file picker or from the installed
 * packs, or creating a new project from a downloaded template. Every path ends by handing a File,
 * and for new projects also a name, to TexturePackCreatorFragment through
 * utkActivity.switchFragments. load() runs on each onResume and after a rename or delete from the
 * long-press menu, and it reuses the grid's adapter once one is set. A new project is a folder
 * named from the cleaned user input; the template zip is downloaded into it, and the folder is
 * deleted again if the download fails.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.koushikdutta.ion.builder.Builders;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.content.PickContent;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.tools.creator.texturepack.ui.adapter.TexturePackCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.AdUtils;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Registers itself as the click listener of its own two buttons; onClick tells them apart by view
 * id.
 */
public class TexturePackCreatorListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned in init(); onClick() and load() dereference these views, so they rely on init()
     * having run first.
     */
    private Button btnOpen, btnNew;
    private TextView tvNothingFound;
    private GridView gridView;

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.texturescreator_list_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        if (menu == null) return;
        // itemSearch comes from the base class's super.addMenuItems call; on this screen it is
        // hidden and disabled, and nothing happens when the menu or the item is null.
        if (itemSearch == null) return;
        itemSearch.setEnabled(false);
        itemSearch.setVisible(false);
    }

    @Override
    public int actionBarColor() {
        return 0xFF3D5AFE;
    }

    @Override
    public boolean overrideBackPress() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        AdUtils.showSomeAds(getActivity(), 7);
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_create_texturepack_list, container, false);
        btnOpen = v.findViewById(R.id.layout_create_texturepack_list_open);
        btnNew = v.findViewById(R.id.layout_create_texturepack_list_new);
        tvNothingFound = v.findViewById(R.id.layout_create_texturepack_tv_nothing_found);
        gridView = v.findViewById(R.id.gridView);

        // The info text comes from a string resource and is set as HTML through ViewUtils, so
        // markup in that resource is applied rather than shown literally.
        ViewUtils.setTextViewHTML((TextView) v.findViewById(R.id.layout_create_texturepack_tv_info), getString(R.string.texturescreator_list_info_template_source));

        // ViewUtils.ripple returns the button itself, so the click listener can be chained on;
        // both buttons route to onClick(View) below.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);
        ViewUtils.ripple(btnNew).setOnClickListener(this);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies ContentListFragment's grid layout to this grid for the new configuration, as
        // load() also does before filling it.
        ContentListFragment.fixLayout(this, gridView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so projects created, renamed or deleted on other screens show
        // up when the user returns here.
        load();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Open shows the picker of existing packs, while New starts the template download flow.
        if (view.getId() == btnOpen.getId())
            showTexturePackPicker();
        else if (view.getId() == btnNew.getId())
            showTemplateTexturePackPicker();
    }

    @Override
    public void load() {
        // Does nothing when isLiving() is false, which guards against touching views or the
        // activity at the wrong time.
        if (!isLiving()) return;

        final File dir = ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS;
        // listFiles() returns null when the path cannot be listed, so that check runs before the
        // length check; an empty or missing directory shows the "nothing found" text instead of
        // the grid.
        if (!dir.exists() || !dir.isDirectory() || dir.listFiles() == null || dir.listFiles().length <= 0) {
            LogUtils.log(TexturePackCreatorListFragment.class, "No projects found.");
            tvNothingFound.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            return;
        }

        final int amount = dir.listFiles().length;
        LogUtils.log(TexturePackCreatorListFragment.class, "Found " + amount + " projects.");

        tvNothingFound.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        File[] files = dir.listFiles();
        // Sorted by last-modified time, newest first, so the most recently changed project appears
        // at the top of the grid.
        FileUtils.sortFileArrayByLastModifiedDescending(files);

        ContentListFragment.fixLayout(TexturePackCreatorListFragment.this, gridView);

        // After the first load, the grid already holds either the animation wrapper or the raw
        // adapter, depending on Constants.ENABLE_ANIMATIONS. The TexturePackCreatorAdapter is
        // unwrapped and given the new file list, which keeps the click listeners set below bound
        // to that same adapter. Any other adapter type leaves the grid untouched.
        if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
            TexturePackCreatorAdapter texturePackCreatorAdapter = null;
            if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                texturePackCreatorAdapter = (TexturePackCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter();
            } else if (gridView.getAdapter() instanceof TexturePackCreatorAdapter) {
                texturePackCreatorAdapter = (TexturePackCreatorAdapter) gridView.getAdapter();
            } else return;
            texturePackCreatorAdapter.update(Arrays.asList(files));
            return;
        }
        // First load only. The click listeners below capture this adapter; later loads update it
        // in place, so adapter.getItem(position) keeps matching what the grid shows.
        final TexturePackCreatorAdapter adapter = new TexturePackCreatorAdapter(getActivity(), Arrays.asList(files));
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        // The animation wrapper is built and bound to the grid even when animations are off; in
        // that case only the raw adapter is set.
        animationAdapter.setAbsListView(gridView);
        gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
        gridView.setSelector(android.R.color.transparent);
        gridView.setVisibility(View.VISIBLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap opens the project folder in the editor. The name is null here, unlike the
                // template path, which passes the typed name.
                utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, adapter.getItem(position)));
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The order of these options fixes the switch below: index 0 renames and index 1
                // deletes.
                final String[] options = new String[]{
                        getSafeString(R.string.generic_rename),
                        getSafeString(R.string.generic_delete)
                };
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                File file = adapter.getItem(position);
                                // The project name passed in is the folder's own name.
                                final CreateTexturePack createTexturePack = new CreateTexturePack(file.getName(), file);
                                // Renaming needs a loaded project; a project folder loads in place.
                                try {
                                    createTexturePack.load();
                                    createTexturePack.showNameChangeDialog(getActivity()).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            load();
                                        }
                                    });
                                } catch (Exception e) {
                                    Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_rename_error), e, true);
                                }
                                break;
                            case 1:
                                // Deletion is done by the adapter at this position; the load()
                                // after the switch then re-reads the directory.
                                adapter.remove(position);
                                break;
                        }
                        // The list reloads after every choice; after a rename it reloads again
                        // when the rename dialog closes.
                        load();
                    }
                });
                // The menu can be dismissed with back or by tapping outside it, and nothing
                // changes in that case.
                builder.show().setCanceledOnTouchOutside(true);
                return true;
            }
        });
    }

    private void showTexturePackPicker() {
        // Row 0 is the fixed "pick from storage" entry, followed by the installed packs' names in
        // the same order as localTexturePacks.
        final ArrayList<String> arrayList = new ArrayList<>();
        final LocalTexturePack[] localTexturePacks = ContentUtil.getTexturePacks();

        final int texturePacks = localTexturePacks.length;

        arrayList.add(getString(R.string.texturescreator_pick_sdcard));
        for (LocalTexturePack localTexturePack : localTexturePacks)
            arrayList.add(localTexturePack.getName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.texturescreator_pick_title);
        builder.setCancelable(true);
        builder.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, arrayList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                if (position == 0) {
                    final PickContent pickContent = new PickContent();
                    pickContent.setListener(new PickContent.PickerListener() {
                        @Override
                        public void filePicked(File file) {
                            // The storage picker accepts only an existing regular file, so a
                            // picked directory is rejected with an error.
                            if (!file.exists() || !file.isFile()) {
                                Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_pick_error_invalid));
                                return;
                            }
                            utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, file));
                        }
                    });
                    // Browsing starts at the root of external storage.
                    pickContent.showDialog(getActivity(), Environment.getExternalStorageDirectory());
                } else {
                    // Entry 0 is the file-picker row, so every other position is a listed pack;
                    // the list and the pack array stay aligned only because that row is added
                    // first. The pack's zip or folder opens as it is.
                    final File file = localTexturePacks[position - 1].getFile();
                    // Only existence is checked here, so both a zip file and a pack folder are
                    // accepted.
                    if (file.exists()) {
                        utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(null, file));
                        return;
                    }
                    Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_pick_error_invalid));
                }
            }
        });
        builder.show();
    }

    private void showTemplateTexturePackPicker() {
        if (!isLiving()) return;
        // Each press of New records an analytics event carrying the installed game package's
        // version code as a string.
        final Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("version_code", String.valueOf(AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe")));
        UTKApplication.getInstance().trackEvent("mc_version", analyticsBundle);

        // If the package is not installed, both version checks are skipped and the last line of
        // this method picks the template. If it is installed below the lowest threshold, an error
        // is shown and nothing is downloaded.
        if (AppUtils.isInstalled(getActivity(), "com.mojang.minecraftpe") && AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") < 871000500) {
            final int versionCode = AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe");
            LogUtils.log(TexturePackCreatorListFragment.class, "Installed Minecraft PE is too old. Version code: " + versionCode);
            Helper.showErrorAlert(getActivity(), getSafeString(R.string.texturescreator_list_error_minecraft_outdated));
            return;
        }

        // For installed version codes below 871120004, the branches are tested from the highest
        // threshold down, and the first match picks the number formatted into the template URL.
        // For example, 871060000 fails >= 871080000 but passes >= 871050004, so 8 is used. The
        // last branch always matches here, because lower codes already returned above.
        if (AppUtils.isInstalled(getActivity(), "com.mojang.minecraftpe") && AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") < 871120004) {
            if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871080000) {
                showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 180));
            } else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871050004) {
                showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 8));
            } else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871020800) {
                showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 6));
            } else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871020500) {
                showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 5));
            } else if (AppUtils.getVersionCode(getActivity(), "com.mojang.minecraftpe") >= 871000500) {
                showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 2));
            }
            return;
        }
        // Reached when the package is not installed or its version code is at least 871120004; the
        // threshold value itself is formatted into the URL.
        showNamePicker(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_GET_TEMPLATE_TEXTUREPACK, 871120004));

    }

    /**
     * Asks for a project name and then downloads templateUrl into a new project folder of that
     * name.
     */
    private void showNamePicker(final String templateUrl) {
        final TextInputLayout ilName = new TextInputLayout(getActivity());
        final TextInputEditText editText = new TextInputEditText(getActivity());
        ilName.addView(editText);
        ilName.setHint(getString(R.string.texturescreator_list_name_picker_input_hint));
        ilName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        ilName.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getSafeString(R.string.texturescreator_list_name_picker_title));
        builder.setPositiveColor(-12876154);
        builder.setPositiveText(R.string.generic_ok);
        builder.setNegativeText(getSafeString(R.string.generic_cancel));
        builder.setCustomView(ilName);
        builder.setClickListener(new CustomDialog.ClickListener() {
            @Override
            public void onConfirmClick(final DialogInterface dlg) {
                if (!isLiving()) return;

                // Input is trimmed first, so a name made only of spaces is rejected with a toast
                // before any folder is created.
                if (TextUtils.isEmpty(ilName.getEditText().getText().toString().trim())) {
                    Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_empty, Toast.LENGTH_LONG).show();
                    return;
                }

                // Helper.clean transforms the trimmed text, and the result is both the folder name
                // and the name handed to the editor. The duplicate check runs on this cleaned
                // form, so two inputs that clean to the same name count as duplicates.
                final String name = Helper.clean(ilName.getEditText().getText().toString().trim());
                final File finalOutput = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, name);
                if (finalOutput.exists()) {
                    Toast.makeText(getActivity(), R.string.texturescreator_list_name_picker_error_duplicate, Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder must exist before the download starts, because the zip is written
                // inside it.
                finalOutput.mkdirs();

                // The dialog cannot be cancelled, and Ion drives its progress through
                // progressDialog(...) while the file downloads.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.texturescreator_list_load_template_loading));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.show();
                final Builders.Any.B b = Ion.with(getActivity()).load(templateUrl);
                // Downloads the template to <project>/template.zip, and the callback receives that
                // file or an exception.
                b.progressDialog(progressDialog).write(new File(finalOutput, "template.zip")).setCallback(new FutureCallback<File>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, File template) {
                        // The callback does nothing when the fragment is no longer living by the
                        // time the download finishes.
                        if (!isLiving()) return;
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();
                        // On success, the editor opens with the typed name and the zip, and the
                        // creation is counted. Any other outcome shows an error, with the
                        // exception when there is one, and falls through to the folder deletion
                        // below.
                        if (e == null && template != null) {
                            final String filePath = template.getAbsolutePath();
                            final long size = template.length();
                            LogUtils.log(TexturePackCreatorListFragment.class, "Downloaded file: " + filePath + "; size: " + size);
                            utkActivity.switchFragments(TexturePackCreatorFragment.newInstance(name, template));
                            trackTextureCreated();
                            return;
                        } else if (e != null) {
                            Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_list_load_template_error), e, true);
                        } else {
                            Helper.showErrorAlert(getActivity(), getString(R.string.texturescreator_list_load_template_error));
                        }
                        // Removes the project folder created above so the same name can be chosen
                        // again.
                        FileUtils.deleteRecursive(finalOutput);
                    }
                });

            }

            @Override
            public void onCancelClick(DialogInterface dlg) {
            }
        });
        builder.show();
    }

    private void trackTextureCreated() {
        UTKApplication.getInstance().getAnalytics2().trackTexturePackCreated();
        // Increments the stored count by reading it and writing it back plus one.
        final int created = UTKApplication.getInstance().getUserTracker().getTexturePacksCreated();
        UTKApplication.getInstance().getUserTracker().setTexturePacksCreated(created + 1);
    }

}
