package fi.dormeza.rcshub.chat;

/**
 * Dialog menu item. It can contain label, id and tag.
 */
public class DialogMenuItem {
    /**
     * Set once in the constructor. The tag may be any object, or null, for the caller's own use.
     */
    private final int mId;
    private final String mLabel;
    private final Object mTag;

    /**
     * Instantiates a new dialog menu item.
     *
     * @param label the label of the item
     * @param id    the id of the item
     * @param tag   the tag
     */
    public DialogMenuItem(String label, int id, Object tag) {
        mId = id;
        mLabel = label;
        mTag = tag;
    }

    /**
     * Get the id of this menu item
     *
     * @return DialogMenuItem's id
     */
    public int getId() {
        return mId;
    }

    /**
     * Get the label for this menu item
     *
     * @return DialogMenuItem's label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Get the tag associated with this menu item
     *
     * @return DialogMenuItem's tag
     */
    public Object getTag() {
        return mTag;
    }

}
