/*
 * Small status icon frame: supplies the small busy, available and unknown drawables and leaves
 * blocked and empty at the base value 0, which clears the background.
 */
package fi.dormeza.rcshub.presence;

import android.content.Context;
import android.util.AttributeSet;

import fi.dormeza.rcshub.R;

public class PresenceStatusIconFrameSmall extends PresenceStatusIconFrameBase {
	public PresenceStatusIconFrameSmall(Context context) {
		super(context);
		
	}

	public PresenceStatusIconFrameSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PresenceStatusIconFrameSmall(Context context, AttributeSet attrs,
			int defStyle)  {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int getBusyDrawableResourceId(){
		return R.drawable.ic_status_busy_small;
	}
	@Override
	protected int getOnlineDrawableResourceId(){
		return R.drawable.ic_status_available_small;
	}
	@Override
	protected int getUnknownDrawableResourceId(){
		return R.drawable.ic_status_unknown_small;
	}
}
