/*
 * Lets the user edit a skin held in a CreateSkin by showing the front face of each body part in
 * two image grids plus a SkinPreviewView, and opening a PixelEditorFragment with all six faces of
 * whichever part is tapped. Three buttons save the skin to a file and then hand it to the upload
 * tabs, the apply screen or a system share sheet. The lifecycle keeps the skin on disk and the
 * views in step: onResume saves and then reloads every image, and onPause saves and then drops the
 * drawables. Across recreation the skin survives as its name and bitmap in the saved-state bundle.
 * Every action silently does nothing while currentSkin is null.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import hugo.weaving.DebugLog;

import io.utk.UTKApplication;
import io.utk.analytics.ContentType;
import io.utk.android.R;
import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.Part;
import io.utk.tools.creator.skin.ui.widget.SkinPreviewView;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

public class SkinCreatorFragment extends BaseFragment {

	@Override public boolean overrideBackPress() { return true; }

	/**
	 * Falls back to a placeholder string until a skin exists, so the title is never read from a
	 * null skin.
	 */
	@Override public CharSequence actionBarTitle() { return currentSkin == null ? getString(R.string.skincreator_title_placeholder) : currentSkin.getName(); }

	@Override public CharSequence actionBarSubTitle() { return null; }

	@Override public int actionBarColor() { return 0xFF03A9F4; }

	@Override public boolean needsInternet() { return false; }

	@Override
	public void addMenuItems(final Menu menu) {
		super.addMenuItems(menu);
		// itemSearch is an inherited menu item that is hidden and disabled here, because there is
		// nothing to search in the editor.
		if (menu == null) return;
		if (itemSearch != null) {
			// disable search
			itemSearch.setEnabled(false);
			itemSearch.setVisible(false);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Shows ads on the way out and returns false, so this fragment does not claim the back
		// press as handled.
		AdUtils.showSomeAds(getActivity(), 8);
		return false;
	}

    /**
     * Prefix for the bundle keys below, so they cannot collide with other entries in the shared
     * saved-state bundle.
     */
    private static final String $ = "SkinCreatorFragment";

	private static final String BUNDLE_NAME   = $ + ":name";
	private static final String BUNDLE_BITMAP = $ + ":bitmap";

	/**
	 * Null until newInstance or a restore in onCreate sets it; every handler and lifecycle step
	 * checks it before use.
	 */
	private CreateSkin currentSkin;

	private Button btnUpload;
	private Button btnApply;
	private Button btnShare;

	private SkinPreviewView skinPreView;

	private ImageView ivFullHead;
	private ImageView ivFullBody;
	private ImageView ivFullRightArm;
	private ImageView ivFullLeftArm;
	private ImageView ivFullRightLeg;
	private ImageView ivFullLeftLeg;

	private ImageView ivPartHead;
	private ImageView ivPartHat;
	private ImageView ivPartBody;
	private ImageView ivPartJacket;
	private ImageView ivPartRightArm1;
	private ImageView ivPartRightArm2;
	private ImageView ivPartLeftArm1;
	private ImageView ivPartLeftArm2;
	private ImageView ivPartRightLeg1;
	private ImageView ivPartRightLeg2;
	private ImageView ivPartLeftLeg1;
	private ImageView ivPartLeftLeg2;

	/**
	 * The same eighteen views as the fields above, gathered in init so clearMemory can release
	 * them in one loop.
	 */
	private ImageView[] allImageViews;

	/**
	 * The skin is stored straight on the field rather than in fragment arguments, so after the
	 * system recreates the fragment it can only come back through onSaveInstanceState and
	 * onCreate.
	 */
	public static SkinCreatorFragment newInstance(final String name, final Bitmap skin) {
		final SkinCreatorFragment fragment = new SkinCreatorFragment();
		fragment.currentSkin = new CreateSkin(name, skin);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh start keeps whatever skin newInstance set.
		if (savedInstanceState == null) return;
		// Both keys are written together by onSaveInstanceState, and only when a skin existed; if
		// either is missing, currentSkin is left untouched.
		if (savedInstanceState.containsKey(BUNDLE_NAME) && savedInstanceState.containsKey(BUNDLE_BITMAP)) {
			currentSkin = new CreateSkin(savedInstanceState.getString(BUNDLE_NAME), (Bitmap) savedInstanceState.getParcelable(BUNDLE_BITMAP));
		}
	}

	@Override
	public View init(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the view is returned to the base class rather
		// than added here.
		final View view = inflater.inflate(R.layout.layout_create_skin, container, false);

		btnUpload = (Button) view.findViewById(R.id.layout_create_skin_upload);
		btnApply = (Button) view.findViewById(R.id.layout_create_skin_apply);
		btnShare = (Button) view.findViewById(R.id.layout_create_skin_share);

		skinPreView = (SkinPreviewView) view.findViewById(R.id.layout_create_skin_preview);


		// full body preview
		ivFullHead = (ImageView) view.findViewById(R.id.layout_create_skin_full_head);
		ivFullBody = (ImageView) view.findViewById(R.id.layout_create_skin_full_body);
		ivFullRightArm = (ImageView) view.findViewById(R.id.layout_create_skin_full_arm_right);
		ivFullLeftArm = (ImageView) view.findViewById(R.id.layout_create_skin_full_arm_left);
		ivFullRightLeg = (ImageView) view.findViewById(R.id.layout_create_skin_full_leg_right);
		ivFullLeftLeg = (ImageView) view.findViewById(R.id.layout_create_skin_full_leg_left);

		// parts preview
		ivPartHead = (ImageView) view.findViewById(R.id.layout_create_skin_part_head);
		ivPartHat = (ImageView) view.findViewById(R.id.layout_create_skin_part_hat);
		ivPartBody = (ImageView) view.findViewById(R.id.layout_create_skin_part_body);
		ivPartJacket = (ImageView) view.findViewById(R.id.layout_create_skin_part_jacket);
		ivPartRightArm1 = (ImageView) view.findViewById(R.id.layout_create_skin_part_arm_right_1);
		ivPartRightArm2 = (ImageView) view.findViewById(R.id.layout_create_skin_part_arm_right_2);
		ivPartLeftArm1 = (ImageView) view.findViewById(R.id.layout_create_skin_part_arm_left_1);
		ivPartLeftArm2 = (ImageView) view.findViewById(R.id.layout_create_skin_part_arm_left_2);
		ivPartRightLeg1 = (ImageView) view.findViewById(R.id.layout_create_skin_part_leg_right_1);
		ivPartRightLeg2 = (ImageView) view.findViewById(R.id.layout_create_skin_part_leg_right_2);
		ivPartLeftLeg1 = (ImageView) view.findViewById(R.id.layout_create_skin_part_leg_left_1);
		ivPartLeftLeg2 = (ImageView) view.findViewById(R.id.layout_create_skin_part_leg_left_2);

		// collected after lookup so that clearMemory() sees the real views
		allImageViews = new ImageView[] {
				ivFullHead,
				ivFullBody,
				ivFullRightArm,
				ivFullLeftArm,
				ivFullRightLeg,
				ivFullLeftLeg,
				ivPartHead,
				ivPartHat,
				ivPartBody,
				ivPartJacket,
				ivPartRightArm1,
				ivPartRightArm2,
				ivPartLeftArm1,
				ivPartLeftArm2,
				ivPartRightLeg1,
				ivPartRightLeg2,
				ivPartLeftLeg1,
				ivPartLeftLeg2
		};

		// ripple returns null for anything that is not a View, so a missing view would fail at
		// setOnClickListener.
		ripple(btnUpload).setOnClickListener(this);
		ripple(btnApply).setOnClickListener(this);
		ripple(btnShare).setOnClickListener(this);

		ripple(ivFullHead).setOnClickListener(this);
		ripple(ivFullBody).setOnClickListener(this);
		ripple(ivFullRightArm).setOnClickListener(this);
		ripple(ivFullLeftArm).setOnClickListener(this);
		ripple(ivFullRightLeg).setOnClickListener(this);
		ripple(ivFullLeftLeg).setOnClickListener(this);

		// Each part thumbnail listens through its parent container, so the whole tile is tappable.
		// onClick matches against the parent's id, so each tile container needs its own distinct
		// id. getParent returns a ViewParent, which is why ripple accepts an Object.
		ripple(ivPartHead.getParent()).setOnClickListener(this);
		ripple(ivPartHat.getParent()).setOnClickListener(this);
		ripple(ivPartBody.getParent()).setOnClickListener(this);
		ripple(ivPartJacket.getParent()).setOnClickListener(this);
		ripple(ivPartRightArm1.getParent()).setOnClickListener(this);
		ripple(ivPartRightArm2.getParent()).setOnClickListener(this);
		ripple(ivPartLeftArm1.getParent()).setOnClickListener(this);
		ripple(ivPartLeftArm2.getParent()).setOnClickListener(this);
		ripple(ivPartRightLeg1.getParent()).setOnClickListener(this);
		ripple(ivPartRightLeg2.getParent()).setOnClickListener(this);
		ripple(ivPartLeftLeg1.getParent()).setOnClickListener(this);
		ripple(ivPartLeftLeg2.getParent()).setOnClickListener(this);

		// show ad
		AdUtils.showSomeAds(getActivity(), 4);

		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// With no skin nothing is written, so a later onCreate leaves currentSkin null.
		if (currentSkin == null) return;
		outState.putString(BUNDLE_NAME, currentSkin.getName());
		// The source bitmap goes into the bundle as a Parcelable, and onCreate rebuilds the
		// CreateSkin from it.
		outState.putParcelable(BUNDLE_BITMAP, currentSkin.getSourceBitmap());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves while the bitmaps are still intact, then releases the drawables held by the image
		// views.
		save();
		clearMemory();
	}

	@Override
	@DebugLog
	public void onResume() {
		super.onResume();
		// Saving comes before load, so the file on disk matches the skin before the views are
		// refilled from it.
		save();
		load();
	}

	@Override
	public void onDetach() {
		// Drawables are released while the fragment is still attached, before super.onDetach runs.
		clearMemory();
		super.onDetach();
	}

	@Override
	public void onClick(final View view) {
		super.onClick(view);
		// Ignores clicks that arrive once isLiving() reports false.
		if (!isLiving()) return;
		final int id = view.getId();
		// Holds the file written by save(), which the upload and share branches pass on.
		File skin;
		if (id == btnUpload.getId()) {
			if (currentSkin == null) return;
			try {
				// On a save failure an alert is shown and the branch returns, so no analytics hit,
				// upload count or screen switch happens.
				skin = currentSkin.save();
			} catch (IOException e) {
				Helper.showErrorAlert(getActivity(),
						getString(R.string.skincreator_error_save, currentSkin.getName()),
						e, true);
				return;
			}
			UTKApplication.getInstance().getAnalytics2().trackUpload(ContentType.SKIN);
			// add to total uploads
			final int totalUploads = UTKApplication.getInstance().getUserTracker().getTotalUploads();
			UTKApplication.getInstance().getUserTracker().setTotalUploads(totalUploads + 1);

			// Opens the upload tabs with the freshly saved file.
			utkActivity.switchFragments(AddContentTabs.newInstance(5, skin));
		}
		else if (id == btnApply.getId()) {
			if (currentSkin == null) return;
			utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
					.setCategory("Skin Creator").setAction("Apply").setLabel("Click").build());
			// Passes the live CreateSkin object itself, not a saved file, to the apply screen.
			utkActivity.switchFragments(SkinApplyFragment.newInstance(this.currentSkin.getName(), this.currentSkin));
		}
		else if (id == btnShare.getId()) {
			if (currentSkin == null) return;
			utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
					.setCategory("Skin Creator").setAction("Share").setLabel("Click").build());
			try {
				skin = currentSkin.save();
			} catch (IOException e) {
				Helper.showErrorAlert(getActivity(),
						getString(R.string.skincreator_error_save, currentSkin.getName()),
						e, true);
				return;
			}
			// Sharing goes ahead only for an existing regular file; otherwise the click ends with
			// no message.
			if (skin != null && skin.exists() && skin.isFile()) {
				try {
					Intent share = new Intent(Intent.ACTION_SEND);
					// FileProvider needs an authority that matches a provider declared for the
					// app; here it is the package name plus ".fileprovider".
					share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
							getActivity().getPackageName() + ".fileprovider", skin));
					share.setType("image/*");
					// The file goes out as a content link of the app's file provider, which the
					// read-URI grant lets the receiving app open.
					share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(share);
				} catch (ActivityNotFoundException e) {
					// Reached when no installed app accepts an image share.
					Toast.makeText(getActivity(), R.string.skincreator_error_share, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			// Every other clicked view is one of the part views. A full-body view and its matching
			// tile open the same first-layer part; for example, ivFullHead and the head tile both
			// give getHead1. The hat, jacket and every "2" part are reachable only from their
			// tiles.
			if (currentSkin == null) return;
			final Part part;
			if (id == ivFullHead.getId()) // full
				part = currentSkin.getHead1();
			else if (id == ivFullBody.getId())
				part = currentSkin.getBody1();
			else if (id == ivFullRightArm.getId())
				part = currentSkin.getRightArm1();
			else if (id == ivFullLeftArm.getId())
				part = currentSkin.getLeftArm1();
			else if (id == ivFullRightLeg.getId())
				part = currentSkin.getRightLeg1();
			else if (id == ivFullLeftLeg.getId())
				part = currentSkin.getLeftLeg1();
			else if (id == ((View) ivPartHead.getParent()).getId()) // parts
				part = currentSkin.getHead1();
			else if (id == ((View) ivPartHat.getParent()).getId())
				part = currentSkin.getHead2();
			else if (id == ((View) ivPartBody.getParent()).getId())
				part = currentSkin.getBody1();
			else if (id == ((View) ivPartJacket.getParent()).getId())
				part = currentSkin.getBody2();
			else if (id == ((View) ivPartRightArm1.getParent()).getId())
				part = currentSkin.getRightArm1();
			else if (id == ((View) ivPartRightArm2.getParent()).getId())
				part = currentSkin.getRightArm2();
			else if (id == ((View) ivPartLeftArm1.getParent()).getId())
				part = currentSkin.getLeftArm1();
			else if (id == ((View) ivPartLeftArm2.getParent()).getId())
				part = currentSkin.getLeftArm2();
			else if (id == ((View) ivPartRightLeg1.getParent()).getId())
				part = currentSkin.getRightLeg1();
			else if (id == ((View) ivPartRightLeg2.getParent()).getId())
				part = currentSkin.getRightLeg2();
			else if (id == ((View) ivPartLeftLeg1.getParent()).getId())
				part = currentSkin.getLeftLeg1();
			else if (id == ((View) ivPartLeftLeg2.getParent()).getId())
				part = currentSkin.getLeftLeg2();
			else return;
			// The bitmap and label arrays line up index by index as top, bottom, front, back,
			// right and left, so reordering one without the other would mislabel the faces in the
			// editor.
			Fragment fragment = PixelEditorFragment.newInstance(
					new Bitmap[] {
							part.getTop(),
							part.getBottom(),
							part.getFront(),
							part.getBack(),
							part.getRight(),
							part.getLeft()
					},
					new String[] {
							getString(R.string.skincreator_side_top),
							getString(R.string.skincreator_side_bottom),
							getString(R.string.skincreator_side_front),
							getString(R.string.skincreator_side_back),
							getString(R.string.skincreator_side_right),
							getString(R.string.skincreator_side_left)
					});
			// Registers this fragment as the editor's target, so the editor can address its result
			// back here under this request code.
			fragment.setTargetFragment(this, 93874);
			utkActivity.switchFragments(fragment);
		}
	}

	@DebugLog
	@Override
	public void load() {
		// load runs from onResume and can be reached before a skin or a live view exists, so it
		// guards the same way the click handler does.
		if (!isLiving()) return;
		if (currentSkin == null) return;

		// The progress indicator stays up while the images are assigned, and showMain then swaps
		// the main content back in.
		showProgress(true);

		skinPreView.setSkin(currentSkin);
		// Every grid view shows only the front face of its part; the other five faces are seen
		// only in the pixel editor.
		CreateSkin.setToImageView(ivFullHead,     currentSkin.getHead1().getFront());
		CreateSkin.setToImageView(ivFullBody,     currentSkin.getBody1().getFront());
		CreateSkin.setToImageView(ivFullRightArm, currentSkin.getRightArm1().getFront());
		CreateSkin.setToImageView(ivFullLeftArm,  currentSkin.getLeftArm1().getFront());
		CreateSkin.setToImageView(ivFullRightLeg, currentSkin.getRightLeg1().getFront());
		CreateSkin.setToImageView(ivFullLeftLeg,  currentSkin.getLeftLeg1().getFront());

		CreateSkin.setToImageView(ivPartHead,      currentSkin.getHead1().getFront());
		CreateSkin.setToImageView(ivPartHat,       currentSkin.getHead2().getFront());
		CreateSkin.setToImageView(ivPartBody,      currentSkin.getBody1().getFront());
		CreateSkin.setToImageView(ivPartJacket,    currentSkin.getBody2().getFront());
		CreateSkin.setToImageView(ivPartRightArm1, currentSkin.getRightArm1().getFront());
		CreateSkin.setToImageView(ivPartRightArm2, currentSkin.getRightArm2().getFront());
		CreateSkin.setToImageView(ivPartLeftArm1,  currentSkin.getLeftArm1().getFront());
		CreateSkin.setToImageView(ivPartLeftArm2,  currentSkin.getLeftArm2().getFront());
		CreateSkin.setToImageView(ivPartRightLeg1, currentSkin.getRightLeg1().getFront());
		CreateSkin.setToImageView(ivPartRightLeg2, currentSkin.getRightLeg2().getFront());
		CreateSkin.setToImageView(ivPartLeftLeg1,  currentSkin.getLeftLeg1().getFront());
		CreateSkin.setToImageView(ivPartLeftLeg2,  currentSkin.getLeftLeg2().getFront());

		showMain(true);
		// Shown after the views are filled, so the highlighted head tile, apply button and upload
		// button already exist on screen.
		showShowcaseOverlay();
	}

	/**
	 * Unlike the button branches, a failed save here only shows an alert and lets the lifecycle
	 * call carry on.
	 */
	private void save() {
		if (!isLiving()) return;
		if (currentSkin == null) return;
		try {
			currentSkin.save();
		} catch (IOException e) {
			Helper.showErrorAlert(getActivity(),
					getString(R.string.skincreator_error_save, currentSkin.getName()),
					e, true);
		}
	}

	/**
	 * Does nothing before init has built the array or while no skin is loaded; null entries are
	 * skipped in case a view was not found in the layout.
	 */
	private void clearMemory() {
		if (!isLiving()) return;
		if (currentSkin == null) return;
		if (allImageViews == null) return;
		for (final ImageView view: allImageViews) {
			if (view == null) continue;
			// Clearing the drawable drops the view's reference to the part bitmap; load sets it
			// again on the next resume.
			view.setImageDrawable(null);
		}
	}

	// calls on Load
	private void showShowcaseOverlay() {
		// The three targets are passed in this order: the head tile, then apply, then upload.
		ShowcaseOverlay.show(this,
				new ShowcaseOverlay.ShowcaseTarget(41, ivPartHead, getString(R.string.showcase_skin_creator_draw_part_title), getString(R.string.showcase_skin_creator_draw_part_subtitle)),
				new ShowcaseOverlay.ShowcaseTarget(42, btnApply,   getString(R.string.showcase_skin_creator_apply_title),     getString(R.string.showcase_skin_creator_apply_subtitle)),
				new ShowcaseOverlay.ShowcaseTarget(43, btnUpload,  getString(R.string.showcase_skin_creator_upload_title),    getString(R.string.showcase_skin_creator_upload_subtitle)));
	}

	/**
	 * Takes an Object so both views and the ViewParent from getParent can be passed; anything that
	 * is not a View yields null instead of a ripple-wrapped view.
	 */
	private View ripple(final Object o) {
		return o instanceof View ? ViewUtils.ripple((View) o) : null;
	}
}
