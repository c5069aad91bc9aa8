/*
 * Shows one marketplace item's details and the actions a viewer can take on it. onCreateView picks
 * the item from the hosting activity's state: the chat item in details-only mode, an entry of the
 * discover list, or one of the user's own listings. A discover entry without images is first
 * fetched from the server. setupDetailsLayout then binds the text, an image pager with a bullet
 * indicator, seller photo, share buttons, gated make-offer and report flows, a static map and a
 * geocoded place name. Most state is shared through GlobalData and fields of mActivity, such as
 * mCurrentTab, mSellItItemIndex and mProgressDialog.
 */
package com.dortanix.sellit;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.dortanix.sellit.GlobalData.MessageType;
import com.dortanix.sellit.SellItApplication.ConnectionMethod;
import com.dortanix.sellit.UIUtils.RoundedTransformationBuilder;
import com.dortanix.sellit.UIUtils.SquareFrameLayout;
import com.dortanix.sellit.models.EmptyRequest;
import com.dortanix.sellit.models.GetItemRequest;
import com.dortanix.sellit.models.GetItemResponse;
import com.dortanix.sellit.models.GetUserBlockStatusResponse;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.models.SellItItemImage;
import com.dortanix.sellit.models.SellitConversation;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Every click listener built in setupDetailsLayout reads mItem when it fires, not when it is
 * created, so reassigning mItem changes what those listeners act on.
 */
public class ProductDetailsFragment extends BaseFragment
{
	/**
	 * Built by the SellItItem constructor from a globally held item. Null until onCreateView picks
	 * a source, and setupDetailsLayout dereferences it throughout.
	 */
	public SellItItem mItem;
	private ScrollView mScrollView;
	private ViewPager mViewPager;
	/**
	 * Looked up through mActivity rather than the inflated view, then filled by addBulletAt and
	 * rearranged in onPageSelected.
	 */
	LinearLayout mBulletIndicator;
	public ImageView mMapImage;
    private GoogleMap mGoogleMap;
    /**
     * Upper bound on bullets in the indicator; with more pages than this, onPageSelected slides a
     * window over them.
     */
    private static final int MAX_BULLETS = 6;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
		Log.i("SELL IT", "ON CREATE VIEW FRAGMENT START");
        View layout = null;
        // Without a current user, the launch screen is started, this activity finishes and the
        // method returns null instead of a layout.
        if(GlobalData.mCurrentUser == null){
        	Intent intent = new Intent(mActivity.getApplicationContext(), LaunchScreenActivity.class);
        	startActivity(intent);
        	mActivity.finish();
        }else{
        	MainActivity.hideSoftKeyboard(mActivity);
        	setupActionBar();
        	layout = inflater.inflate(R.layout.product_details_fragment_layout, container, false);
        	// Details-only mode shows GlobalData.mChatItem and never asks the server for more
        	// data.
        	if(mActivity.mProductDetailsOnly == true){
        		mItem = new SellItItem(GlobalData.mChatItem);
        		setupDetailsLayout(layout);
        	}else if(mActivity.mCurrentTab.compareTo("tab_discover_identifier") == 0){
        		// mSellItItemIndex must be a valid index into the buying list, or get throws.
        		mItem = new SellItItem(GlobalData.mCurrentBuyingItemList.items.get(mActivity.mSellItItemIndex));
        		// A list entry without images is incomplete for this screen, because the pager's
        		// getCount reads images.size(). So the full item is fetched and the layout is only
        		// filled in the callback.
        		if(mItem.images == null){
        			// layout is assigned twice, so it cannot be captured by the anonymous
        			// listener; this final alias is what the callback fills.
        			final View detailsView = layout;
        			MyMultipartResponseListener responseListener = new MyMultipartResponseListener(){

						@Override
						public void onTransactionDone(int statusCode, String result) {
							mActivity.mProgressDialog.dismiss();
							Log.d("SELL IT", "RESPONSE FROM GET ITEM DETAILS= " + result + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							// 1111 returns without a popup; 200 is parsed; any other code returns
							// and shows an error popup.
							switch(statusCode){
							case 1111:
								backToDiscover();
								break;
							case 200:
								GetItemResponse responseObject = new GetItemResponse();
								responseObject = (GetItemResponse)responseObject.initWithString(result);
								
								// Both an unparsable body (null) and a status other than "OK"
								// count as failure.
								if(responseObject == null || (responseObject.status == null || responseObject.status.compareTo("OK") != 0)){
									backToDiscover();
									PopupHelper.showErrorPopup(mActivity, "Error Loading Item");
									return;
								}
								
								// The global list entry is replaced with the full item, so
								// reopening it skips the fetch, because images is no longer null.
								GlobalData.mCurrentBuyingItemList.items.set(mActivity.mSellItItemIndex, responseObject.data.item);
								// distance is saved from the old mItem and put back on the new
								// one, so the value shown in the list survives the swap.
								float distance = mItem.distance;
								mItem = new SellItItem(GlobalData.mCurrentBuyingItemList.items.get(mActivity.mSellItItemIndex));
								mItem.distance = distance;
								// detailsView is the same layout already returned from
								// onCreateView, so it is populated in place once the data arrives.
								setupDetailsLayout(detailsView);
								break;
							default:
								backToDiscover();
								PopupHelper.showErrorPopup(mActivity, "Error Loading Item");
								break;
							}
						}
        				
        			};
        			GetItemRequest request = new GetItemRequest();
        			request.itemid = mItem.itemid;
        			// The dialog is kept on the activity so the response listener can dismiss it
        			// before handling the status code.
        			mActivity.mProgressDialog = PopupHelper.showLoadingDialog(mActivity, "Opening item.. Please wait");
        			APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "item/getitem", SellItApplication.ConnectionMethod.POST, request, responseListener);
        		}else{
        			setupDetailsLayout(layout);
        		}
        	}else if(mActivity.mCurrentTab.compareTo("tab_profile_identifier") == 0){
        		// Own listings come from the selling list; seller image and id are taken from the
        		// current user. That id makes setupDetailsLayout disable make-offer and report for
        		// this item.
        		mItem = new SellItItem(GlobalData.mCurrentSellingItemList.useritems.get(mActivity.mSellItItemIndex));
        		if(GlobalData.mCurrentUser.profileimageurl != null){
        			mItem.sellerimage = GlobalData.mCurrentUser.profileimageurl;
        		}
        		mItem.sellerid = GlobalData.mCurrentUser.id;
        		setupDetailsLayout(layout);
        	}
        	
        	// Keeps the navigation drawer closed and unopenable while this screen is shown.
        	if(mActivity.mDrawerLayout != null){
        		mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        	}
        	
        	mActivity.mBlockTabs = false;
        }
        
        
        return layout;
    }
    
    /**
     * Views in the custom action bar layout are found through mActivity.findViewById, so they can
     * only be looked up after setCustomView has attached them.
     */
    private void setupActionBar(){
		final ActionBar actionbar = mActivity.getSupportActionBar();
		
		actionbar.setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout_product_details, null, false));
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.removeAllTabs();
		
		ImageView backButton = (ImageView) mActivity.findViewById(R.id.action_bar_back_layout);
		backButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				// In details-only mode the back button defers to the activity's normal back
				// handling; otherwise it uses backToDiscover.
				if(mActivity.mProductDetailsOnly){
					mActivity.onBackPressed();
				}else{
					backToDiscover();
				}
			}
		});
		
		View chatButton = mActivity.findViewById(R.id.button_chat_actionbar_product_details);
        // The chat button gets the unread style if any conversation has unreadMessageCount above
        // zero. The loop stops at the first such conversation, and the check is skipped when
        // conversations are null or nobody is logged in.
        boolean unreadFlag = false;
        if(GlobalData.mConversations != null && GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser != null){
        	for(SellitConversation conversation : GlobalData.mConversations.values()){
        		if(conversation.unreadMessageCount > 0){
        			unreadFlag = true;
        			break;
        		}
        	}
        }
        
        if(unreadFlag && GlobalData.mIsUserLoggedin){
        	chatButton.setBackgroundResource(R.drawable.btn_chat_unread);
        }else{
        	chatButton.setBackgroundResource(R.drawable.btn_chat);
        }
        
        chatButton.setOnClickListener(new OnClickListener(){
        	public void onClick(View view){
        		mActivity.OnChatSelected();
        	}
        });
        
        // The button is made visible only outside details-only mode; in that mode its visibility
        // is whatever the layout sets.
        if(!mActivity.mProductDetailsOnly){
        	chatButton.setVisibility(View.VISIBLE);
        }
	}
    
    /**
     * With fewer than two fragments on the current tab's stack there is nothing to pop back to.
     * For example, a size of 1 gives 1 - 2 = -1, so the discover stack is cleared and the discover
     * fragment pushed fresh.
     */
    public void backToDiscover(){
    	if(mActivity.mFragmentStack.get(mActivity.mCurrentTab).size() - 2 < 0){
			mActivity.mFragmentStack.get("tab_discover_identifier").clear();
			mActivity.pushFragments("tab_discover_identifier", mActivity.mDiscoverFragment, false,true);
		}else{
			mActivity.popFragments();
		}
    }
    
    /**
     * Inserting at position shifts any later bullets one place right. Selected bullets are 10dp
     * with a 5dp right margin, unselected ones 5dp with a 6dp margin, and each sits in its own
     * wrapper LinearLayout carrying those params.
     */
    public void addBulletAt(int position, boolean selected){
    	LinearLayout parentLayout = new LinearLayout(mActivity);
    	ImageView image = new ImageView(mActivity);
    	LinearLayout.LayoutParams layoutParams;
    	if(selected){
    		layoutParams = new LinearLayout.LayoutParams(Utils.pixelFromDps(mActivity, 10), Utils.pixelFromDps(mActivity, 10));
    		layoutParams.rightMargin = Utils.pixelFromDps(mActivity, 5);
    		image.setImageResource(R.drawable.dot_active);
    	}else{
    		layoutParams = new LinearLayout.LayoutParams(Utils.pixelFromDps(mActivity, 5), Utils.pixelFromDps(mActivity, 5));
    		layoutParams.rightMargin = Utils.pixelFromDps(mActivity, 6);
    		image.setImageResource(R.drawable.dot);
    	}
    	parentLayout.addView(image);
    	parentLayout.setLayoutParams(layoutParams);
    	mBulletIndicator.addView(parentLayout, position);
    }
    
    public void setupDetailsLayout(View view){
		// Asks for the first 20 image slots; preLoadImages skips positions at or beyond
		// images.size(), so at most 20 images are fetched ahead.
		for(int i = 0; i < 20; ++i){
			preLoadImages(i);
		}
    	
		mActivity.mMapViewFragment.setLocation(mItem.latitude, mItem.longitude);
    	Button makeOfferButton = (Button) view.findViewById(R.id.product_details_make_offer);
    	// On the viewer's own item the make-offer button only gets a background color and no click
    	// listener, so tapping it does nothing.
    	if(mItem.sellerid == GlobalData.mCurrentUser.id){
    		makeOfferButton.setBackgroundColor(Color.parseColor("#96f26c4f"));
    	}else{
    		makeOfferButton.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View view)
    			{
    				// Runs once a login or SMS confirmation flow started below finishes; each
    				// callback dismisses the shared progress dialog and clears
    				// mBlockFacebookButton where relevant.
    				OnLoggedInListener listener = new OnLoggedInListener(){
    					public void onLoggedInSuccess(){
    						super.onLoggedInSuccess();
    						// With the registration dialog still showing, the user is sent back
    						// instead of rebuilding this screen.
    						if(mActivity.mRegisteredDialog != null && mActivity.mRegisteredDialog.isShowing()){
    							mActivity.goToPreviousScreen();
    						}else{
    							// A fresh ProductDetailsFragment is pushed on the sell-details tab
    							// so the screen is rebuilt for the newly logged-in user.
    							mActivity.mProductDetailsFragment = new ProductDetailsFragment();
    							mActivity.pushFragments("tab_sell_details_identifier", mActivity.mProductDetailsFragment, false,false);
    							mActivity.mBlockFacebookButton = false;
    							
    							if(mActivity != null && mActivity.mProgressDialog != null){
    								mActivity.mProgressDialog.dismiss();
    							}
    							
    							// If the logged-in user turns out to own the item, no offer is
    							// started.
    							if(mItem.sellerid == GlobalData.mCurrentUser.id){
    	    					}else{
    	    						// The block-status check applies only to a first offer from a
    	    						// user whose phone is confirmed but email is not; everyone
    	    						// else goes straight to doMakeOffer.
    	    						if(GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed == 1 && GlobalData.mCurrentUser.email_confirmed != 1 &&
    	    								ChatDataSource.isFirstOffer(mActivity, mItem.itemid, mItem.sellerid, GlobalData.mCurrentUser.id)){
    	    							EmptyRequest request = new EmptyRequest();
    	    	 						
    	    	 						MyMultipartResponseListener responseListener = new MyMultipartResponseListener(){
    	    								public void onTransactionDone(int statusCode, String response){
    	    									Log.d("SELL IT", "STATUS CODE: " + statusCode + "RESULT: " + response);
    	    									switch(statusCode){
    	    									case 200:
    	    										GetUserBlockStatusResponse responseObject = new GetUserBlockStatusResponse();
    	    										responseObject = (GetUserBlockStatusResponse)responseObject.initWithString(response);
    	    										if(responseObject != null && responseObject.data != null && responseObject.data.block_statuses != null){
    	    											// Status 0 means the user may make offers; any other
    	    											// value returns to the previous screen and shows the
    	    											// confirm popup.
    	    											if(responseObject.data.block_statuses.blocked_to_make_offers.status == 0){
    	    												mActivity.doMakeOffer();
    	    											}else{
    	    												mActivity.goToPreviousScreen();
    			    										PopupHelper.showConfirmPopup(mActivity);
    	    											}
    	    										}
    	    										break;
    	    									// 401 logs the user out locally by clearing the auth
    	    									// token and chat cache, then opens the profile tab.
    	    									// Other status codes leave the screen as it is.
    	    									case 401:
    	    										GlobalData.mIsUserLoggedin = false;
    	    						    			Utils.clearAuthToken(mActivity);
    	    						    			ChatDataSource.ClearChatCache();
    	    						    			mActivity.goToProfile();
    	    										break;
    	    									}
    	    								}
    	    	 						};
    	    	 					
    	    	 						APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "user/get_sms_user_block_status", 
    	    	 								ConnectionMethod.POST, request, responseListener);
    	    						}else{
    	    							mActivity.doMakeOffer();
    	    						}
    	    					}
    						}
    					}
    					
    					public void onLoggedOut(){
    						super.onLoggedOut();
    					}
    					
    					public void onSessionClosed(){
    						super.onSessionClosed();
    						if(mActivity != null && mActivity.mProgressDialog != null){
    							mActivity.mProgressDialog.dismiss();
							}
    						mActivity.mBlockFacebookButton = false;
    					}
    					
    					public void onLoginFail(){
    						super.onLoginFail();
    						mActivity.mBlockFacebookButton = false;
    						if(mActivity != null && mActivity.mProgressDialog != null){
    							mActivity.mProgressDialog.dismiss();
							}
    						mActivity.onConnectionError();
    					}
    					
    					public void onRegistered(){
    						mActivity.goToPreviousScreen();
    					}
    				};
    				
    				// Checks run in order: not logged in starts the login flow; unconfirmed phone
    				// goes to SMS confirmation; confirmed phone with unconfirmed email on a first
    				// offer checks block status; everything else makes the offer.
    				if(!GlobalData.mIsUserLoggedin){
    					// mReportFlag is set false here and true on the report path before the
    					// same login flow starts, so the activity can tell the two apart.
    					mActivity.mReportFlag = false;
    					mActivity.startLoginFlow(listener, "tab_sell_details_identifier");
    				}else if(GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed != 1){
    					mActivity.goToSMSConfirm(listener);
    				}else if(GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed == 1 && GlobalData.mCurrentUser.email_confirmed != 1 &&
    						ChatDataSource.isFirstOffer(mActivity, mItem.itemid, mItem.sellerid, GlobalData.mCurrentUser.id)){
    					EmptyRequest request = new EmptyRequest();
    					
						MyMultipartResponseListener responseListener = new MyMultipartResponseListener(){
							public void onTransactionDone(int statusCode, String response){
								GetUserBlockStatusResponse responseObject = new GetUserBlockStatusResponse();
								responseObject = (GetUserBlockStatusResponse)responseObject.initWithString(response);
								switch(statusCode){
								case 200:
									if(responseObject != null && responseObject.data != null && responseObject.data.block_statuses != null){
										if(responseObject.data.block_statuses.blocked_to_make_offers.status == 0){
											mActivity.doMakeOffer();
										}else{
	    									// Unlike the post-login listener, this one stays on
	    									// the current screen and only shows the popup when
	    									// blocked.
	    									PopupHelper.showConfirmPopup(mActivity);
	    								}
									}
									break;
								// Same local logout as the post-login listener when the server
								// rejects the session.
								case 401:
									GlobalData.mIsUserLoggedin = false;
					    			Utils.clearAuthToken(mActivity);
					    			ChatDataSource.ClearChatCache();
					    			mActivity.goToProfile();
									break;
								}
							}
			 			};
		 					
		 				APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL + "user/get_sms_user_block_status", 
		 							ConnectionMethod.POST, request, responseListener);
    				}else{
    					mActivity.doMakeOffer();
    				}
    			}
    		});
    	}
		
		TextView title = (TextView) view.findViewById(R.id.product_details_item_name);
		title.setText(mItem.title);
		
		TextView price = (TextView) view.findViewById(R.id.product_details_item_price);
		// Prints whole numbers with comma grouping and at most seven integer digits. The fixed
		// symbols keep comma and dot independent of the device locale, so a price of 1234567 with
		// currency "$" shows as "$1,234,567".
		DecimalFormat priceFormat = new DecimalFormat("#,###");
        priceFormat.setMaximumIntegerDigits(7);
        priceFormat.setMaximumFractionDigits(0);
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        formatSymbols.setGroupingSeparator(',');
        formatSymbols.setDecimalSeparator('.');
        priceFormat.setDecimalFormatSymbols(formatSymbols);
        price.setText(mItem.currency + priceFormat.format(mItem.price));
		
		TextView description = (TextView) view.findViewById(R.id.product_details_item_description);
		description.setText(mItem.description);
		
		mScrollView = (ScrollView) view.findViewById(R.id.product_details_scroll_view);
		
		mViewPager = (ViewPager) view.findViewById(R.id.product_details_pager);
		// Pages map one to one to mItem.images; each page is a SquareFrameLayout holding one
		// ImageView.
		final PagerAdapter pagerAdapter = new PagerAdapter(){

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {
				Log.d("SELL IT", "POSITION = " + position);
				String url = "";
				// The image for a page is the one whose order equals the page position. With
				// duplicates the last match wins, and with none the URL stays empty and the page
				// shows no image.
				for(SellItItemImage img : mItem.images){
					Log.d("SELL IT", "IMAGE = " + img.toString());
					if(img.order == position){
						url = img.thumb_url;
					}
				}
				SquareFrameLayout layout = new SquareFrameLayout(mActivity);
	            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	            layout.setLayoutParams(params);
	            Log.d("SELL IT", "URL = " + url);
	            ImageView imgView = new ImageView(mActivity.getApplicationContext());
	            
				if(url != null && url.compareTo("") != 0){
					// Uses the same URL, 300x300 size and center crop as preLoadImages, which
					// requested these images ahead of time.
					Picasso.with(mActivity.getApplicationContext()).load(url).resize(300, 300).centerCrop().into(imgView);
				}
				
				layout.addView(imgView);
	            collection.addView(layout);
	            return layout;
			}
			
			
			
			@Override
			public int getCount() {
				// Requires images to be non-null, which is why onCreateView fetches the full item
				// first for list entries without them.
				return mItem.images.size();
			}

			@Override
			public void destroyItem(ViewGroup collection, int position, Object view)
	        {
	            collection.removeView((SquareFrameLayout) view);
	        }
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key returned by instantiateItem is the view itself, so identity
				// comparison is enough.
				return view == object;
			}
			
			
			
		};
		
		mViewPager.setAdapter(pagerAdapter);
		// Keeps two pages on each side of the current one alive instead of rebuilding them on
		// every swipe.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// While the pager is between pages, keep the scroll view from taking the gesture
				int offset = v.getScrollX() % v.getWidth();
				// With a page width of 720 and scrollX of 1000, offset is 280, which lies between
				// 10 and 710, so the scroll view is blocked. Returning false still lets the pager
				// handle the event.
				if(offset > 10 && offset < v.getWidth() - 10){
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
	            
	            return false;
			}
			
		});
		
		// Found through the activity rather than view, then centered inside its RelativeLayout
		// parent.
		mBulletIndicator = (LinearLayout)mActivity.findViewById(R.id.product_details_pager_title);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mBulletIndicator.setLayoutParams(layoutParams);
		mBulletIndicator.setGravity(Gravity.CENTER);
		int numPages = pagerAdapter.getCount();
        // A single image, or none, hides the indicator entirely.
        if(numPages <= 1){
        	mBulletIndicator.setVisibility(View.GONE);
        }else{
        	mBulletIndicator.setVisibility(View.VISIBLE);
        }
        
        // Adds min(numPages, MAX_BULLETS) bullets with only the first selected, matching page 0
        // set just below.
        for(int i = 0; i < (numPages > MAX_BULLETS ? MAX_BULLETS : numPages); ++i){
			addBulletAt(i, (i==0));
		}
        
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener(){
            
			// oldBulletPos is the index of the selected bullet in the indicator. firstVisiblePage
			// tracks the page that bullet 0 stands for while the window slides.
			int oldBulletPos = 0;
			int firstVisiblePage = 0;
            @Override
            public void onPageScrollStateChanged(int position) { }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            // At most MAX_BULLETS bullets are shown; with more pages the visible window slides along
            @Override
            public void onPageSelected(int position) {
            	Log.d("SELL IT", "ITEM LOADED= " + position);
            	Log.d("SELL IT", "FIRST VISIBLE PAGE = " + firstVisiblePage);
            	// Unselected bullets are all alike, so removing the selected one and inserting a
            	// selected one at the new index moves the highlight while keeping the count. For
            	// example, with 4 pages, [S,u,u,u] becomes [u,u,S,u] for page 2.
            	mBulletIndicator.removeViewAt(oldBulletPos);
            	if(numPages <= MAX_BULLETS){
            		addBulletAt(position, true);
            		oldBulletPos = position;
            	}else{
            		// Moving to or before the first tracked page puts the highlight at index 1, or
            		// 0 for page 0, and shifts the window back by one, never below 0.
            		if(position <= firstVisiblePage){
            			addBulletAt((position==0 ? 0 : 1), true);
                		oldBulletPos = (position==0 ? 0 : 1);
                		--firstVisiblePage;
                		if(firstVisiblePage < 0){
                			firstVisiblePage = 0;
                		}
                	}else{
                		// With 10 pages, pages 1 to 3 sit at their own index. Selecting 4 (4 - 0
                		// >= 4) puts the highlight at index 4 and moves firstVisiblePage to 1, and
                		// page 5 (5 - 1 = 4) keeps it at index 4. The last page, 9, goes to index
                		// 5 with firstVisiblePage set to 10 - 6 - 1 = 3.
                		if(position - firstVisiblePage >= 4){
                			Log.d("SELL IT", "ITEM LOADED= " + position + " NUM PAGES = " + numPages);
                			if(position == numPages - 1){
                				firstVisiblePage = numPages - MAX_BULLETS - 1;
                				addBulletAt(MAX_BULLETS - 1, true);
                				oldBulletPos = MAX_BULLETS - 1;
                			}else{
                				addBulletAt(MAX_BULLETS - 2, true);
                    			oldBulletPos = MAX_BULLETS - 2;
                    			++firstVisiblePage;
                			}
                		}else{
                			addBulletAt(position - firstVisiblePage, true);
                			oldBulletPos = position - firstVisiblePage;
                		}
                	}
            	}
            }
        });
		
		ImageView profilePicture = (ImageView) view.findViewById(R.id.product_details_profile_image);
		Transformation transformation = new RoundedTransformationBuilder()
		.cornerRadiusDp(55)
		.oval(false)
		.build();
		// Without a seller image URL the view keeps whatever the layout gives it; the placeholder
		// is only used while a load is running.
		if(mItem.sellerimage != null && mItem.sellerimage.compareTo("") != 0){
			if(mItem.sellerimage.indexOf("https") < 0){
				mItem.sellerimage = mItem.sellerimage.replace("http", "https");
			}
			Picasso.with(mActivity.getApplicationContext()).load(mItem.sellerimage).fit().transform(transformation).placeholder(R.drawable.profile_placeholder_round).into(profilePicture);
		}

		Button facebookButton = (Button) view.findViewById(R.id.product_details_facebook);
		facebookButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Shares through the FacebookHelper singleton, passing the global uiHelper and the
				// current item.
				FacebookHelper.getInstance().shareOnFacebook(mActivity, GlobalData.uiHelper, mItem);
			}
		});
		
		Button twitterButton = (Button) view.findViewById(R.id.product_details_twitter);
		twitterButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Twitter and SMS get the same text, ending in the item's share URL under
				// BASE_SHARE_URL.
				mActivity.showMessageDialog(MessageType.MESSAGE_TWITTER, "Check out what i found for sale on Sell It:\n" + 
						GlobalData.BASE_SHARE_URL + "schema/item/" + mItem.itemid);
			}
		});
		
		Button smsButton = (Button) view.findViewById(R.id.product_details_message);
		smsButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				mActivity.showMessageDialog(MessageType.MESSAGE_SMS, "Check out what i found for sale on Sell It:\n" + 
						GlobalData.BASE_SHARE_URL + "schema/item/" + mItem.itemid);
			}
		});
		
		Button emailButton = (Button) view.findViewById(R.id.product_details_email);
		emailButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// ACTION_SENDTO with a bare mailto URI is answered by email apps; the chooser lets
				// the user pick one.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto","", null));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Just for you...");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Check out what i found for sale on Sell It:\n" + 
						GlobalData.BASE_SHARE_URL + "schema/item/" + mItem.itemid);
													
				ProductDetailsFragment.this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});
		
		Button reportButton = (Button) view.findViewById(R.id.product_details_report);
		// On the viewer's own item the report button is greyed and gets no listener.
		if(mItem.sellerid == GlobalData.mCurrentUser.id){
    		reportButton.setTextColor(Color.parseColor("#EEEEEE"));
    	}else{
    		reportButton.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				OnLoggedInListener listener = new OnLoggedInListener(){
    					public void onLoggedInSuccess(){
    						super.onLoggedInSuccess();
    						if(mActivity != null && mActivity.mProgressDialog != null){
    							mActivity.mProgressDialog.dismiss();
							}
    						// After login the screen is rebuilt on the sell-details tab, then the
    						// report dialog opens for this item.
    						mActivity.mProductDetailsFragment = new ProductDetailsFragment();
    						mActivity.pushFragments("tab_sell_details_identifier", mActivity.mProductDetailsFragment, false,false);
    						mActivity.mBlockFacebookButton = false;
    						mActivity.showMessageDialog(MessageType.MESSAGE_ZENDESK_REPORT, "", mItem.itemid);
    					}
    					
    					public void onLoggedOut(){
    						super.onLoggedOut();
    					}
    					
    					public void onSessionClosed(){
    						super.onSessionClosed();
    						if(mActivity != null && mActivity.mProgressDialog != null){
    							mActivity.mProgressDialog.dismiss();
							}
    						mActivity.mBlockFacebookButton = false;
    					}
    					
    					public void onLoginFail(){
    						super.onLoginFail();
    						mActivity.mBlockFacebookButton = false;
    						if(mActivity != null && mActivity.mProgressDialog != null){
    							mActivity.mProgressDialog.dismiss();
							}
    						mActivity.onConnectionError();
    					}
    					
    					public void onRegistered(){
    						mActivity.goToPreviousScreen();
    					}
    				};
    				
    				// Same gate as make-offer, without the block-status step: login, then SMS
    				// confirmation, then the report dialog.
    				if(!GlobalData.mIsUserLoggedin){
    					mActivity.mReportFlag = true;
    					mActivity.startLoginFlow(listener, "tab_sell_details_identifier");
    				}else if(GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed != 1){
    					mActivity.goToSMSConfirm(listener);
    				}else{
    					mActivity.showMessageDialog(MessageType.MESSAGE_ZENDESK_REPORT, "", mItem.itemid);
    				}
    			}
    		});
    	}
		
		mMapImage = (ImageView)view.findViewById(R.id.product_details_map_image);
		mMapImage.setOnClickListener(new OnClickListener(){
        	public void onClick(View view){
        		// Opens the map fragment on the current tab and records that tab on mTabStack.
        		mActivity.pushFragments(mActivity.mCurrentTab, mActivity.mMapViewFragment, false, true);
        		mActivity.mTabStack.push(mActivity.mCurrentTab);
        	}
        });
			// Static map centered on the item's coordinates at zoom 14 and 250x125; fit() scales
			// it to the ImageView's bounds.
			Picasso.with(mActivity.getApplicationContext()).load(GlobalData.MAPS_URL + "maps/api/staticmap?center=" + mItem.latitude + "," + mItem.longitude 
					+ "&zoom=14&size=250x125&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY").fit().into(mMapImage);
		
		// Geocoder.getFromLocation blocks while it looks up the address, so it runs on a worker
		// thread and only the setText is posted back to the UI thread.
		new Thread(new Runnable(){
			public void run(){
				final TextView addressView = (TextView)view.findViewById(R.id.product_details_address);
				Geocoder geoCoder = new Geocoder(mActivity.getApplicationContext(), Locale.getDefault());
			    try
			    {
			        List<Address> addresses = geoCoder.getFromLocation(mItem.latitude, mItem.longitude, 1);
			        String address = "";
			        // Builds "locality, country", or just one part when the other is null. With no
			        // results the text is set to an empty string.
			        if (addresses.size() > 0)
			        {
			            if(addresses.get(0).getLocality() != null){
			            	address += addresses.get(0).getLocality();
			            }
			            if(addresses.get(0).getCountryName() != null){
			            	if(address.compareTo("") != 0){
			            		address += ", ";
			            	}
			            	address += addresses.get(0).getCountryName();
			            }
			        }
			        final String finalAddress = address;
			        mActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
			        		addressView.setText(finalAddress);
						}
					});
			    }catch (IOException ioe){
			        ioe.printStackTrace();
			    }catch(Exception ex){
			    	ex.printStackTrace();
			    }
			}
		}).start();
		
		// Clicks on the map frame are only logged; opening the map happens through mMapImage.
		view.findViewById(R.id.product_details_map_frame).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Log.i("SELL IT", "ON CLICK MAP");
			}
		});
		
		Log.i("SELL IT", "ON CREATE VIEW FRAGMENT END");
    }
	
	/**
	 * Out-of-range positions are ignored. fetch() downloads the image with no target view, so the
	 * pager's later load of the same request can come from Picasso's cache.
	 */
	private void preLoadImages(int position){
		if(position >= 0 && position < mItem.images.size()){
			String url = "";
			for(SellItItemImage img : mItem.images){
				// Same lookup as the adapter: the last image whose order matches the position
				// supplies the URL.
				if(img.order == position){
					url = img.thumb_url;
				}
			}
			
			if(position == 0){
				Log.d("SELL IT", "Fetching FIRST IMAGE SECOND TIME: " + url);
			}
	        
			if(url != null && url.compareTo("") != 0){
				Picasso.with(mActivity.getApplicationContext()).load(url).resize(300, 300).centerCrop().fetch();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		Log.d("SELL IT", "ON RESUM FRAGMENT PROD DETAILS");
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
	
		// The tab bar is shown again unless the screen was opened in details-only mode.
		if(!mActivity.mProductDetailsOnly){
			mActivity.mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
		// After a 100 ms delay the scroll view jumps to the top. Smooth scrolling is turned off
		// just for that call so the jump is immediate, then restored.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				// mScrollView stays null until setupDetailsLayout runs, which can still be pending
				// while the item is fetched.
				if(mScrollView != null){
					mScrollView.setSmoothScrollingEnabled(false);
				    mScrollView.fullScroll(View.FOCUS_UP);
				    mScrollView.setSmoothScrollingEnabled(true);
				}
			}
		}, 100);
	}
}
