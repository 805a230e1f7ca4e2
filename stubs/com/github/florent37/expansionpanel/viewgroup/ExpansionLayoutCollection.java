// Stand-in for com.github.florent37:expansionpanel (ExpansionLayoutCollection), which Maven Central does not
// serve. Groups ExpansionLayouts so that only one is expanded at a time.
package com.github.florent37.expansionpanel.viewgroup;

import com.github.florent37.expansionpanel.ExpansionLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayoutCollection {
    private final List<ExpansionLayout> expansions = new ArrayList<>();

    private final ExpansionLayout.Listener listener = new ExpansionLayout.Listener() {
        @Override
        public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
            if (!expanded) {
                return;
            }
            for (ExpansionLayout other : expansions) {
                if (other != expansionLayout) {
                    other.collapse(true);
                }
            }
        }
    };

    /** Adding the same layout again (a re-bound row) changes nothing. */
    public ExpansionLayoutCollection add(ExpansionLayout expansionLayout) {
        if (!expansions.contains(expansionLayout)) {
            expansions.add(expansionLayout);
            expansionLayout.addListener(listener);
        }
        return this;
    }
}
