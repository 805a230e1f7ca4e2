/*
 * Compound view that previews a skin as four swipeable pages over a Ken Burns background, with a
 * checkbox that toggles the overlay. setSkin must be called first: it stores the skin and creates
 * the pager adapter, and until then refresh does nothing. Each page fragment is built by getItem
 * from the skin and the checkbox state at that moment. Toggling the checkbox calls refresh, which
 * re-sets the adapter so that the pages are built again with the new overlay state. Each fragment
 * keeps its bitmap in a field and saves it to its instance state.
 */
package io.utk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.UnderlinePageIndicator;

import io.utk.android.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.util.ImageUtils;

public class SkinPreView extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
    private KenBurnsView kenBurnsBackground;
    private ViewPager viewPager;
    private UnderlinePageIndicator indicator;
    private CheckBox cbOverlay;

    private CreateSkin skin;
    private SkinPreviewPagerAdapter adapter;

    public SkinPreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setFocusable(false);
        setOrientation(VERTICAL);

        // Attaching to this view makes the layout's children its own, which lets the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_skin_preview, this, true);

        kenBurnsBackground = (KenBurnsView) findViewById(R.id.bg_kenburns);
        cbOverlay = (CheckBox) findViewById(R.id.layout_skin_preview_checkbox_overlay);
        viewPager = (ViewPager) findViewById(R.id.layout_skin_preview_viewpager);
        indicator = (UnderlinePageIndicator) findViewById(R.id.layout_skin_preview_indicator);
        cbOverlay.setOnCheckedChangeListener(this);

        // Skips loading the background drawables when the view is rendered in the layout editor.
        if (!isInEditMode())
        {
            kenBurnsBackground.setResourceIds(R.drawable.bg_blur_1, R.drawable.bg_blur_3);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        refresh();
    }

    public void setSkin(FragmentManager fragmentManager, CreateSkin skin)
    {
        this.skin = skin;
        adapter = new SkinPreviewPagerAdapter(fragmentManager);
        viewPager.setAdapter(adapter);
        // A limit equal to the page count (4) keeps every page fragment alive, not just the
        // neighbours of the current one.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Starts the indicator and pager on position 2, which getItem maps to the front view.
        indicator.setViewPager(viewPager, 2);
    }

    public void refresh()
    {
        if (adapter != null)
        {
            // Re-setting the adapter rebuilds the pages, so getItem runs again with the current
            // checkbox state. The index is saved before and restored afterwards, without
            // animation, so the user stays on the same side.
            final int pos = viewPager.getCurrentItem();
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(pos, false);
        }
    }

    private class SkinPreviewPagerAdapter extends FragmentStatePagerAdapter
    {
        public SkinPreviewPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            Bitmap bitmap;
            // Positions map to 0 back, 1 left, 2 front, 3 right; any other position falls back to
            // the front.
            switch (position)
            {
                case 0:
                    bitmap = skin.getFullBack(cbOverlay.isChecked());
                    break;

                case 1:
                    bitmap = skin.getFullLeft(cbOverlay.isChecked());
                    break;

                case 2:
                    bitmap = skin.getFullFront(cbOverlay.isChecked());
                    break;

                case 3:
                    bitmap = skin.getFullRight(cbOverlay.isChecked());
                    break;

                default:
                    bitmap = skin.getFullFront(cbOverlay.isChecked());
                    break;
            }
            // The bitmap is handed over through a field rather than arguments, so the fragment
            // depends on onSaveInstanceState to keep it across recreation.
            final Fragment fragment = new SkinPreviewFragment();
            ((SkinPreviewFragment) fragment).bitmap = bitmap;
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Must match the four cases in getItem's switch.
            return 4;
        }
    }

    public static class SkinPreviewFragment extends Fragment
    {
        private Bitmap bitmap;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // A bitmap saved in the instance state is used only when the field is null, as it is
            // after the system recreates the fragment.
            if (bitmap == null && savedInstanceState != null && savedInstanceState.containsKey("SkinPreviewFragment:bitmap") && savedInstanceState.getParcelable("SkinPreviewFragment:bitmap") instanceof Bitmap)
            {
                bitmap = savedInstanceState.getParcelable("SkinPreviewFragment:bitmap");
            }

            final ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 17f));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(ImageUtils.getPixelArtDrawable(getActivity(), bitmap));

            // The wrapping layout centres the image within the page.
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ll.setGravity(Gravity.CENTER);
            ll.addView(imageView);
            return ll;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Stored under the same key that onCreateView checks. A null bitmap is stored as null,
            // which the instanceof check there rejects.
            outState.putParcelable("SkinPreviewFragment:bitmap", bitmap);
        }
    }
}
