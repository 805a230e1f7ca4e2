// Stand-in for com.omadahealth.github:swipy (SwipyRefreshLayoutDirection), which Maven Central does not
// serve: the edge that a refresh is pulled from.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
