package fi.dormeza.rcshub.chat;

import java.util.ArrayList;
import java.util.List;

public class DialogMenuItemList {
    private List<DialogMenuItem> mItems;

    public DialogMenuItemList() {
        mItems = new ArrayList<DialogMenuItem>();
    }

    /**
     * Get the list of menu items
     *
     * @return List of dialog menu items
     */
    public List<DialogMenuItem> getItems() {
        // Returns the live list; callers add items through it.
        return mItems;
    }

    /**
     * Get the labels of all items in an array for the dialog
     *
     * @return An array of labels for dialog menu items
     */
    public CharSequence[] getLabels() {
		// Labels follow item order, so a chosen array index matches the same index in getItems().
		List<String> labels = new ArrayList<String>();
		for (DialogMenuItem i : mItems)
			labels.add(i.getLabel());

		return labels.toArray(new CharSequence[labels.size()]);
    }
}
