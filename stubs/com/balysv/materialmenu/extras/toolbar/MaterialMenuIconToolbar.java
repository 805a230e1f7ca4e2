// Stand-in for com.balysv.materialmenu:material-menu-toolbar (MaterialMenuIconToolbar), which Maven Central
// does not serve. Puts a MaterialMenuDrawable as the navigation icon of the activity's toolbar.
package com.balysv.materialmenu.extras.toolbar;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.balysv.materialmenu.MaterialMenuDrawable;

/**
 * Unlike the library's MaterialMenuIconToolbar, this stub has no setState or animateState of its
 * own, so the icon's state can only be changed through getDrawable().
 */
public abstract class MaterialMenuIconToolbar {
    private final MaterialMenuDrawable drawable;

    public MaterialMenuIconToolbar(Activity activity, int color, MaterialMenuDrawable.Stroke stroke, int transformDuration, int pressedDuration) {
        drawable = new MaterialMenuDrawable(activity, color, stroke, transformDuration, pressedDuration);
        View toolbar = activity.findViewById(getToolbarViewId());
        if (toolbar instanceof Toolbar) {
            ((Toolbar) toolbar).setNavigationIcon(drawable);
        } else if (toolbar instanceof android.widget.Toolbar) {
            ((android.widget.Toolbar) toolbar).setNavigationIcon(drawable);
        } else {
            throw new IllegalStateException("No Toolbar with id " + getToolbarViewId());
        }
    }

    /** Id of the Toolbar whose navigation icon this drives. */
    public abstract int getToolbarViewId();

    public MaterialMenuDrawable getDrawable() {
        return drawable;
    }

    public void setNeverDrawTouch(boolean neverDrawTouch) {
        drawable.setNeverDrawTouch(neverDrawTouch);
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float value) {
        drawable.setTransformationOffset(animationState, value);
    }
}
