/*
 * Lists the device's image files from the media store in a grid and returns the user's choice to
 * the calling activity. onCreate reads the intent's action once into multiplePick. That flag
 * decides what a tap on the grid does and whether the OK button shows. The image list is loaded at
 * the end of onCreate, after both listeners are set, and is handed to GalleryAdapter in one
 * addAll.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks images from the device's gallery. Intent action "luminous.ACTION_PICK" returns one path in
 * the extra "single_path"; "luminous.ACTION_MULTIPLE_PICK" lets the user tick several and returns
 * them in the String[] extra "all_path". The int extra "color" tints the screen's bar.
 */
public class CustomGalleryActivity extends Activity {
    public static final String ACTION_PICK = "luminous.ACTION_PICK";
    public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";

    private GalleryAdapter adapter;
    private boolean multiplePick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        // Any other action, or no action at all, gives single-pick mode.
        multiplePick = ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
        // Callers that send no color get this default. The same value tints both the action bar
        // and the OK button.
        int color = getIntent().getIntExtra("color", 0xFF3B8686);
        // getActionBar is null when the theme has no action bar, and the tint is then skipped.
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }

        GridView gridView = findViewById(R.id.gallery_grid);
        TextView tvEmpty = findViewById(R.id.gallery_tv_empty);
        Button btnOk = findViewById(R.id.gallery_btn_ok);

        adapter = new GalleryAdapter(this);
        adapter.setMultiplePick(multiplePick);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-pick mode a tap only changes the selection and the activity stays
                // open; the result leaves through the OK button.
                if (multiplePick) {
                    adapter.changeSelection(view, position);
                } else {
                    // The result carries exactly one path and the activity ends at once, so this
                    // mode never needs the OK button hidden below.
                    setResult(RESULT_OK, new Intent().putExtra("single_path", adapter.getItem(position).sdcardPath));
                    finish();
                }
            }
        });

        btnOk.setVisibility(multiplePick ? View.VISIBLE : View.GONE);
        btnOk.setBackgroundColor(color);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of getSelected becomes the order of all_path. An empty selection still
                // returns RESULT_OK, with an empty array.
                ArrayList<CustomGallery> selected = adapter.getSelected();
                String[] paths = new String[selected.size()];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = selected.get(i).sdcardPath;
                }
                setResult(RESULT_OK, new Intent().putExtra("all_path", paths));
                finish();
            }
        });

        // The list is empty, never null, when the query fails or the read permission is missing,
        // and then the empty-state text shows.
        ArrayList<CustomGallery> images = getGalleryImages();
        adapter.addAll(images);
        tvEmpty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The images on the device, newest first; files that are gone are left out.
     */
    @SuppressWarnings("deprecation")
    private ArrayList<CustomGallery> getGalleryImages() {
        ArrayList<CustomGallery> images = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA};
        // The cursor is closed on every exit, including the early return below.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // query may return null; the caller then gets an empty list rather than an exception.
            if (cursor == null) {
                return images;
            }
            // The column index is looked up once, outside the loop, and reused for every row.
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // Media store rows can hold a null path or point at a deleted file or a directory;
                // isFile drops all three.
                if (path != null && new File(path).isFile()) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = path;
                    images.add(item);
                }
            }
        } catch (SecurityException e) {
            // Without the permission to read images the gallery stays empty.
        }
        return images;
    }
}
