/*
 * Hosts a pixel-art editor in one of two modes: with no bitmap array it shows a single EaselView
 * on one bitmap, otherwise a pager that cannot be swiped holds one EaselFragment per bitmap, named
 * from the titles array. Toolbar clicks arrive in onClick, which turns them into draw-mode,
 * colour, zoom, undo/redo or settings actions. Each action checks whether bitmaps is empty and
 * then drives either the single easel or the pages the adapter currently holds. The current colour
 * lives in the tag of the colour swatch view and the five recent colours in the tags of their
 * buttons, mirrored to preferences. onStart loads those colours before onResume first builds the
 * pager, so new pages read the current colour from the swatch tag when they are instantiated.
 */
package io.utk.ui.features.pixeleditor;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.viewpagerindicator.TitlePageIndicator;

import de.devmil.common.ui.color.ColorSelectorDialog;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.android.R;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.ui.fragment.BaseFragment;
import io.utk.ui.fragment.EaselFragment;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.EaselView;
import io.utk.widget.SwipeControlViewPager;

public class PixelEditorFragment extends BaseFragment implements View.OnClickListener, EaselView.Listener {
	/**
	 * Used only in single mode, where each onResume hands it to easelView again.
	 */
	private Bitmap      originalBitmap;
	private EaselView   easelView;
	private ViewGroup   viewPagerContainer;
	private ImageButton btnBrush;
	private ImageButton btnBucket;
	private ImageButton btnEraser;
	private ImageButton btnPipette;
	private ImageButton btnPalette;
	private ImageButton btnSettings;
	private ImageButton btnUndo;
	private ImageButton btnRedo;
	private Button      btnRecentColor1;
	private Button      btnRecentColor2;
	private Button      btnRecentColor3;
	private Button      btnRecentColor4;
	private Button      btnRecentColor5;
	private Button      btnZoomIn;
	private Button      btnZoomOut;
	private View        viewCurrentColor;

	private  SwipeControlViewPager viewPager;
	private  TitlePageIndicator    indicator;
	private  EaselPagerAdapter     adapter;
	/**
	 * A non-empty array selects pager mode; getItem indexes it with positions below titles.length,
	 * so it needs at least as many entries as titles.
	 */
	private  Bitmap[]              bitmaps;
	private  String[]              titles;
	/**
	 * Set only by the single-bitmap factory, so pager mode always shows the resource title.
	 */
	private  String                title;

	/**
	 * Leaves bitmaps null, which puts the fragment in single-easel mode.
	 */
	public static PixelEditorFragment newInstance(String title, Bitmap bitmap) {
		PixelEditorFragment fragment = new PixelEditorFragment();

		fragment.title = title;
		fragment.originalBitmap = bitmap;

		return fragment;
	}

	/**
	 * Leaves title null, so actionBarTitle falls back to the resource string.
	 */
	public static PixelEditorFragment newInstance(Bitmap[] bitmaps, String[] titles) {
		PixelEditorFragment fragment = new PixelEditorFragment();

		fragment.bitmaps = bitmaps;
		fragment.titles = titles;

		return fragment;
	}

	@Override
	public CharSequence actionBarTitle() {
		return TextUtils.isEmpty(title) ? getSafeString(R.string.pixeleditor_title) : title;
	}

	@Override
	public CharSequence actionBarSubTitle() {
		return null;
	}

	@Override
	public int actionBarColor() {
		return DEFAULT_COLOR;
	}

	@Override
	public void addMenuItems(Menu m) {
		super.addMenuItems(m);

		// Hides the search item added by the base fragment; nothing happens without a menu or a
		// search item.
		if (m != null && itemSearch != null) {
			itemSearch.setEnabled(false);
			itemSearch.setVisible(false);
		}
	}

	@Override
	public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both the single easel and the pager are inflated here; onResume hides whichever one the
		// mode does not use.
		View mView = inflater.inflate(R.layout.layout_pixel_editor, container, false);

		easelView = (EaselView) mView.findViewById(R.id.layout_pixel_editor_easel_single);

		viewPagerContainer = (ViewGroup) mView.findViewById(R.id.layout_pixel_editor_viewpager_container);
		indicator = (TitlePageIndicator) mView.findViewById(R.id.layout_pixel_editor_indicator);
		viewPager = (SwipeControlViewPager) mView.findViewById(R.id.layout_pixel_editor_viewpager);

		btnBrush = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_brush);
		btnBucket = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_bucket);
		btnEraser = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_eraser);
		btnPipette = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_pipette);
		btnPalette = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_palette);
		btnSettings = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_btn_settings);
		btnUndo = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_undo);
		btnRedo = (ImageButton) mView.findViewById(R.id.layout_pixel_editor_redo);
		btnRecentColor1 = (Button) mView.findViewById(R.id.layout_pixel_editor_recent_color_1);
		btnRecentColor2 = (Button) mView.findViewById(R.id.layout_pixel_editor_recent_color_2);
		btnRecentColor3 = (Button) mView.findViewById(R.id.layout_pixel_editor_recent_color_3);
		btnRecentColor4 = (Button) mView.findViewById(R.id.layout_pixel_editor_recent_color_4);
		btnRecentColor5 = (Button) mView.findViewById(R.id.layout_pixel_editor_recent_color_5);
		btnZoomIn = (Button) mView.findViewById(R.id.layout_pixel_editor_zoom_in);
		btnZoomOut = (Button) mView.findViewById(R.id.layout_pixel_editor_zoom_out);
		viewCurrentColor = mView.findViewById(R.id.layout_pixel_editor_current_color);

		// Every toolbar button, including the recent-colour and zoom buttons, is routed to
		// onClick.
		ViewUtils.ripple(btnBrush).setOnClickListener(this);
		ViewUtils.ripple(btnBucket).setOnClickListener(this);
		ViewUtils.ripple(btnEraser).setOnClickListener(this);
		ViewUtils.ripple(btnPipette).setOnClickListener(this);
		ViewUtils.ripple(btnPalette).setOnClickListener(this);
		ViewUtils.ripple(btnSettings).setOnClickListener(this);
		ViewUtils.ripple(btnUndo).setOnClickListener(this);
		ViewUtils.ripple(btnRedo).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor1).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor2).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor3).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor4).setOnClickListener(this);
		ViewUtils.ripple(btnRecentColor5).setOnClickListener(this);
		ViewUtils.ripple(btnZoomIn).setOnClickListener(this);
		ViewUtils.ripple(btnZoomOut).setOnClickListener(this);

		return mView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// easelView is inflated in both modes, so it is released even when the pager was in use.
		if (easelView != null) {
			easelView.release();
		}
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
	public void onStart() {
		super.onStart();

		// Must run before any setColor or colour click, because those unbox the button tags and a
		// missing tag would throw on the cast to int.
		loadSavedColors();
		showShowcaseOverlay();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skips setup when the base fragment reports it is no longer living.
		if (!isLiving()) return;

		// The mode is picked from bitmaps alone; an empty array counts the same as null.
		if (bitmaps == null || bitmaps.length == 0) {
			viewPagerContainer.setVisibility(View.GONE);
			easelView.setVisibility(View.VISIBLE);

			easelView.setListener(this);
			// Preferences are reread on every resume, so changes made in the settings screen apply
			// on return; the grid defaults to on and single-pixel drawing to off.
			easelView.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
			easelView.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
			easelView.setBitmap(originalBitmap);
		} else if (viewPager != null) {
			easelView.setVisibility(View.GONE);
			viewPagerContainer.setVisibility(View.VISIBLE);

			// The pages are made once per view: new ones would drop the colour and tool in use
			// (coming back from the settings, say).
			if (viewPager.getAdapter() == null) {
				adapter = new EaselPagerAdapter(getChildFragmentManager());

				viewPager.setAdapter(adapter);
				viewPager.setCanSwipe(false);
				// A limit equal to the page count keeps every page instantiated, so the tool and
				// colour loops reach all pages, not just the neighbours of the visible one.
				viewPager.setOffscreenPageLimit(adapter.getCount());
				indicator.setViewPager(viewPager);
				// Opens on page index 2 without a scroll animation.
				viewPager.setCurrentItem(2, false);
			}

			// Only pages already held get the settings here; pages created later receive the same
			// settings in instantiateItem.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getFragment(i) == null) continue;
				EaselFragment fragment = adapter.getFragment(i);
				fragment.setListener(this);
				fragment.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
				fragment.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
			}

		}
	}

	/**
	 * Reruns onResume so the visible easel or pager is set up again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		onResume();
	}

	@Override
	@DebugLog
	public void onBitmapChange(Bitmap bitmap) {}

	@Override
	@DebugLog
	public void onColorPicked(int color) {
		// A colour taken with the pipette goes through setColor, so it becomes current and may
		// enter the recent list.
		setColor(color);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		// easelView comes from the layout in both modes, so this check only stops clicks that
		// arrive before init.
		if (!isLiving() || easelView == null) return;

		switch (view.getId()) {
			case R.id.layout_pixel_editor_btn_brush:
			case R.id.layout_pixel_editor_btn_bucket:
			case R.id.layout_pixel_editor_btn_eraser:
			case R.id.layout_pixel_editor_btn_pipette:
				// The four tool buttons share one handler, which gets the clicked view id.
				setDrawMode(view.getId());
				break;
			case R.id.layout_pixel_editor_zoom_in:
				zoom(true);
				break;
			case R.id.layout_pixel_editor_zoom_out:
				zoom(false);
				break;
			case R.id.layout_pixel_editor_btn_palette:
				showColorPickerDialog();
				break;
			case R.id.layout_pixel_editor_recent_color_1:
				// Each recent button's tag holds its Integer colour, set by loadSavedColors and
				// shifted by setColor.
				setColor((Integer) btnRecentColor1.getTag());
				break;
			case R.id.layout_pixel_editor_recent_color_2:
				setColor((Integer) btnRecentColor2.getTag());
				break;
			case R.id.layout_pixel_editor_recent_color_3:
				setColor((Integer) btnRecentColor3.getTag());
				break;
			case R.id.layout_pixel_editor_recent_color_4:
				setColor((Integer) btnRecentColor4.getTag());
				break;
			case R.id.layout_pixel_editor_recent_color_5:
				setColor((Integer) btnRecentColor5.getTag());
				break;
			case R.id.layout_pixel_editor_btn_settings:
				// Opening settings replaces this screen; the next onResume reapplies the grid and
				// single-pixel preferences.
				utkActivity.switchFragments(new PixelEditorSettingsFragment());
				break;
			case R.id.layout_pixel_editor_undo:
				undo();
				break;
			case R.id.layout_pixel_editor_redo:
				redo();
				break;
		}
	}

	private void loadSavedColors() {
		Resources res = getResources();
		// Each slot falls back to a fixed holo colour when nothing has been saved under its key.
		int color1 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_1", res.getColor(R.color.holo_blue_light));
		int color2 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_2", res.getColor(R.color.holo_green_light));
		int color3 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_3", res.getColor(R.color.holo_red_light));
		int color4 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_4", res.getColor(R.color.holo_purple));
		int color5 = PreferenceUtils.getSavedInt(getActivity(), "pixel_editor_color_5", res.getColor(R.color.holo_orange_dark));

		btnRecentColor1.setTag(color1);
		btnRecentColor2.setTag(color2);
		btnRecentColor3.setTag(color3);
		btnRecentColor4.setTag(color4);
		btnRecentColor5.setTag(color5);

		// Slot 5 holds the most recent colour, so it also becomes the current colour.
		viewCurrentColor.setTag(color5);

		btnRecentColor1.setBackgroundColor(color1);
		btnRecentColor2.setBackgroundColor(color2);
		btnRecentColor3.setBackgroundColor(color3);
		btnRecentColor4.setBackgroundColor(color4);
		btnRecentColor5.setBackgroundColor(color5);
		viewCurrentColor.setBackgroundColor(color5);

		// color5 already sits in slot 5, so setColor shifts nothing and only pushes the colour to
		// the easel; on the first start in pager mode the adapter does not exist yet, and pages
		// take the colour from the swatch tag instead.
		setColor(color5);
	}

	/**
	 * The parameter carries a view id. All three flags and all four highlights are cleared first,
	 * so the modes stay exclusive; brush is the state in which none of the three flags is on.
	 */
	private void setDrawMode(int index) {
		setErasing(false);
		enableFillBucket(false);
		enableColorPicker(false);

		btnBrush.setBackgroundColor(Color.TRANSPARENT);
		btnBucket.setBackgroundColor(Color.TRANSPARENT);
		btnEraser.setBackgroundColor(Color.TRANSPARENT);
		btnPipette.setBackgroundColor(Color.TRANSPARENT);

		switch (index) {
			case R.id.layout_pixel_editor_btn_brush:
				btnBrush.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;
			case R.id.layout_pixel_editor_btn_bucket:
				enableFillBucket(true);
				btnBucket.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;
			case R.id.layout_pixel_editor_btn_eraser:
				setErasing(true);
				btnEraser.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;
			case R.id.layout_pixel_editor_btn_pipette:
				enableColorPicker(true);
				btnPipette.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
				break;
		}

		if (Constants.ENABLE_ANIMATIONS) {
			// Pulses the clicked button, looked up by the same id.
			YoYo.with(Techniques.Pulse).playOn(getView().findViewById(index));
		}
	}

	private void showColorPickerDialog() {
		// The dialog starts on the current swatch colour, and each colour it reports goes through
		// setColor, which may add it to the recent list.
		Dialog dialog = new ColorSelectorDialog(getActivity(), new ColorSelectorDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				setColor(color);
			}
		}, (Integer) viewCurrentColor.getTag());

		dialog.setTitle(getString(R.string.pixeleditor_color_picker_title));
		dialog.show();
	}

	private void setErasing(boolean enable) {
		if (!isLiving()) return;

		// Same dispatch as the other tool setters: the single easel, or every page the adapter
		// holds, skipping positions with no live fragment.
		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null) {
				easelView.setErasing(enable);
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getFragment(i) == null) continue;
				adapter.getFragment(i).setErasing(enable);
			}
		}
	}

	private void enableFillBucket(boolean enable) {
		if (!isLiving()) return;

		// Switches bucket fill on every held page, so the tool stays the same when the user moves
		// to another page.
		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null) {
				easelView.enableFillBucket(enable);
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getFragment(i) == null) continue;
				adapter.getFragment(i).enableFillBucket(enable);
			}
		}
	}

	private void enableColorPicker(boolean enable) {
		if (!isLiving()) return;

		// The pipette flag reaches every easel; picked colours come back through onColorPicked.
		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null) {
				easelView.enableColorPicker(enable);
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getFragment(i) == null) continue;
				adapter.getFragment(i).enableColorPicker(enable);
			}
		}
	}

	/**
	 * Changes the current colour and keeps a five-slot recent list, oldest in slot 1 and newest in
	 * slot 5.
	 */
	private void setColor(int color) {
		if (!isLiving()) return;

		int color1 = (Integer) btnRecentColor1.getTag();
		int color2 = (Integer) btnRecentColor2.getTag();
		int color3 = (Integer) btnRecentColor3.getTag();
		int color4 = (Integer) btnRecentColor4.getTag();
		int color5 = (Integer) btnRecentColor5.getTag();

		// The list shifts only for a new colour. With slots [A,B,C,D,E], picking F gives
		// [B,C,D,E,F] and A is dropped; picking C leaves the order unchanged and just makes C
		// current.
		if (color != color1 && color != color2 && color != color3 && color != color4 && color != color5) {
			btnRecentColor1.setTag(color2);
			btnRecentColor1.setBackgroundColor(color2);
			btnRecentColor2.setTag(color3);
			btnRecentColor2.setBackgroundColor(color3);
			btnRecentColor3.setTag(color4);
			btnRecentColor3.setBackgroundColor(color4);
			btnRecentColor4.setTag(color5);
			btnRecentColor4.setBackgroundColor(color5);
			btnRecentColor5.setTag(color);
			btnRecentColor5.setBackgroundColor(color);

			// All five keys are rewritten, so loadSavedColors restores the shifted order.
			PreferenceUtils.save(getActivity(), "pixel_editor_color_1", color2);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_2", color3);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_3", color4);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_4", color5);
			PreferenceUtils.save(getActivity(), "pixel_editor_color_5", color);
		}

		// The swatch tag is updated even when the list does not shift; the colour dialog and newly
		// instantiated pages read it.
		viewCurrentColor.setTag(color);
		viewCurrentColor.setBackgroundColor(color);

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null) {
				easelView.setColor(color);
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			// Every held page gets the colour, so all pages draw with the same colour.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getFragment(i) == null) continue;
				adapter.getFragment(i).setColor(color);
			}
		}
	}

	/**
	 * Zooms the single easel, or in pager mode the page shown, as undo and redo do.
	 */
	private void zoom(boolean in) {
		if (bitmaps == null || bitmaps.length == 0) {
			if (in) easelView.zoomIn(); else easelView.zoomOut();
		} else if (adapter != null && adapter.getFragment(viewPager.getCurrentItem()) != null) {
			EaselFragment page = adapter.getFragment(viewPager.getCurrentItem());
			if (in) page.zoomIn(); else page.zoomOut();
		}
	}

	private void undo() {
		if (!isLiving()) return;

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null && easelView.canGoBack()) {
				easelView.goBack();
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			// Undo history belongs to each page, so only the page on screen steps back.
			int current = viewPager.getCurrentItem();
			// The index must fall within 0 to getCount() - 1 before the page is looked up.
			if (current >= 0 && current <= adapter.getCount() - 1) {
				if (adapter.getFragment(current).canGoBack()) {
					adapter.getFragment(current).goBack();
				}
			}
		}
	}

	private void redo() {
		if (!isLiving()) return;

		if (bitmaps == null || bitmaps.length == 0) {
			if (easelView != null && easelView.canGoForward()) {
				easelView.goForward();
			}
		} else if (adapter != null && adapter.getCount() > 0) {
			// Like undo, redo affects only the visible page and runs only if that page has forward
			// history.
			int current = viewPager.getCurrentItem();
			if (current >= 0 && current <= adapter.getCount() - 1) {
				if (adapter.getFragment(current).canGoForward()) {
					adapter.getFragment(current).goForward();
				}
			}
		}
	}

	/**
	 * Built again on each onStart; each target pairs a numeric id with a button and its title and
	 * subtitle strings.
	 */
	private void showShowcaseOverlay() {
		ShowcaseOverlay.ShowcaseTarget showcaseBucket = new ShowcaseOverlay.ShowcaseTarget(52, btnBucket, getString(R.string.showcase_pixel_editor_bucket_fill_title), getString(R.string.showcase_pixel_editor_bucket_fill_subtitle));
		ShowcaseOverlay.ShowcaseTarget showcaseEraser = new ShowcaseOverlay.ShowcaseTarget(53, btnEraser, getString(R.string.showcase_pixel_editor_eraser_title), getString(R.string.showcase_pixel_editor_eraser_subtitle));
		ShowcaseOverlay.ShowcaseTarget showcasePipette = new ShowcaseOverlay.ShowcaseTarget(54, btnPipette, getString(R.string.showcase_pixel_editor_pipette_title), getString(R.string.showcase_pixel_editor_pipette_subtitle));
		ShowcaseOverlay.ShowcaseTarget showcasePalette = new ShowcaseOverlay.ShowcaseTarget(58, btnPalette, getString(R.string.showcase_pixel_editor_color_picker_title), getString(R.string.showcase_pixel_editor_color_picker_subtitle));
		ShowcaseOverlay.ShowcaseTarget showcaseUndo = new ShowcaseOverlay.ShowcaseTarget(59, btnUndo, getString(R.string.showcase_pixel_editor_undo_title), getString(R.string.showcase_pixel_editor_undo_subtitle));
		// Five targets are passed, in the order bucket, eraser, pipette, palette, undo.
		ShowcaseOverlay.show(this, showcaseBucket, showcaseEraser, showcasePipette, showcasePalette, showcaseUndo);
	}

	/**
	 * Builds an EaselFragment page for each bitmap and records which pages are live, so the editor
	 * can send tool, colour and undo actions to them.
	 */
	private class EaselPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a position to its live page and is filled and emptied by instantiateItem and
		 * destroyItem.
		 */
		private SparseArray<EaselFragment> fragments = new SparseArray<EaselFragment>();

		private EaselPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count comes from titles, not bitmaps.
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public EaselFragment getItem(int i) {
			// Each page gets the bitmap at the same index.
			return EaselFragment.newInstance(bitmaps[i]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment the manager already holds; either way it is
			// recorded and configured again.
			EaselFragment fragment = (EaselFragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			fragment.setListener(PixelEditorFragment.this);
			fragment.setDrawGrid(PreferenceUtils.getSavedBoolean(getActivity(), "pe__show_grid", true));
			fragment.setDrawSinglePixel(PreferenceUtils.getSavedBoolean(getActivity(), "pe__single_pixel", false));
			// Pages created after a colour change start with the current swatch colour, not a
			// default.
			fragment.setColor((Integer) viewCurrentColor.getTag());
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the entry makes getFragment return null for this position, which every
			// caller checks before use.
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		private EaselFragment getFragment(int index) {
			// Returns null for any position with no live page.
			return fragments.get(index);
		}
	}
}
