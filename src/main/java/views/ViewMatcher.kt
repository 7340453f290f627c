package views

import android.view.View

/** Tells whether a view is an instance of any of a set of classes. */
interface ViewMatcher {
    fun isInstanceOfAny(obj: View): Boolean
}
