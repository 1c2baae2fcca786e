// Stand-in for com.chauthai.swipereveallayout:swipe-reveal-layout 1.4.1, class
// com.chauthai.swipereveallayout.ViewBinderHelper (not served). Written from the app's calls:
// new ViewBinderHelper(), setOpenOnlyOne(boolean), bind(SwipeRevealLayout, String).
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open/closed state of SwipeRevealLayouts by the id of the row they show, so a
 * recycled layout shows the state of its new row. With open-only-one, a row the user opens
 * closes the others (rows opened by the app's own open() calls are left as they are).
 */
public class ViewBinderHelper {

	private final Set<String> openIds = new HashSet<>();
	private final Map<String, SwipeRevealLayout> layoutById = new HashMap<>();
	private final Map<SwipeRevealLayout, String> idByLayout = new HashMap<>();
	private boolean openOnlyOne = false;

	private final SwipeRevealLayout.StateListener stateListener = new SwipeRevealLayout.StateListener() {
		@Override
		public void onStateChanged(SwipeRevealLayout layout, boolean opened, boolean byUser) {
			String id = idByLayout.get(layout);
			if (id == null) return;
			if (opened) {
				openIds.add(id);
				if (openOnlyOne && byUser) closeOthers(id);
			} else {
				openIds.remove(id);
			}
		}
	};

	public void setOpenOnlyOne(boolean openOnlyOne) {
		this.openOnlyOne = openOnlyOne;
	}

	/**
	 * Attaches the layout to the row id and shows the state last known for that id.
	 */
	public void bind(SwipeRevealLayout layout, String id) {
		String previous = idByLayout.remove(layout);
		if (previous != null && layoutById.get(previous) == layout) layoutById.remove(previous);
		SwipeRevealLayout oldLayout = layoutById.get(id);
		if (oldLayout != null && oldLayout != layout) idByLayout.remove(oldLayout);

		idByLayout.put(layout, id);
		layoutById.put(id, layout);
		layout.setStateListener(stateListener);
		if (openIds.contains(id)) layout.open(false);
		else layout.close(false);
	}

	private void closeOthers(String keptId) {
		for (Map.Entry<String, SwipeRevealLayout> e : new HashMap<>(layoutById).entrySet()) {
			if (!e.getKey().equals(keptId) && e.getValue().isOpened()) {
				e.getValue().close(true);
			}
		}
		openIds.retainAll(java.util.Collections.singleton(keptId));
	}
}
