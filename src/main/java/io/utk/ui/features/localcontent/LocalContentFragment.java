/*
 * Shows the on-device content of one type (maps, mods, servers, skins or texture packs) as a list
 * and lets the user open or delete entries. The type number is set by newInstance, kept across
 * recreation through the saved state, and picks which loader fills the list in refreshList.
 * refreshList runs when the view is created, on every resume and after a delete ends, each time
 * building a fresh list, adapter and click listeners. Taps and long presses go to a per-type
 * handler. Deletion is confirmed in a dialog, then runs on a background thread behind a progress
 * dialog, one delete at a time, and onDestroy stops a delete still running.
 */
package io.utk.ui.features.localcontent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ProgressDialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rx.Completable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class LocalContentFragment extends Fragment {
    private UTKActivity utkActivity;
    private ListView listView;
    /**
     * One of 1, 2, 4, 5 or 6 picks a loader; any other value leaves the list empty.
     */
    private int contentType;
    private ProgressDialog deleteProgressDialog;
    /**
     * Set when a delete starts. While it is still subscribed, further delete requests are refused,
     * and onDestroy unsubscribes it.
     */
    private Subscription deleteSubscription;
    /**
     * Shared by the adapter and both click listeners, which look items up by position. refreshList
     * reassigns it, so the listeners read the same list the current adapter shows.
     */
    private ArrayList<? extends LocalContent> contentList;

    public static LocalContentFragment newInstance(int contentType) {
        LocalContentFragment fragment = new LocalContentFragment();
        // Sets the field directly rather than through fragment arguments, so after recreation the
        // value comes back only through the key written in onSaveInstanceState.
        fragment.contentType = contentType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utkActivity = (UTKActivity) getActivity();

        // Restores the saved type. Without it, a recreated fragment would keep the int default 0,
        // which matches no loader and shows an empty list.
        if (savedInstanceState != null && savedInstanceState.containsKey("AddContentTabs:ContentType")) {
            contentType = savedInstanceState.getInt("AddContentTabs:ContentType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_basic_list, container, false);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.layout_background));
        listView = (ListView) view.findViewById(android.R.id.list);

        // The list view has to be looked up first, because refreshList sets the adapter and
        // listeners on it.
        refreshList();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("AddContentTabs:ContentType", contentType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing keeps a running delete's callbacks from showing dialogs or reloading the
        // list for a fragment that is being destroyed.
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume picks up content added or removed while the fragment was not in
        // front.
        refreshList();
    }

    private void refreshList() {
        // Either branch leaves an empty list. It stays in place when the type matches no case
        // below, and each matching case replaces it with a new list.
        if (contentList != null && !contentList.isEmpty()) {
            contentList.clear();
        } else {
            contentList = new ArrayList<>();
        }

        // content types: 1 maps, 2 mods, 4 servers, 5 skins, 6 texture packs
        try {
            switch (contentType) {
                case 1:
                    // Each loader's array is copied into a new ArrayList because the fixed-size
                    // list from Arrays.asList would throw on the clear call of the next reload.
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMaps()));
                    break;
                case 2:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getMods()));
                    break;
                case 4:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getServers()));
                    break;
                case 5:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getSkins()));
                    break;
                case 6:
                    contentList = new ArrayList<>(Arrays.asList(ContentUtil.getTexturePacks()));
                    break;
            }
        } catch (NullPointerException e) {
            // A NullPointerException while loading leaves an empty list, which gets a fresh
            // adapter and listeners below.
            LogUtils.log(LocalContentFragment.class, "Loading content type " + contentType + " failed", e);
            contentList = new ArrayList<>();
        }

        final LocalContentAdapter localContentAdapter = new LocalContentAdapter(getActivity(),
                contentList);
        final BaseAdapter adapter;

        // With animations on, the adapter is wrapped in the library's animation adapter, which
        // must be given the list view through setAbsListView before it is set on the list.
        if (Constants.ENABLE_ANIMATIONS) {
            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter =
                    new SwingBottomInAnimationAdapter(localContentAdapter);

            swingBottomInAnimationAdapter.setAbsListView(listView);
            adapter = swingBottomInAnimationAdapter;
        } else {
            adapter = localContentAdapter;
        }

        // A transparent selector hides the default highlight on pressed rows.
        listView.setSelector(android.R.color.transparent);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes contentList directly. Dispatch goes by each item's own
                // type, and each case casts to the model class that goes with that type number.
                final LocalContent content = contentList.get(position);

                switch (content.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) content, false);
                        break;
                    case 2:
                        handleModClick((LocalMod) content, false);
                        break;
                    case 4:
                        handleServerClick((LocalServer) content, false);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) content, false);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) content, false);
                        break;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final LocalContent content = contentList.get(position);

                switch (content.getContentType()) {
                    case 1:
                        handleMapClick((LocalMap) content, true);
                        break;
                    case 2:
                        handleModClick((LocalMod) content, true);
                        break;
                    case 4:
                        handleServerClick((LocalServer) content, true);
                        break;
                    case 5:
                        handleSkinClick((LocalSkin) content, true);
                        break;
                    case 6:
                        handleTexturePackClick((LocalTexturePack) content, true);
                        break;
                }

                // Returning true consumes the long press, so the short-click listener does not
                // also fire for the same touch.
                return true;
            }
        });
    }

    private void handleMapClick(final LocalMap map, final boolean isLongClick) {
        // The map folder's size is summed recursively on the calling thread before the dialog
        // appears, and it becomes the dialog title.
        final String mapSize = NumberUtils.getHumanReadableByteCount(
                FileUtils.getDirectorySizeRecursive(map.getFile()),
                true);

        // Option order matters: index 0 is play and index 1 is delete, matching the cases in the
        // click listener below.
        final String[] options = new String[] {
                getString(R.string.local_content_play),
                getString(R.string.local_content_delete_from_device)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mapSize);
        builder.setCancelable(true);
        builder.setAdapter(
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // Play launches the game only when it is installed; otherwise a
                                // short toast is shown and nothing is opened.
                                if(AppUtils.isMinecraftPEInstalled(getActivity())) {
                                    AppUtils.open(getActivity(), "com.mojang.minecraftpe");
                                }else {
                                    Toast.makeText(getActivity(), "Minecraft PE not installed", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:
                                showDeleteDialog(map);
                                break;
                        }
                    }
                }
        );

        // show returns the dialog, which lets a tap outside it dismiss it.
        builder.show().setCanceledOnTouchOutside(true);
    }

    private void handleModClick(final LocalMod mod, final boolean isLongClick) {
        // Mods respond only to a long press, which offers deletion; a short tap does nothing.
        if (isLongClick) {
            showDeleteDialog(mod);
        }
    }

    private void handleServerClick(final LocalServer server, final boolean isLongClick) {
        // A long press offers to delete the server entry; a short tap calls the server's open with
        // the hosting activity.
        if (isLongClick) {
            showDeleteDialog(server);
        } else {
            server.open(utkActivity);
        }
    }

    private void handleSkinClick(final LocalSkin skin, final boolean isLongClick) {
        // As with mods, only a long press does anything.
        if (isLongClick) {
            showDeleteDialog(skin);
        }
    }

    private void handleTexturePackClick(final LocalTexturePack texturePack,
                                        final boolean isLongClick) {
        if (isLongClick) {
            showDeleteDialog(texturePack);
        } else {
            // A short tap only tells the user how to delete, since texture packs have no open
            // action here.
            Toast.makeText(getActivity(), "Long press to delete this texture pack",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showDeleteDialog(final LocalContent content) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        // The item's name fills the placeholder in both the title string and the body string.
        builder.setTitle(getString(R.string.local_content_delete_title, content.getName()));
        builder.setContent(getString(R.string.local_content_delete_body, content.getName()));
        builder.setPositiveText(R.string.generic_delete);
        builder.setPositiveColor(getResources().getColor(R.color.holo_red_light));
        builder.setNegativeText(R.string.generic_cancel);

        builder.setClickListener(
                new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(final DialogInterface dialogInterface) {
                        // Only the file is passed on; deletion and the list reload happen in
                        // deleteInBackground.
                        deleteInBackground(content.getFile());
                    }

                    @Override
                    public void onCancelClick(final DialogInterface dialogInterface) {
                        // do nothing
                    }
                }
        );

        builder.show();
    }

    private void deleteInBackground(final File file) {
        // Only one delete runs at a time. While the previous subscription is still active, this
        // request is logged and dropped, not queued.
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            LogUtils.log(LocalContentFragment.class,
                    "Delete process for " + String.valueOf(file) + " already in progress");
            return;
        }

        final Action1<? super Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Failures, including an exception thrown by deleteRecursiveOrThrow, are shown in
                // an error alert along with the throwable.
                Helper.showErrorAlert(getActivity(),
                        getString(R.string.local_content_delete_fail), throwable, true);
            }
        };

        final Action0 onComplete = new Action0() {
            @Override
            public void call() {
                Toast.makeText(getActivity(), R.string.local_content_delete_success,
                        Toast.LENGTH_LONG).show();
            }
        };

        // The deletion runs on the io scheduler. observeOn moves the later hooks and callbacks,
        // including the terminate hook and the toast or alert, onto the main thread, where UI work
        // is allowed.
        deleteSubscription = Completable
                .fromCallable(
                        new Callable<Void>() {
                            @Override
                            public Void call() {
                                FileUtils.deleteRecursiveOrThrow(file);
                                // A Callable must return a value, so null stands in for no result.
                                return null;
                            }
                        }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(
                        new Action1<Subscription>() {
                            @Override
                            public void call(Subscription subscription) {
                                // A progress dialog still showing from before is cancelled first
                                // so two are not stacked.
                                if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                                    deleteProgressDialog.cancel();
                                    deleteProgressDialog = null;
                                }

                                deleteProgressDialog = ProgressDialogUtils.show(getActivity(),
                                        R.string.local_content_delete_progress);
                            }
                        }
                )
                .doOnTerminate(
                        new Action0() {
                            @Override
                            public void call() {
                                // Runs on success and on failure alike, so the progress dialog
                                // closes and the list is reloaded from disk, dropping the deleted
                                // item or keeping it if deletion failed.
                                ProgressDialogUtils.cancel(deleteProgressDialog);
                                refreshList();
                            }
                        }
                )
                .subscribe(onError, onComplete);
    }
}
