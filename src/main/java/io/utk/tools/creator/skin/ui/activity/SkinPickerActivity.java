/*
 * Lists saved skin files newest first in a grid and returns the one the user taps to the calling
 * activity as a result. onStart builds or refreshes the grid each time the activity becomes
 * visible. It reads the skin directory and sorts it, then either hands the files to an adapter
 * already attached to the grid or creates a new adapter, wraps it for the appearance animation and
 * attaches it. The tap listener turns the chosen file into a content URI and finishes with
 * RESULT_OK. An empty or missing directory, or a file that yields no URI, finishes with
 * RESULT_CANCELED.
 */
package io.utk.tools.creator.skin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.util.FileUtils;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.Arrays;

public class SkinPickerActivity extends Activity {

	private GridView gridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		gridView = (GridView) findViewById(R.id.gridView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the application object is not a UTKApplication, analytics and the whole skin
		// listing are skipped and the grid stays empty.
		if (!(getApplication() instanceof UTKApplication)) {
			return;
		}

		UTKApplication.getInstance()
				.getAnalytics()
				.setCurrentScreen(this, getClass().getSimpleName(),
						getClass().getName());

		File directory = ContentUtil.SKIN_DIRECTORY;
		// The directory must exist, be a directory and hold at least one entry; otherwise the else
		// branch cancels and closes the picker.
		if (directory.exists() && directory.isDirectory()
				&& directory.listFiles() != null
				&& directory.listFiles().length > 0) {
			File[] files = directory.listFiles();
			// Sorted newest first, so position 0 is the most recently modified skin.
			FileUtils.sortFileArrayByLastModifiedDescending(files);

			ContentListFragment.fixLayout(this, gridView, 5);

			// Reuse an already attached adapter instead of creating a new one
			if (gridView.getAdapter() != null
					&& gridView.getAdapter() instanceof BaseAdapter) {
				SkinCreatorAdapter adapter;
				// onStart runs again when the activity comes back to the foreground, and the
				// attached adapter may be the animation decorator, so it is unwrapped to reach the
				// SkinCreatorAdapter. Any other BaseAdapter leaves the grid untouched.
				if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
					adapter = (SkinCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView
							.getAdapter()).getDecoratedBaseAdapter();
				} else if (gridView.getAdapter() instanceof SkinCreatorAdapter) {
					adapter = (SkinCreatorAdapter) gridView.getAdapter();
				} else {
					return;
				}
				// Updating in place keeps the click listener valid, because the listener captured
				// this same adapter instance when it was first created.
				adapter.update(Arrays.asList(files));
				return;
			}

			final SkinCreatorAdapter adapter = new SkinCreatorAdapter(this,
					Arrays.asList(files));
			final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(
					adapter);
			// The animation wrapper is given the list view it animates before it is attached.
			animationAdapter.setAbsListView(gridView);
			gridView.post(new Runnable() {
				@Override
				public void run() {
					if (gridView == null) {
						return;
					}
					gridView.setSelector(android.R.color.transparent);
					gridView.setFastScrollEnabled(true);
					gridView.setVisibility(View.VISIBLE);
					// Either the animated wrapper or the plain adapter is shown. Both read from
					// the same SkinCreatorAdapter, so the positions the click listener receives
					// match its items.
					gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter
							: adapter);
				}
			});
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					final File skin = adapter.getItem(position);
					// A null URI is treated as the file having vanished since the listing, and the
					// picker cancels rather than returning anything.
					Uri uri = ImageUtils.getImageContentUri(SkinPickerActivity.this, skin);
					if(uri == null) {
						String path = skin.getAbsolutePath();
						LogUtils.log(SkinPickerActivity.class, "Skin file does not exist, how does this happen?! (path: "
							+ path + ")");
						Toast.makeText(SkinPickerActivity.this,
								"Selected Skin ("+skin.getAbsolutePath()+") doesn't exist.", android.widget.Toast.LENGTH_LONG).show();
						setResult(Activity.RESULT_CANCELED);
						finish();
						return;
					}
					String path = skin.getAbsolutePath();
					String uriString = uri.toString();
					LogUtils.log(SkinPickerActivity.class, "Picked skin: " + path + ", uri: " + uriString);

					// Only the content URI goes back to the caller, as the data of the result
					// intent.
					final Intent intent = new Intent().setData(uri);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
		} else {
			Toast.makeText(this, "No Skins downloaded/created.",
					android.widget.Toast.LENGTH_LONG).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies the same grid layout adjustment used in onStart so the grid matches the new
		// configuration.
		ContentListFragment.fixLayout(this, gridView, 5);
	}
}
