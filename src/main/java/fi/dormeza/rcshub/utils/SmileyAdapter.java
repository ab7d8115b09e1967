/*
 * Supplies smiley cells to a grid: each position shows its entry's icon in a square image view
 * sized from CELL_SIZE_DP, with the smiley text as the view's content description. Entries are
 * read from the caller's list on every call.
 */
package fi.dormeza.rcshub.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * Grid adapter of the smiley dialog. Each entry has "icon" (drawable id) and "text" (the smiley
 * text); getItem returns the entry.
 */
public class SmileyAdapter extends BaseAdapter {

    /**
     * Cell size in density-independent pixels.
     */
    private static final int CELL_SIZE_DP = 48;

    private final Context mContext;

    private final List<Map<String, ?>> mEntries;

    private final int mCellSize;

    public SmileyAdapter(Context context, List<Map<String, ?>> entries) {
        mContext = context;
        mEntries = entries;
        // Example: 48 dp at density 2.0 gives 96 px, rounded to the nearest pixel.
        mCellSize = Math.round(CELL_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids match entries only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        // A recycled view keeps the size and scale type set when it was created, so only the image
        // and description are reset.
        if (convertView instanceof ImageView) {
            view = (ImageView) convertView;
        } else {
            view = new ImageView(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        Map<String, ?> entry = mEntries.get(position);
        // "icon" must hold an Integer; a missing value fails when unboxed.
        view.setImageResource((Integer) entry.get("icon"));
        view.setContentDescription((String) entry.get("text"));
        return view;
    }
}
