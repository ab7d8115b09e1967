/*
 * Adapts the picker's country list for a ListView while showing only the entries that pass the
 * current search. The full list stays in mCountryInfoList, and getCount, getItem and getView all
 * read mVisibleItems, which SearchFilter replaces after each run. Each row shows the name, an
 * optional alternate name and "+code". It is highlighted when its area code matches mCurrentRegion
 * and tagged with its CountryInfo so the click handler can read it back.
 */
package fi.dormeza.rcshub.application;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import fi.dormeza.rcshub.R;

import java.util.ArrayList;
import java.util.List;

public class CountryPickerCountryListAdapter extends ArrayAdapter<CountryInfo>{
    private Context mContext;
    /**
     * The same list instance the caller passed in; every filter run scans it in full.
     */
    private List<CountryInfo> mCountryInfoList;
    /**
     * Rows currently shown. It starts as a copy of the full list and is replaced by
     * publishResults.
     */
    private List<CountryInfo> mVisibleItems = new ArrayList<CountryInfo>();
    private String mCurrentRegion = null;
    
    public CountryPickerCountryListAdapter(Context context, List<CountryInfo> countryInfoList) {
        super(context, R.layout.country_picker_list_item, countryInfoList);
        mContext = context;
        mCountryInfoList = countryInfoList;
        mVisibleItems.addAll(mCountryInfoList);
    }
    
    public String getCurrentRegion() {
        return mCurrentRegion;
    }

    public void setCurrentRegion(String currentRegion) {
        mCurrentRegion = currentRegion;
    }

    /**
     * Searches only the visible items, so the index is valid for the filtered list; it returns -1
     * when no region is set or the region is filtered out.
     */
    public int getCurrentRegionPos(){
        int count = getCount();
        if(mCurrentRegion != null){
            for(int i=0; i<count; ++i){
                CountryInfo cInfo = getItem(i);
                if(cInfo.getAreaCode().equalsIgnoreCase(mCurrentRegion)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets how many countries match search tring. 
     */
    @Override
    public int getCount(){
        return mVisibleItems.size();
    }
    
    @Override
    public CountryInfo getItem(int position){
        return mVisibleItems.get(position);
    }

    @Override
    public long getItemId(int position){
        // The id is the position, so a row's id changes whenever the filter changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        return getViewImpl(position, convertView, parent, R.layout.country_picker_list_item);
    }
    
    private View getViewImpl(int position, View convertView, ViewGroup parent,
                             int layoutId){
        View v = convertView;

        // A recycled row may still show another country's text, visibility and colours, so every
        // branch below sets them all again.
        if(v == null){
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutId, parent, false);
        }

        CountryInfo cInfo = mVisibleItems.get(position);
        TextView countryName = (TextView)v.findViewById(R.id.countryName);
        countryName.setText(cInfo.getCountryName());
        
        TextView altCountryName = (TextView)v.findViewById(R.id.alternateCountryName);
        if(cInfo.getAlternateCountryName() != null && cInfo.getAlternateCountryName().length() > 0){
            altCountryName.setVisibility(View.VISIBLE);
            altCountryName.setText(cInfo.getAlternateCountryName());
        }else{
            altCountryName.setVisibility(View.GONE);
        }

        TextView countryCode = (TextView)v.findViewById(R.id.countryCode);
        // For example, a stored code "358" is shown as "+358".
        countryCode.setText("+" + cInfo.getTelephonyCountryCode());
        
        if(mCurrentRegion != null && cInfo.getAreaCode().equalsIgnoreCase(mCurrentRegion)){
            v.setBackgroundResource(R.color.general_selection_background);
            countryName.setTextColor(mContext.getResources().getColor(R.color.text_color_for_general_selection_background));
            altCountryName.setTextColor(mContext.getResources().getColor(R.color.subtle_text_color_for_general_selection_background));
            countryCode.setTextColor(mContext.getResources().getColor(R.color.subtle_text_color_for_general_selection_background));
        }else{
            v.setBackgroundResource(R.drawable.silta_light_list_selector_holo_light_home);
            countryName.setTextColor(mContext.getResources().getColor(R.color.text_color_for_general_background));
            altCountryName.setTextColor(mContext.getResources().getColor(R.color.subtle_text_color_for_general_background));
            countryCode.setTextColor(mContext.getResources().getColor(R.color.subtle_text_color_for_general_background));            
        }
        
        // The activity's onItemClick reads this tag to get the chosen country.
        v.setTag(cInfo);
        
        return v;
    }
    
    @Override
    public Filter getFilter(){
        // Each call makes a new filter object; they all share this adapter's lists.
        return new SearchFilter();
    }
    
    private class SearchFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults result = new FilterResults();
                
            List<CountryInfo> filteredResults = new ArrayList<CountryInfo>();
            
            // Scanning the full list rather than the visible one lets a shorter query widen the
            // results again.
            for (int i = 0; i < mCountryInfoList.size(); i++) {
                CountryInfo item = mCountryInfoList.get(i);
                if(item.isSearchMatch(prefix.toString())){
                    filteredResults.add(item);
                }
            }

            result.count = filteredResults.size();
            result.values = filteredResults;
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults resultsObj) {
            // Runs on the UI thread after performFiltering; if no values came back, all countries
            // are shown.
            mVisibleItems.clear();

            if(resultsObj.values != null){
                mVisibleItems.addAll((List<CountryInfo>)resultsObj.values);
            }else{
                mVisibleItems.addAll(mCountryInfoList);
            }
            notifyDataSetChanged();
        }
    }
}
