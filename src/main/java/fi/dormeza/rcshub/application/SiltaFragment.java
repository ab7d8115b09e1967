/*
 * Fragment base whose getSiltaActivity casts its host to SiltaFragmentActivity.
 */
package fi.dormeza.rcshub.application;

import com.actionbarsherlock.app.SherlockFragment;

public class SiltaFragment extends SherlockFragment {
	public SiltaFragmentActivity getSiltaActivity() {
		return ((SiltaFragmentActivity)getActivity());
	}
}
