/*
 * Shows one screenshot, given by file path, as a tappable image that opens full screen in a
 * PhotoViewDialog. The path is set by newInstance, saved in onSaveInstanceState and restored in
 * onCreate, so a fragment re-created by the system keeps it even though that instance never goes
 * through newInstance. The views are built in code: an ImageView loaded by Glide inside a centring
 * LinearLayout.
 */
package io.utk.ui.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Priority;

import io.utk.android.R;
import io.utk.common.glide.GlideApp;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

public class PickScreenshotFragment extends Fragment {
  private String KEY_SCREENSHOT = "PickScreenshotFragment:ScreenshotPath";
  private String screenshotPath = "nothing...";

  /**
   * The path is stored only in the field, not in fragment arguments, so the saved-state round trip
   * below is what keeps it.
   */
  public static PickScreenshotFragment newInstance(String scrPath) {
    PickScreenshotFragment frag = new PickScreenshotFragment();
    frag.screenshotPath = scrPath;
    return frag;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // containsKey is checked so that on first creation the path given to newInstance is not
    // overwritten.
    if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SCREENSHOT)) {
      screenshotPath = savedInstanceState.getString(KEY_SCREENSHOT);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Prepare for screenshot loading
    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);

    // Screenshot object
    ImageView imageView = new ImageView(getActivity());
    imageView.setId(-1);
    // Padding is in raw pixels, 40 px on the left and right, not scaled by density.
    imageView.setPadding(40, 0, 40, 0);
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    imageView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 17.0F));
    imageView.setContentDescription("Uploaded Screenshot");
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // screenshotPath is read at tap time, so the dialog opens the same file the image was
        // loaded from, including after a restore.
        PhotoViewDialog dlg = new PhotoViewDialog(v.getContext(), new File(screenshotPath));
        dlg.show();
      }
    });
    GlideApp.with(this)
            .load(new File(screenshotPath))
            .priority(Priority.HIGH)
            .thumbnail(0.01f)
            .placeholder(R.drawable.utk_img_placeholder_small)
            .centerCrop()
            .into(imageView);

    // Layout to hold the Screenshot
    LinearLayout imageViewLayout = new LinearLayout(getActivity());
    imageViewLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    imageViewLayout.setGravity(Gravity.CENTER);
    imageViewLayout.addView(imageView);

    return imageViewLayout;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_SCREENSHOT, this.screenshotPath);
  }

}
