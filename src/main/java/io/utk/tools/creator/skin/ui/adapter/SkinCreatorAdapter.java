/*
 * Backs a grid of skin files by keeping two parallel lists: the files themselves and a CreateSkin
 * parsed from each one. The constructor and update parse every file. Any file whose parse throws
 * InvalidObjectException is logged and dropped from the file list, so both lists keep the same
 * size and order. getView takes the name and three preview images from the parsed skin, and the
 * relative modified time from the file at the same position.
 */
package io.utk.tools.creator.skin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import hugo.weaving.DebugLog;

import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.SkinPreview;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SkinCreatorAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;

	/**
	 * Same order and length as skins: index i in one always matches index i in the other.
	 */
	private ArrayList<File> skinFiles;
	private ArrayList<CreateSkin> skins;
	private ViewHolder viewHolder;

	public SkinCreatorAdapter(Context context, List<File> files) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		// Copied into a new list so that dropping unparsable files does not change the caller's
		// list.
		this.skinFiles = new ArrayList<>(Arrays.asList(files
				.toArray(new File[0])));
		this.skins = new ArrayList<>();
		for (File file : files) {
			try {
				this.skins.add(new CreateSkin(file));
			} catch (InvalidObjectException e) {
				String path = file.getAbsolutePath();
				LogUtils.log(SkinCreatorAdapter.class,
						"Failed to add " + path, e);
				// Dropping the file keeps skinFiles aligned with skins, which never received an
				// entry for it.
				this.skinFiles.remove(file);
			}
		}
	}

	@DebugLog
	public void remove(int position) {
		// Deletes the file on disk and drops it from both lists. A file that no longer exists is
		// dropped without a delete attempt. Only a failed delete of an existing file keeps the
		// entry and shows an error.
		File file = skinFiles.get(position);
		if (file.exists() && !file.delete()) {
			String path = file.getAbsolutePath();
			LogUtils.log(SkinCreatorAdapter.class,
					"Failed to delete Skin (" + path + ")");
			Toast.makeText(context,
					"Failed to delete Skin (" + file.getAbsolutePath() + ")",
					android.widget.Toast.LENGTH_LONG).show();
		} else {
			skinFiles.remove(position);
			skins.remove(position);
			notifyDataSetChanged();
		}
	}

	@DebugLog
	public void update(List<File> files) {
		// Replaces both lists wholesale instead of merging, so entries from the previous listing
		// disappear.
		this.skinFiles = new ArrayList<>(files);
		this.skins = new ArrayList<>();
		for (File file : files) {
			try {
				this.skins.add(new CreateSkin(file));
			} catch (InvalidObjectException e) {
				String path = file.getAbsolutePath();
				LogUtils.log(SkinCreatorAdapter.class,
						"Failed to add " + path, e);
				this.skinFiles.remove(file);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return skinFiles.size();
	}

	@Override
	public File getItem(int position) {
		return skinFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// File.hashCode is derived from the path, so the id follows the file's path rather than
		// its position.
		return skinFiles.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads skins and skinFiles at the same index, which relies on the two lists staying
		// parallel.
		final CreateSkin skin = skins.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_create_skin,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.list_item_create_skin_name);
			viewHolder.tvLastModified = (TextView) convertView
					.findViewById(R.id.list_item_create_skin_date);
			viewHolder.ivPreview1 = (ImageView) convertView
					.findViewById(R.id.list_item_create_skin_preview_1);
			viewHolder.ivPreview2 = (ImageView) convertView
					.findViewById(R.id.list_item_create_skin_preview_2);
			viewHolder.ivPreview3 = (ImageView) convertView
					.findViewById(R.id.list_item_create_skin_preview_3);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries its holder as the view tag, which avoids repeated
			// findViewById calls.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvName.setText(skin.getName());
		viewHolder.tvLastModified.setText(TimeAgo.using(skinFiles.get(position)
				.lastModified()));
		// The front, right and back previews go into image slots 1, 2 and 3 respectively.
		viewHolder.ivPreview1.setImageDrawable(ImageUtils.getPixelArtDrawable(
				context, SkinPreview.getFront(skin, true)));
		viewHolder.ivPreview2.setImageDrawable(ImageUtils.getPixelArtDrawable(
				context, SkinPreview.getRight(skin, true)));
		viewHolder.ivPreview3.setImageDrawable(ImageUtils.getPixelArtDrawable(
				context, SkinPreview.getBack(skin, true)));
		return convertView;
	}

	private static class ViewHolder {
		private TextView tvName;
		private TextView tvLastModified;
		private ImageView ivPreview1;
		private ImageView ivPreview2;
		private ImageView ivPreview3;
	}

}
