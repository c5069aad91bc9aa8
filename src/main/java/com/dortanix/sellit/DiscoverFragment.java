/*
 * Shows the grid of items for sale, fed from the shared GlobalData item list and search settings.
 * Searching, clearing the search, pull-to-refresh, returning with changed settings and a finished
 * upload all go through refreshItemList, which posts the settings with offset 0.
 * ListItemsResponseHandler then replaces the global list, rebuilds the adapter and chooses between
 * the grid and the no-results layout. Scrolling near the end of the loaded items posts the same
 * request with a larger offset and appends that page to the same list. Upload intents handed to
 * handleUploadMessage update the upload fields, which updateUploadProgress then draws on the
 * progress strip.
 */
package com.dortanix.sellit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanix.sellit.models.BuyingItemList;
import com.dortanix.sellit.models.ListItemsResponse;
import com.dortanix.sellit.models.SearchSettingsModel;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DiscoverFragment extends BaseFragment{

	private GridView mListView;
	private BuyingItemListAdapter mAdapter;
	/**
	 * Number of items the grid should hold so far, and the offset sent for the next page; a full
	 * reload resets it to one page and each finished page request adds one more page.
	 */
	public int mItemsLoaded = GlobalData.ITEMS_LOADED_PER_CALL;
	/**
	 * Set while a page request is in flight, so scroll events that keep firing near the end do not
	 * start a second request for the same offset.
	 */
	private boolean mIsLoading = false;
	private SwipeRefreshLayout mSwipeLayout;
	private SwipeRefreshLayout mNoResultsLayout;
	public ImageView mClearSearch;
	private TextView mDistanceText;
	
	public RelativeLayout mUploadProgressLayout;
	public ImageView mUploadProgressThumb;
	public ImageView mUploadProgressRetry;
	/**
	 * Upload state is kept in these fields rather than only in the views, so it survives view
	 * recreation and is drawn again by updateUploadProgress at the end of onCreateView.
	 */
	private boolean mShowUploadProgress = false;
	private boolean mIsUploadError = false;
	private String mUploadThumb;
	private TextView mUploadProgressText;
	public ImageView mUploadProgressStop;
	public ProgressBar mUploadProgressBar;
	/**
	 * Last percentage reported by the upload intents, used for the bar only while no error is
	 * flagged.
	 */
	private int mUploadProgress = 0;
	
	//ON CREATE VIEW------------------------------------------------------------------------------------------------
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		Log.i("SELL IT","ON CREATE VIEW FRAGMENT DISCOVER");
		
		//toggle action bar elements
		mActivity.getSupportActionBar().setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));
		mActivity.findViewById(R.id.action_bar_button_save).setVisibility(View.GONE);
		mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.action_bar_title).setVisibility(View.GONE);
		mActivity.findViewById(R.id.discover_actionbar_search).setVisibility(View.VISIBLE);
		
		// The search box belongs to the activity's left drawer, not to this fragment's layout, so
		// its listeners are registered again each time the view is created. The saved text is
		// restored here, before the text watcher below is attached.
		final EditText editText = (EditText)mActivity.findViewById(R.id.left_drawer_search_edit);
		if(GlobalData.mItemSearchSettings != null && GlobalData.mItemSearchSettings.searchtext != null)
			editText.setText(GlobalData.mItemSearchSettings.searchtext);
		
		//setup edittextlistener when clicking text edit
		editText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mActivity.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		});
		//setup edittextlistener when searching
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if(mActivity.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
	            // Only the keyboard's search action starts a reload; other actions return false so
	            // the default handling still runs.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	refreshItemList();
	            	MainActivity.hideSoftKeyboard(mActivity);
	            	return true;
	            }
	            return false;
	        }
	    });
		//setup edittextlistener when text changes
		editText.addTextChangedListener(new TextWatcher(){
			public void    afterTextChanged (Editable s){
				if(mActivity.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
			    // Keeps the clear button in step with the text and writes every edit into the
			    // shared settings, so the next reload searches for whatever is typed, even if
			    // search was not pressed.
			    String input = s.toString();
			    if(input.compareTo("") == 0)
			    	mClearSearch.setVisibility(View.GONE);
			    else
			    	mClearSearch.setVisibility(View.VISIBLE);
			    if(GlobalData.mItemSearchSettings!=null)
			    	GlobalData.mItemSearchSettings.searchtext = s.toString();
			}
			public void beforeTextChanged(CharSequence s,int start,int count, int after){    
		    }
		    public void onTextChanged(CharSequence s,int start, int before,int count)
		    {
		    }
		});
		
		//show clear edit button
		mClearSearch = (ImageView)mActivity.findViewById(R.id.left_drawer_search_clear);
		// Sets the clear button's first state from the text restored above, since the watcher was
		// not attached when that text was set.
		if(editText.getText() == null || editText.getText().toString().compareTo("") == 0)
	    	mClearSearch.setVisibility(View.GONE);
	    else
	    	mClearSearch.setVisibility(View.VISIBLE);
	    
		//setup onclick for close search button
		mClearSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mActivity.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
				editText.setText("");
				if(GlobalData.mItemSearchSettings!=null)
					GlobalData.mItemSearchSettings.searchtext = "";
				// The settings text is emptied before the reload so the request is sent without a
				// search term.
				refreshItemList();
				mClearSearch.setVisibility(View.GONE);
			}
		});
		
		//toggle category button
		mActivity.mCurrentTab = "tab_discover_identifier";
		mActivity.updateChatIcon(false);
		ImageView menuButton = (ImageView)mActivity.findViewById(R.id.button_left_actionbar);
		menuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mActivity.mDrawerLayout.isDrawerOpen(Gravity.LEFT))
					mActivity.mDrawerLayout.closeDrawer(Gravity.LEFT);
				else
				{
					// Writes the saved search text back into the box before the drawer opens.
					if(GlobalData.mItemSearchSettings!=null && GlobalData.mItemSearchSettings.searchtext != null)
						((EditText)mActivity.findViewById(R.id.left_drawer_search_edit)).setText(GlobalData.mItemSearchSettings.searchtext); //set the search text again
					
					//resize listview category
					if(mActivity.mCategoryList!=null)
						MainActivity.setListViewHeightBasedOnChildren(mActivity.mCategoryList);
					mActivity.mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		// The drawer is unlocked here, so it can also be swiped open while this tab is shown.
		mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		
		//inflate layout
		View v = inflater.inflate(R.layout.discover_fragment_layout, container, false);
		
		mDistanceText = (TextView)v.findViewById(R.id.discover_fragment_distance_text);
		//setup swipe layout
		mNoResultsLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container_no_results);
		// Two refresh layouts exist, one wrapping the grid and one wrapping the no-results view;
		// only one is visible at a time, and both run the same reload so pull-to-refresh works
		// either way.
		mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		mSwipeLayout.setColorSchemeColors(Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				refreshItemList();
			}
		});
		mNoResultsLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				refreshItemList();
			}
		});
		
		//show either the item list or the no-results layout
		if(GlobalData.mCurrentBuyingItemList!=null && GlobalData.mCurrentBuyingItemList.count()!=0)
		{
			mNoResultsLayout.setVisibility(View.GONE);
			mSwipeLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			mNoResultsLayout.setVisibility(View.VISIBLE);
			mSwipeLayout.setVisibility(View.GONE);
			mActivity.showListEmptyDialog();
		}
		
		mListView = (GridView)v.findViewById(R.id.discover_fragment_list);
		// The adapter is given the global list directly; paging appends into it. Without a list it
		// starts empty, and the next reload gives it one.
		mAdapter = new BuyingItemListAdapter(mActivity, R.layout.discover_list_layout,
				GlobalData.mCurrentBuyingItemList != null ? GlobalData.mCurrentBuyingItemList.getList() : new ArrayList<SellItItem>());
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		// Multiplying the platform scroll friction by ten makes flings stop sooner.
		mListView.setFriction(ViewConfiguration.getScrollFriction()*10);
		
		//Listen for touches to dismiss the keyboard
		mActivity.setupUI(v);
		
		//setup upload progress animations
		mUploadProgressLayout = (RelativeLayout)v.findViewById(R.id.discover_fragment_upload_progress_layout);
		mUploadProgressThumb = (ImageView)v.findViewById(R.id.discover_fragment_upload_thumbnail);
		mUploadProgressBar = (ProgressBar)v.findViewById(R.id.discover_fragment_upload_progress_bar);
		mUploadProgressText = (TextView)v.findViewById(R.id.discover_fragment_upload_progress_text);
		mUploadProgressStop = (ImageView)v.findViewById(R.id.discover_fragment_upload_cancel);
		mUploadProgressStop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.cancelUploadItem();
			}
		});
		mUploadProgressRetry = (ImageView)v.findViewById(R.id.discover_fragment_upload_retry);
		mUploadProgressRetry.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mActivity.retryUploadItem();
			}
		});
		
		// Draws any upload that was already in progress before this view existed.
		updateUploadProgress();
		
        return v;
    }
	
	private void refreshItemList()
	{
		// Both spinners are started because the response handler decides afterwards which layout
		// is visible.
		if(mSwipeLayout!=null)
			mSwipeLayout.setRefreshing(true);
		if(mNoResultsLayout!=null)
			mNoResultsLayout.setRefreshing(true);
		
		//reload data
		SearchSettingsModel settings = GlobalData.mItemSearchSettings;
		if(settings != null)
		{
			settings.latitude = GlobalData.mCurrentUserLocation.getLatitude();
			settings.longitude = GlobalData.mCurrentUserLocation.getLongitude();
			settings.userid = GlobalData.mCurrentUser.id;
			// Offset 0 asks for the first page again; the response handler then replaces the whole
			// list rather than appending.
			settings.offset = 0;
			APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/listitemswithshortinfo", SellItApplication.ConnectionMethod.POST, 
					GlobalData.mItemSearchSettings, new ListItemsResponseHandler());
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("SELL IT","ON START FRAGMENT");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.i("SELL IT","ON RESUME FRAGMENT DISCOVER");
		mActivity.updateChatIcon(false);
		
		//set the search text
		EditText editText = (EditText)mActivity.findViewById(R.id.left_drawer_search_edit);
		if(GlobalData.mItemSearchSettings != null && GlobalData.mItemSearchSettings.searchtext != null)
			editText.setText(GlobalData.mItemSearchSettings.searchtext);
		
		// While an upload is shown as running, the UploadService is sent an intent carrying
		// UPLOAD_PROGRESS_CHECK_UPLOAD_FINISHED.
		if(mShowUploadProgress)
		{
			Intent intent = new Intent(mActivity.getApplicationContext(), UploadService.class);
			intent.putExtra("UPLOAD_PROGRESS_CHECK_UPLOAD_FINISHED", true);
			mActivity.startService(intent);
		}
		
		mActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
			
		if(mSwipeLayout!=null)
			mSwipeLayout.setColorSchemeColors(Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK);
		
		//check if search settings have changed
		SearchSettingsModel settings = GlobalData.mItemSearchSettings;
		if(settings != null)
		{
			// settingsChanged is cleared only by a successful response in
			// ListItemsResponseHandler, so after a failed reload the next resume tries again.
			if(settings.settingsChanged)
			{
				mActivity.refreshCategoryList();
				if(mSwipeLayout!=null)
					mSwipeLayout.setRefreshing(true);
				if(mNoResultsLayout!=null)
					mNoResultsLayout.setRefreshing(true);
				
				// Hiding the no-results view during the reload keeps it from showing next to the
				// spinner; the response handler shows it again if the new list is empty.
				mNoResultsLayout.setVisibility(View.GONE);
				
				refreshItemList();
			}
		}
	}
	
	private void updateUploadProgress()
	{
		// On error the bar is filled to 100 and turned red with the retry button shown; otherwise
		// it shows the last percentage in green. The thumbnail is loaded only once its path has
		// arrived in an intent.
		if(mShowUploadProgress)
		{
			mUploadProgressLayout.setVisibility(View.VISIBLE);
			if(mUploadThumb!=null)
				Picasso.with(mActivity).load(new File(mUploadThumb)).fit().into(mUploadProgressThumb);
			if(mIsUploadError)
			{
				mUploadProgressRetry.setVisibility(View.VISIBLE);
				mUploadProgressBar.setProgress(100);
				mUploadProgressBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.upload_progress_bar_red));
				mUploadProgressText.setText(mActivity.getResources().getString(R.string.upload_progress_failed));
			}
			else
			{
				mUploadProgressRetry.setVisibility(View.GONE);
				mUploadProgressBar.setProgress(mUploadProgress);
				mUploadProgressBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.upload_progress_bar_green));
				mUploadProgressText.setText(mActivity.getResources().getString(R.string.upload_progress_posting));
			}
		}
		else
			mUploadProgressLayout.setVisibility(View.GONE);
	}
	
	public void handleUploadMessage(Context context, Intent intent)
	{
		// Each extra is read on its own with -1 as the absent marker, so one intent can carry any
		// mix of progress, thumbnail, done, start and error. They are applied in this order, so an
		// intent that has both done and start ends with the strip shown.
		int progress = intent.getIntExtra("UPLOAD_PROGRESS_PERCENT", -1);
		if(progress >= 0)
			mUploadProgress = progress;
		String thumb = intent.getStringExtra("UPLOAD_PROGRESS_THUMB");
		if(thumb != null)
			mUploadThumb = thumb;
		int done = intent.getIntExtra("UPLOAD_PROGRESS_DONE", -1);
		// A finished upload hides the strip and reloads from offset 0.
		if(done >= 0)
		{
			//reset upload progress; fetch new list items and remove upload progress bar
			mUploadProgress = 0;
			mUploadThumb = null;
			mShowUploadProgress = false;
			refreshItemList();
		}
		int start = intent.getIntExtra("UPLOAD_PROGRESS_START", -1);
		if(start >= 0)
		{
			mShowUploadProgress = true;
			mIsUploadError = false;
		}
		int error = intent.getIntExtra("UPLOAD_PROGRESS_ERROR", -1);
		if(error >= 0)
		{
			mIsUploadError = true;
		}
		
		// The fields are always updated, but the views are redrawn only when the fragment is
		// visible, and the redraw is posted to the UI thread whatever thread calls this method.
		if(isVisible()) //make sure the fragment is present in the view hierarchy
		{
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					updateUploadProgress();
				}
			});
		}
	}
	
	/**
	 * Turns an item's distance into a rounded radius for the header. For example: 2.4 gives
	 * (int)3.4 = 3; 3.5 gives 5; 6.5 gives 7; 9 gives 10; 23.7 gives 10 + 10*2 = 30; and exactly
	 * 30 gives 10 + 10*3 = 40. A null item gives the default 50-mile text.
	 */
	private void setDistanceText(SellItItem item)
	{
		if(item == null)
		{
			mDistanceText.setText("Items for sale within 50 miles");
			return;
		}
		int perimeter = 0;
		if(item.distance <= 3)
			perimeter = (int) (item.distance + 1);
		else if(item.distance <= 5)
			perimeter = 5;
		else if(item.distance <= 7)
			perimeter = 7;
		else if(item.distance <= 10)
			perimeter = 10;
		else
			perimeter = 10 + 10 * ((int)(item.distance/10));
		
		mDistanceText.setText("Items for sale within " + perimeter + " miles");
	}
	
	//LIST VIEW  ------------------------------------------------------------------------------------------------
	private class ListItemsResponseHandler implements MyMultipartResponseListener
	{
		@Override
		public void onTransactionDone(int statusCode, String result) {
			ListItemsResponse listResponse = new ListItemsResponse();
			listResponse = (ListItemsResponse) listResponse.initWithString(result);
			
			// Reset before the status check, so paging restarts from one page whether or not the
			// reload succeeds.
			mItemsLoaded = GlobalData.ITEMS_LOADED_PER_CALL; //reset number of items loaded
			if(listResponse!=null && listResponse.status != null && listResponse.status.compareTo("OK") == 0)
			{
				Log.i("SELL IT","RESPONSE FROM GET ITEM LIST= " + result +
						"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Log.i("SELL IT","NUMBER OF ITEMS RECEIVED FROM SERVER= " + listResponse.data.count() +
						"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				
				GlobalData.mCurrentBuyingItemList = listResponse.data;
				
				//update saved search settings
				GlobalData.mItemSearchSettings.settingsChanged = false;
				GlobalData.mItemSearchSettings.saveToUserDefaults(mActivity.getApplicationContext());
				
				mAdapter = new BuyingItemListAdapter(mActivity, R.layout.discover_list_layout, GlobalData.mCurrentBuyingItemList.getList());
				mListView.setAdapter(mAdapter);
				
				//remove loading animation
				if(mSwipeLayout!=null)
					mSwipeLayout.setRefreshing(false);
				
				if(mNoResultsLayout!=null)
					mNoResultsLayout.setRefreshing(false);
				
				if(GlobalData.mCurrentBuyingItemList!=null && GlobalData.mCurrentBuyingItemList.count()!=0)
				{
					Log.i("SELL IT","DISCOVER BUYING ITEM LIST HAS RESULTS ");
					mNoResultsLayout.setVisibility(View.GONE);
					mSwipeLayout.setVisibility(View.VISIBLE);
					// The header radius comes from the first item of the new list.
					setDistanceText(GlobalData.mCurrentBuyingItemList.getList().get(0));
				}
				else
				{
					Log.i("SELL IT","DISCOVER BUYING ITEM LIST NO RESULTS");
					mNoResultsLayout.setVisibility(View.VISIBLE);
					mSwipeLayout.setVisibility(View.GONE);
					mActivity.showListEmptyDialog();
					mDistanceText.setText("Items for sale within 50 miles");
				}
			}
			else
			{
				Log.i("SELL IT","RESPONSE FROM GET ITEM LIST FAILED= " + result);
				// On failure the saved search text is cleared and stored, so later reloads run
				// without it; the text box is not changed here.
				GlobalData.mItemSearchSettings.searchtext = "";
				GlobalData.mItemSearchSettings.saveToUserDefaults(mActivity.getApplicationContext());
				if(mSwipeLayout!=null)
					mSwipeLayout.setRefreshing(false);
				if(mNoResultsLayout!=null)
					mNoResultsLayout.setRefreshing(false);
				mActivity.onConnectionError();
			}
		}
	}
	
	/**
	 * Does two jobs on every scroll: it updates the distance header from the last visible item and
	 * asks for the next page when the grid nears the end of what has been loaded.
	 */
	public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener(){
		int mScrollState = SCROLL_STATE_TOUCH_SCROLL;
		
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	mScrollState = scrollState;
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem, 
                int visibleItemCount, int totalItemCount) {
        	
        	// firstVisibleItem + visibleItemCount - 1 is the position of the last visible item; it
        	// is negative only when nothing is visible.
        	if(firstVisibleItem + visibleItemCount - 1 >= 0)
        	{
	        	// The lookup into the global list can fail while the list is missing or shorter
	        	// than the grid's count, so any exception is only logged and the header keeps its
	        	// old text.
	        	try
	        	{
	        		SellItItem item = GlobalData.mCurrentBuyingItemList.getList().get(firstVisibleItem + visibleItemCount - 1);
	        		setDistanceText(item);
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
        	
	        	// Paging starts once the visible end is within ITEMS_UPDATE_OFFSET of
	        	// mItemsLoaded. For example, with 20 loaded and an update offset of 5, the next
	        	// page is requested once the visible end reaches position 15.
	        	if(firstVisibleItem + visibleItemCount >= mItemsLoaded - GlobalData.ITEMS_UPDATE_OFFSET) //load the next page when nearing the end of the loaded items
	        	{
	        		if(!mIsLoading)
	        		{
	        			//reload data
						SearchSettingsModel settings = GlobalData.mItemSearchSettings;
						if(settings != null)
						{
							settings.latitude = GlobalData.mCurrentUserLocation.getLatitude();
							settings.longitude = GlobalData.mCurrentUserLocation.getLongitude();
							settings.userid = GlobalData.mCurrentUser.id;
							// The page offset is the count expected so far, not the size of the
							// list itself.
							settings.offset = mItemsLoaded;
							mIsLoading = true;
							// The list is captured by reference so the reply can tell whether a
							// full reload replaced the global list while this page was in flight.
							final BuyingItemList pagedList = GlobalData.mCurrentBuyingItemList;
							APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/listitemswithshortinfo", SellItApplication.ConnectionMethod.POST, 
									GlobalData.mItemSearchSettings, new MyMultipartResponseListener(){
								@Override
								public void onTransactionDone(int statusCode,
										String result) {
									ListItemsResponse listResponse = new ListItemsResponse();
									listResponse = (ListItemsResponse) listResponse.initWithString(result);
									
									// A refresh that replaced the list meanwhile makes this page stale:
									// it is dropped, and paging goes on from the fresh list.
									if(GlobalData.mCurrentBuyingItemList != pagedList)
									{
										mIsLoading = false;
										return;
									}
									if(listResponse!=null && listResponse.status != null && listResponse.status.compareTo("OK") == 0)
									{
										// Items are appended to the same list object the adapter
										// holds, so notifyDataSetChanged is enough to show them.
										for(int i=0; i<listResponse.data.count(); i++)
											GlobalData.mCurrentBuyingItemList.getList().add(listResponse.data.getList().get(i));
										mAdapter.notifyDataSetChanged();
										
										mItemsLoaded += GlobalData.ITEMS_LOADED_PER_CALL;
									}
									else //request failed or no more items
									{
										// mItemsLoaded also moves forward when the request fails
										// or returns no more items, so the next scroll asks for
										// the following offset.
										mItemsLoaded += GlobalData.ITEMS_LOADED_PER_CALL;
									}
									// Cleared on every path, the stale one included, so the next
									// scroll near the end can request again.
									mIsLoading = false;
								}
							});
						}
	        		}
	        	}
        	}
        }
	};
	
	public AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener(){
		   public void onItemClick(AdapterView<?> listView, View itemView, int position, long id)
		   {
			   // Clicks open the details screen only while the discover tab is current and the
			   // soft keyboard is closed, so a tap meant to dismiss the keyboard does not open an
			   // item.
			   if(mActivity instanceof MainActivity && mActivity.mCurrentTab.compareTo("tab_discover_identifier") == 0
					   && !mActivity.isSoftKeyboardOpened()) //start interactions
			   {
				   mActivity.mBlockTabs = true;
				   // The grid position is stored on the activity before the details fragment is
				   // pushed, and the discover tab id is pushed onto the activity's tab stack after
				   // it.
				   mActivity.mSellItItemIndex = position;
				   mActivity.mProductDetailsFragment = new ProductDetailsFragment();
				   mActivity.pushFragments("tab_discover_identifier", mActivity.mProductDetailsFragment ,false,true);
				   mActivity.mTabStack.push("tab_discover_identifier");
			   }
		   }
	};
}
