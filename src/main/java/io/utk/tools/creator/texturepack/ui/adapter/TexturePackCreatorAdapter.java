/*
 * Backs a list of texture pack folders: each row shows the folder name, how long ago it was
 * modified and, when present, its pack_icon.png. The adapter keeps its own copy of the file list;
 * update replaces the whole copy and remove drops one entry. A folder still on disk is removed by
 * a background task that deletes it recursively and only then drops the entry on the main thread.
 * A failed delete keeps the row and reports the path in a log line and a toast.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TexturePackCreatorAdapter extends BaseAdapter {

    private Context context;
    /**
     * A private copy of the caller's list, so later changes to that list reach the adapter only
     * through update.
     */
    private ArrayList<File> texturePackFiles;
    private LayoutInflater inflater;

    public TexturePackCreatorAdapter(Context context, List<File> texturePackFiles) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.texturePackFiles = new ArrayList<>(texturePackFiles);
    }

    @DebugLog
    public void remove(int position) {
        // Indices at or past the end are ignored. A file already gone from disk is dropped at
        // once; otherwise the row stays until the background delete reports success.
        if (texturePackFiles != null && position < texturePackFiles.size()) {
            File toDelete = getItem(position);
            if (!toDelete.exists()) {
                texturePackFiles.remove(toDelete);
                notifyDataSetChanged();
            } else {
                new Delete().execute(toDelete);
            }
        }
    }

    /**
     * Deletes off the main thread; onPostExecute then changes the list and notifies the view on
     * the main thread.
     */
    private class Delete extends AsyncTask<File, String, Boolean> {

        File texturePack;

        @Override
        protected Boolean doInBackground(File... params) {
            // Kept in a field so onPostExecute knows which entry to remove or which path to
            // report.
            texturePack = params[0];
            return FileUtils.deleteRecursive(texturePack);
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            if (deleted) {
                // Removes by equality rather than position, so the right entry goes even if the
                // list changed during the delete.
                texturePackFiles.remove(texturePack);
                notifyDataSetChanged();
            } else {
                String msg = "Failed to delete Texture Pack (" + texturePack.getAbsolutePath() + ")";
                LogUtils.log(TexturePackCreatorAdapter.class, msg);
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @DebugLog
    public void update(List<File> texturePackFiles) {
        this.texturePackFiles = new ArrayList<>(texturePackFiles);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return texturePackFiles.size();
    }

    @Override
    public File getItem(int index) {
        return texturePackFiles.get(index);
    }

    @Override
    public long getItemId(int index) {
        return texturePackFiles.get(index).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        File toLoad = getItem(position);
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_create_texturepack, parent, false);
            holder = new ViewHolder();

            holder.tvName = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_name);
            holder.tvLastModified = (TextView) convertView.findViewById(R.id.list_item_create_texturepack_date);
            holder.ivPreview = (ImageView) convertView.findViewById(R.id.list_item_create_texturepack_preview_iv);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(toLoad.getName());
        holder.tvLastModified.setText(TimeAgo.using(toLoad.lastModified()));

        File packIcon = new File(toLoad, "pack_icon.png");
        // Check if icon exists
        if (packIcon.exists() && packIcon.isFile() && packIcon.length() > 0) {
            holder.ivPreview.setVisibility(View.VISIBLE);
            // Load icon into view
            Picasso.get().load(packIcon).fit().into(holder.ivPreview);
        } else {
            // Clears any image a recycled row still holds before hiding the view.
            holder.ivPreview.setImageResource(0);
            holder.ivPreview.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        private TextView tvName, tvLastModified;
        private ImageView ivPreview;
    }
}
