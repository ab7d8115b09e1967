/*
 * Full-size status icon frame: supplies the normal busy, available and unknown drawables and
 * leaves blocked and empty at the base value 0, which clears the background.
 */
package fi.dormeza.rcshub.presence;

import android.content.Context;
import android.util.AttributeSet;

import fi.dormeza.rcshub.R;

public class PresenceStatusIconFrameNormal extends PresenceStatusIconFrameBase {
	public PresenceStatusIconFrameNormal(Context context) {
		super(context);
		
	}

	public PresenceStatusIconFrameNormal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PresenceStatusIconFrameNormal(Context context, AttributeSet attrs,
			int defStyle)  {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int getBusyDrawableResourceId(){
		return R.drawable.ic_status_busy;
	}
	@Override
	protected int getOnlineDrawableResourceId(){
		return R.drawable.ic_status_available;
	}
	@Override
	protected int getUnknownDrawableResourceId(){
		return R.drawable.ic_status_unknown;
	}
}
