// Stand-in for com.ToxicBakery.viewpager.transforms (ViewPagerTransforms' StackTransformer); the versions
// Maven Central serves implement the old support ViewPager's PageTransformer. The leaving page slides off
// while the next one waits in place under it.
package com.ToxicBakery.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // pages further than one page away are hidden
        page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        // a page to the right is held at the left edge, so it stays put while the page in front leaves
        page.setTranslationX(position < 0f ? 0f : -page.getWidth() * position);
    }
}
