// Stand-in for com.github.florent37:expansionpanel (ExpansionHeader), which Maven Central does not serve.
// The tappable row over an ExpansionLayout (attribute expansion_layout): a tap expands or collapses it.
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import io.utk.android.R;

public class ExpansionHeader extends FrameLayout {
    private final int expansionLayoutId;
    private final boolean toggleOnClick;
    private ExpansionLayout expansionLayout;

    public ExpansionHeader(Context context) {
        this(context, null);
    }

    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpansionHeader);
        expansionLayoutId = a.getResourceId(R.styleable.ExpansionHeader_expansion_layout, View.NO_ID);
        toggleOnClick = a.getBoolean(R.styleable.ExpansionHeader_expansion_toggleOnClick, true);
        a.recycle();
        setOnClickListener(v -> {
            if (this.toggleOnClick && expansionLayout != null) {
                expansionLayout.toggle(true);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the layout is looked up in the nearest ancestor that holds it
        for (ViewParent p = getParent(); expansionLayout == null && expansionLayoutId != View.NO_ID && p instanceof View; p = p.getParent()) {
            View found = ((View) p).findViewById(expansionLayoutId);
            if (found instanceof ExpansionLayout) {
                expansionLayout = (ExpansionLayout) found;
            }
        }
    }
}
