/*
 * Shows a searchable list of countries and returns the one the user taps to the calling activity.
 * createCountryList builds one CountryInfo for each region that the phone-number library supports
 * and that Locale also knows as an ISO country. It sorts them by localized name and hands them to
 * CountryPickerCountryListAdapter. Query text from the action-bar SearchView flows through
 * mQueryListener into the adapter's filter, and mSearchFilterListener then swaps between the list
 * and a "no results" view. mSearchText holds the last query so onResume can reapply it, and
 * onItemClick finishes with the chosen CountryInfo as the result.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPickerActivity extends SiltaFragmentActivity implements AdapterView.OnItemClickListener{
    public static final String DTAG = "CountryPickerActivity";
    /**
     * Intent extra holding the region code to highlight and scroll to; onCreate reads it and
     * passes it to createCountryList.
     */
    public final static String EXTRA_CURRENT_REGION = "current_region";
    /**
     * Key under which onItemClick puts the tapped CountryInfo into the result intent.
     */
    public final static String SELECTION_RESULT = "selection_result";

    /**
     * Filled once by createCountryList; the adapter keeps this same list as its unfiltered source.
     */
    private List<CountryInfo> mCountryInfoList = new ArrayList<CountryInfo>();
    private CountryPickerCountryListAdapter mListAdapter = null;
    private ListView mCountryListView = null;
    private Filter.FilterListener mSearchFilterListener = null;
    private SearchView mSearchView = null;
    /**
     * Last query typed; null or empty means onResume has no search to restore.
     */
    private String mSearchText = null;
    private PhoneNumberUtil mPhoneNumberUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        Log.d(DTAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_picker_activity);
        setupActionBar();
        
        mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        // Must run after mPhoneNumberUtil is set, because createCountryList reads supported
        // regions and calling codes from it.
        createCountryList(getIntent().getStringExtra(EXTRA_CURRENT_REGION));
        
        // Shared by every filter run the activity starts, so the list and the "no results" view
        // always follow the latest result count.
        mSearchFilterListener = new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // For example, a query matching no country gives count 0, which shows the message
                // and makes the list INVISIBLE, so it still keeps its place in the layout.
                if(count == 0){
                    showNoResults();
                }else{
                    showResults();
                }
                
                if(mListAdapter != null){
                    mListAdapter.notifyDataSetChanged();
                }
            }
        };
        
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        Utils.sendScreenToTracker(this, this.getLocalClassName()); // Sending analytics when activity is on the foreground
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        Log.d(DTAG, "onResume");
        
        // Restores a search the user had typed before the activity was paused: it expands the
        // view, puts the text back without submitting, and filters again.
        if(mSearchText != null && mSearchText.length() > 0){
            mSearchView.setIconified(false);
            mSearchView.setQuery(mSearchText, false);
            mListAdapter.getFilter().filter(mSearchText, mSearchFilterListener);
            mSearchView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent e) {
        return super.onKeyLongPress(keyCode, e);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.country_picker_menu, menu);
        
        mSearchView = null;
        mSearchView = (SearchView)menu.findItem(R.id.menu_item_search).getActionView();
        mSearchView.setOnQueryTextListener(mQueryListener);
        mSearchView.setQueryHint(getString(R.string.hint_search));
        mSearchView.setOnSearchClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.requestFocus();
            }
        });
        // Closing the search clears the filter with an empty string so every country shows again,
        // and drops the saved query; returning false keeps the SearchView's own collapse
        // behaviour.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                mListAdapter.getFilter().filter("");
                mSearchText = null;
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    
    /*
     * Re-binds the search view and its listeners.
     */
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu){
    
        // The search view and its listeners are bound again each time the menu is prepared. This
        // close listener sets mSearchText to "" rather than null, and both fail the length check
        // in onResume.
        mSearchView = (SearchView)menu.findItem(R.id.menu_item_search).getActionView();
        mSearchView.setOnQueryTextListener(mQueryListener);
        mSearchView.setQueryHint(getString(R.string.hint_search));
        mSearchView.setOnSearchClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.requestFocus();
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                if(mListAdapter != null){
                    mListAdapter.getFilter().filter("");
                }
                mSearchText = "";
                return false;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so an open search collapses before the activity
        // closes; every item reports itself handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return true;
    }
    
    private void setupActionBar(){
        final ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow while hiding the app icon.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.select_country_title);
    }
    
    @SuppressLint("NewApi")
    private void createCountryList(String currentRegion){
        // Guard so the list and adapter are built only once per activity instance.
        if(mCountryListView == null){
            List<Locale> locales = Arrays.asList(Locale.getAvailableLocales());
            List<String> isoCountryCodes = Arrays.asList(Locale.getISOCountries());
            List<String> regions = new ArrayList<String>(mPhoneNumberUtil.getSupportedRegions());
        
            for(String regionCode : regions){
                // Regions that Locale does not list as ISO countries are logged and left out of
                // the picker.
                if(isoCountryCodes.contains(regionCode)){
                    CountryInfo cInfo = new CountryInfo();
                    // For example, region "FI" gets calling code 358, stored as the string "358".
                    cInfo.setTelephonyCountryCode(String.valueOf(mPhoneNumberUtil.getCountryCodeForRegion(regionCode)));
                    cInfo.setAreaCode(regionCode);
                    // A Locale with no language and only a region, used solely to get country
                    // names and the ISO3 code.
                    Locale locale = new Locale("", regionCode);
                    cInfo.setCountryName(locale.getDisplayCountry());
                    
                    // For each installed locale of this country, the name as written in that
                    // locale and the three-letter code are added as search keywords, so the same
                    // code can be added several times.
                    for(Locale l : locales){
                        if(l.getCountry().equalsIgnoreCase(regionCode)){
                            cInfo.getKeywords().add(locale.getDisplayCountry(l));
                            cInfo.getKeywords().add(locale.getISO3Country());
                        }
                    }
                    
                    // When the device language is not English, the English name is kept as a
                    // second line shown under the local name.
                    if(!Locale.getDefault().getLanguage().equals(Locale.US.getLanguage())){
                        cInfo.setAlternateCountryName(locale.getDisplayCountry(Locale.US));
                    }
                    
                    mCountryInfoList.add(cInfo);
                }else{
                    Log.d(DTAG, "Missing locale info for " + regionCode);
                }
            }

            // The collator uses the default locale, so the order follows the user's language
            // rather than raw character codes.
            Collections.sort(mCountryInfoList, new CustomComparator());
            
            mCountryListView = (ListView) findViewById(R.id.countryListView);
            mListAdapter = new CountryPickerCountryListAdapter(this, mCountryInfoList);
            mListAdapter.setCurrentRegion(currentRegion);
            mCountryListView.setAdapter(mListAdapter);
            mCountryListView.setFastScrollEnabled(true);
            // Runs the first filter with the current mSearchText; the listener then chooses
            // between the list and the "no results" view.
            mListAdapter.getFilter().filter(mSearchText, mSearchFilterListener);
            // Scrolls the current region into view; -1 means no region was given or it is not in
            // the visible items.
            int currentRegionPos = mListAdapter.getCurrentRegionPos();
            if(currentRegionPos > -1){
                mCountryListView.setSelection(currentRegionPos);
            }
            mCountryListView.setOnItemClickListener(this);
        }
    }
    

    @Override
    public void onBackPressed(){
        // The first back press collapses an open search and clears its query; only the next one
        // leaves the activity.
        if(mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setQuery(null, false);
            mSearchView.setIconified(true); 
        } else {
            super.onBackPressed();
        }
    }
    
    private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener(){
        
        // Each change in the text is stored and filtered at once, so the list narrows as the user
        // types; returning false leaves the SearchView's default handling in place.
        public boolean onQueryTextChange(String newText) {
            mSearchText = newText;
            if(mListAdapter != null){
                mListAdapter.getFilter().filter(newText, mSearchFilterListener);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting adds nothing, because onQueryTextChange has already filtered on the same
            // text.
            return false;
        }
    };
    
    private void showNoResults(){
        findViewById(R.id.noResultsTextView).setVisibility(View.VISIBLE);
        mCountryListView.setVisibility(View.INVISIBLE);
    }
    
    private void showResults(){
        findViewById(R.id.noResultsTextView).setVisibility(View.INVISIBLE);
        mCountryListView.setVisibility(View.VISIBLE);
    }

    /**
     * These base-class title and status hooks are overridden with empty bodies, so the picker
     * ignores such calls.
     */
    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitleWithIcon(CharSequence title, int iconResourceId) {
    }

    @Override
    public void setSubtitle(String subtitle) {
    }

    @Override
    public void updateProfileMenuItemByStatus() {
    }

    @Override
    public void registrationStatusChanged(boolean registered) {
    }
    
    public class CustomComparator implements Comparator<CountryInfo> {
        @Override
        public int compare(CountryInfo cInfo1, CountryInfo cInfo2) {
            // Compares names by the default locale's collation; if either item or either name is
            // null, the pair counts as equal.
            Collator collator = Collator.getInstance(Locale.getDefault());
            if(cInfo1 != null && cInfo2 != null &&
               cInfo1.getCountryName() != null && cInfo2.getCountryName()!= null){
                return collator.compare(cInfo1.getCountryName(), cInfo2.getCountryName());
            }else{
                return 0;
            }
        }
    }

    @Override
    public void serviceActivationStatusChanged(boolean activated) {
    }

    @Override
    public void capabilityPollingStatusChanged(boolean activated) {
    }

    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row's tag is the CountryInfo that the adapter's getViewImpl set on that view;
        // RESULT_OK with finish hands it back to the caller.
        Intent intent = new Intent();
        intent.putExtra(SELECTION_RESULT, (CountryInfo)view.getTag());
        setResult(RESULT_OK, intent);
        finish();
    }

}
