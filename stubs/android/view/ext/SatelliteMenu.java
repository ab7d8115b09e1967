// Stand-in for android.view.ext.SatelliteMenu (outside code that no registry serves), written from the chat
// screen's calls: a main button at the bottom left that opens and closes its item buttons, laid out on an arc
// above and to the right of it, and reports the clicked item's id.
package android.view.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SatelliteMenu extends FrameLayout {

    public interface SateliteClickedListener {
        void eventOccured(int id);
    }

    private final ImageView mMainImage;
    private final List<ImageView> mItemViews = new ArrayList<ImageView>();
    private SateliteClickedListener mItemClickedListener;
    private SateliteClickedListener mMainImgClickedListener;
    private int mSatelliteDistance = 200;
    private int mExpandDuration = 400;
    private float mTotalSpacingDegree = 90f;
    private boolean mCloseItemsOnClick = true;
    private int mMenuItemFixedSize = 0;
    private boolean mMenuOpen = false;
    private boolean mKeyboardVisible = false;

    public SatelliteMenu(Context context) {
        this(context, null);
    }

    public SatelliteMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SatelliteMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        mMainImage = new ImageView(context);
        mMainImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainImgClickedListener != null) {
                    mMainImgClickedListener.eventOccured(0);
                }
                if (mMenuOpen) {
                    close();
                } else {
                    expand();
                }
            }
        });
        addView(mMainImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
    }

    public void setMainImage(int resId) {
        mMainImage.setImageResource(resId);
    }

    public void setMainImageBackground(int resId) {
        mMainImage.setBackgroundResource(resId);
    }

    public void setSatelliteDistance(int distance) {
        mSatelliteDistance = distance;
        requestLayout();
    }

    public void setExpandDuration(int duration) {
        mExpandDuration = duration;
    }

    public void setTotalSpacingDegree(float degree) {
        mTotalSpacingDegree = degree;
    }

    public void setCloseItemsOnClick(boolean closeItemsOnClick) {
        mCloseItemsOnClick = closeItemsOnClick;
    }

    /**
     * Width and height of every item button, in pixels (0: the image's own size).
     */
    public void setMenuItemFixedSize(int size) {
        mMenuItemFixedSize = size;
    }

    /**
     * Told whether the soft keyboard is up; the caller closes the menu when it comes up.
     */
    public void setKeyboardVisibility(boolean visible) {
        mKeyboardVisible = visible;
    }

    public void setOnItemClickedListener(SateliteClickedListener listener) {
        mItemClickedListener = listener;
    }

    public void setOnMainImgClickedListener(SateliteClickedListener listener) {
        mMainImgClickedListener = listener;
    }

    public boolean isMenuOpen() {
        return mMenuOpen;
    }

    /**
     * Items are placed on the arc in the order given, the first straight above the main button.
     */
    public void addItems(List<SatelliteMenuItem> items) {
        for (final SatelliteMenuItem item : items) {
            ImageView view = new ImageView(getContext());
            view.setImageResource(item.getImgResourceId());
            view.setVisibility(View.GONE);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCloseItemsOnClick) {
                        close();
                    }
                    if (mItemClickedListener != null) {
                        mItemClickedListener.eventOccured(item.getId());
                    }
                }
            });
            int size = mMenuItemFixedSize > 0 ? mMenuItemFixedSize : LayoutParams.WRAP_CONTENT;
            addView(view, getChildCount() - 1, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.LEFT));
            mItemViews.add(view);
        }
        placeItems();
    }

    /**
     * The arc: distance and item size above and to the right of the main button.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mItemViews.isEmpty()) {
            return;
        }
        int item = mMenuItemFixedSize > 0 ? mMenuItemFixedSize : mItemViews.get(0).getMeasuredWidth();
        int extent = Math.max(mMainImage.getMeasuredWidth(), mMainImage.getMeasuredHeight())
                + mSatelliteDistance + item;
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), extent), widthMeasureSpec),
                resolveSize(Math.max(getMeasuredHeight(), extent), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeItems();
    }

    public void expand() {
        if (mMenuOpen || !isEnabled()) {
            return;
        }
        mMenuOpen = true;
        for (ImageView view : mItemViews) {
            float[] target = (float[]) view.getTag();
            view.setVisibility(View.VISIBLE);
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.animate().translationX(target[0]).translationY(target[1]).setDuration(mExpandDuration).start();
        }
    }

    public void close() {
        if (!mMenuOpen) {
            return;
        }
        mMenuOpen = false;
        for (final ImageView view : mItemViews) {
            view.animate().cancel();
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A disabled menu closes and its main button stops answering.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mMainImage.setEnabled(enabled);
        if (!enabled) {
            close();
        }
    }

    /**
     * Item i of n sits at angle i * total / (n - 1) from straight up, at the satellite distance
     * from the main button's centre; the translation is kept in the item view's tag.
     */
    private void placeItems() {
        int count = mItemViews.size();
        float mainCentreX = mMainImage.getWidth() / 2f;
        float mainCentreY = -mMainImage.getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            ImageView view = mItemViews.get(i);
            double angle = Math.toRadians(count > 1 ? i * mTotalSpacingDegree / (count - 1) : 0);
            float itemWidth = mMenuItemFixedSize > 0 ? mMenuItemFixedSize : view.getMeasuredWidth();
            float itemHeight = mMenuItemFixedSize > 0 ? mMenuItemFixedSize : view.getMeasuredHeight();
            float x = (float) (mainCentreX + mSatelliteDistance * Math.sin(angle)) - itemWidth / 2f;
            float y = (float) (mainCentreY - mSatelliteDistance * Math.cos(angle)) + itemHeight / 2f;
            view.setTag(new float[] { x, y });
            if (mMenuOpen) {
                view.setTranslationX(x);
                view.setTranslationY(y);
            }
        }
    }
}
