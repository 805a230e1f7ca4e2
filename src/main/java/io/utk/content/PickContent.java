/*
 * Shows a folder browser as an AlertDialog with a ListView. showDialog builds the adapter, list
 * and dialog, then open() fills entries and the adapter side by side, so each row is backed by the
 * File at the same index. Tapping a folder calls open() again; tapping a file dismisses the dialog
 * and passes the file to the listener. open() uses the adapter and dialog, so it only works after
 * showDialog has created them.
 */
package io.utk.content;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A small file browser in a dialog: folders open in place, a tapped file is handed to the listener
 * and closes the dialog. Callers check the picked file themselves.
 */
public class PickContent {
    private PickerListener listener;
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private File currentDir;
    /**
     * Kept in step with the adapter's labels; cleared and refilled on every open().
     */
    private final List<File> entries = new ArrayList<>();

    public interface PickerListener {
        void filePicked(File file);
    }

    /**
     * With no listener set, picking a file only closes the dialog.
     */
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    public void showDialog(Context context, File startDir) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    open(file);
                } else {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.filePicked(file);
                    }
                }
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        // Filling the list before show() means the dialog opens with its rows and title already
        // set.
        open(startDir);
        dialog.show();
    }

    /**
     * Lists a folder: a ".." row to go up (unless at the top), then folders, then files, each
     * sorted by name.
     */
    private void open(File dir) {
        currentDir = dir;
        entries.clear();
        adapter.clear();
        File parent = dir.getParentFile();
        // The ".." row is left out at the filesystem root and when the parent cannot be read.
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            adapter.add("..");
        }
        // listFiles gives null for an unreadable folder; then only the ".." row is shown.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Example: [b.txt, Apps, a.txt] sorts to [Apps, a.txt, b.txt]: folders first,
                    // then names compared without regard to case.
                    if (f1.isDirectory() != f2.isDirectory()) {
                        return f1.isDirectory() ? -1 : 1;
                    }
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            for (File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        dialog.setTitle(currentDir.getAbsolutePath());
    }
}
