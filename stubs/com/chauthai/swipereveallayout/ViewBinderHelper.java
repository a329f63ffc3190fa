// Small working replacement of com.chauthai.swipereveallayout.ViewBinderHelper, written from the
// app's callers: not the original library. It keeps which item ids have their SwipeRevealLayout
// open, so that a recycled row shows the state of the item bound to it, optionally closes other
// rows when one opens, and saves and restores the open ids in a Bundle.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private static final String BUNDLE_KEY = "ViewBinderHelper_openIds";

    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setStateListener(null);
        if (openIds.contains(id)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout layout, boolean open) {
                if (!open) {
                    openIds.remove(id);
                    return;
                }
                if (openOnlyOne) {
                    for (String other : new ArrayList<>(openIds)) {
                        openIds.remove(other);
                        SwipeRevealLayout otherLayout = layouts.get(other);
                        if (otherLayout != null) {
                            otherLayout.close(true);
                        }
                    }
                }
                openIds.add(id);
            }
        });
    }

    public void saveStates(Bundle outState) {
        outState.putStringArrayList(BUNDLE_KEY, new ArrayList<>(openIds));
    }

    public void restoreStates(Bundle inState) {
        ArrayList<String> ids = inState != null ? inState.getStringArrayList(BUNDLE_KEY) : null;
        if (ids != null) {
            openIds.clear();
            openIds.addAll(ids);
        }
    }
}
