// Stand-in for PageStateLayout's entry point: wraps a view of an activity in a PageState.
package com.mylhyl.pagestate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class PageStateLayout {
    /** Puts a PageState in the place of the view with this id, holding that view as its content. */
    public static PageState wrap(Activity activity, int contentId) {
        View content = activity.findViewById(contentId);
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        parent.removeView(content);
        PageState pageState = new PageState(content);
        parent.addView(pageState, index, params);
        return pageState;
    }
}
