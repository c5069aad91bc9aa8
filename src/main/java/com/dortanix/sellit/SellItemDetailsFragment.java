/*
 * Runs the item details screen in two modes, picked by whether the activity's current tab is
 * "tab_sell_photos_identifier" (a new item being sold) or any other tab (an existing item being
 * edited). onCreateView builds a working copy in mSellitItem from GlobalData.mSellingItem or
 * GlobalData.mEditItem, and onPause writes the edited fields back to that same global, so the form
 * survives leaving and returning to the screen. A submit goes through SellitOnClickListener, which
 * validates the form and sets mBlockSell. It then either starts login or SMS confirmation, asks
 * the server for the user's posting block status, or calls updateSellItem directly. updateSellItem
 * uploads through uploadItem, unwinds the activity's tab and fragment stacks, and lands on the
 * discover tab.
 */
package com.dortanix.sellit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dortanix.sellit.UIUtils.SpinnerWithTitleAdaptor;
import com.dortanix.sellit.models.EmptyRequest;
import com.dortanix.sellit.models.GetUserBlockStatusResponse;
import com.dortanix.sellit.models.ItemCategory;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Screen for the sell and edit flows; the MyMultipartResponseListener role is left empty, because
 * each API call below passes its own anonymous listener.
 */
public class SellItemDetailsFragment extends BaseFragment implements MyMultipartResponseListener {
	/**
	 * Working copy of the item; it is set to null after a new item is uploaded or after
	 * registration, which is why onPause and uploadItem check for null.
	 */
	public SellItItem mSellitItem;

	EditText mTitleText;
	EditText mDescriptionText;
	EditText mPriceText;
	TextView mCategoryText;
    SwitchCompat mFacebookSwitch;
	ProgressDialog mDialog;
	TextView mSaveButton;
	Button mLeftButton;
	Button mRightButton;
	/**
	 * Set true once a submit passes validation, so that a second tap returns at once; the dialog,
	 * the failure branches and updateSellItem set it back to false.
	 */
	public boolean mBlockSell = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.sell_details_fragment_layout, container,false);
		
		//In sell mode without a selling item, go back to the photos screen
		if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0 && GlobalData.mSellingItem == null) {
			mActivity.pushFragments("tab_sell_photos_identifier", mActivity.mSellPhotoFragment, false,false);
			if (!mActivity.mFragmentStack.get("tab_sell_photos_identifier").empty()) {
				mActivity.mFragmentStack.get("tab_sell_photos_identifier").pop();
			}
		}
		else {
			mActivity.setupUI(view);
			
			//Show the navigation bar
			mActivity.getSupportActionBar().setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));

			mActivity.findViewById(R.id.action_bar_title).setVisibility(View.VISIBLE);
			// The title reads "Details" for a new item and "Edit Item" for an edit.
			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
				((TextView)mActivity.findViewById(R.id.action_bar_title)).setText("Details");
			}
			else {
				((TextView)mActivity.findViewById(R.id.action_bar_title)).setText("Edit Item");
			}
			
			mActivity.setupUI(mActivity.getSupportActionBar().getCustomView());
            mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
				// Sell mode: the usual back arrow is hidden, and a photos button shows the image
				// count instead, so 3 images read " Photos (3)".
				mSellitItem = new SellItItem(GlobalData.mSellingItem);
				((ImageView)mActivity.findViewById(R.id.button_left_actionbar)).setImageResource(R.drawable.back_arrow);
				mActivity.findViewById(R.id.button_left_actionbar).setVisibility(View.GONE);
				mActivity.findViewById(R.id.button_left_actionbar_photos).setVisibility(View.VISIBLE);
				((TextView)mActivity.findViewById(R.id.action_bar_text_photos)).setText(" Photos ("+ GlobalData.mSellingItem.images.size()+")");
				mActivity.findViewById(R.id.button_left_actionbar_photos).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onBackPressed();
					}
				});
				mSaveButton = (TextView)mActivity.findViewById(R.id.action_bar_button_save);
				mSaveButton.setVisibility(View.VISIBLE);
				mSaveButton.setText("Clear");
				// In sell mode the action bar button clears the form instead of saving; -1 is the
				// "not set" value that the price >= 0 and categoryid >= 0 checks elsewhere rely
				// on.
				mSaveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mSellitItem.title = null;
						mSellitItem.description = null;
						mSellitItem.price = -1;
						mSellitItem.categoryid = -1;
						
						//Reset the text fields
						mTitleText.setText("");
						mDescriptionText.setText("");
						mPriceText.setText("");
						mCategoryText.setText(R.string.choosecategory_text);						
					}
				});
				mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.GONE);

			}
			else {
				((ImageView)mActivity.findViewById(R.id.button_left_actionbar)).setImageResource(R.drawable.back_arrow);
				mActivity.findViewById(R.id.button_left_actionbar).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.button_left_actionbar).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mActivity.onBackPressed();
						
					}
				});
				mSaveButton = (TextView)mActivity.findViewById(R.id.action_bar_button_save);
				mSaveButton.setVisibility(View.VISIBLE);
				// Edit mode: the action bar button submits through the same listener as the form's
				// bottom button.
				mSaveButton.setOnClickListener(new SellitOnClickListener());
				mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.GONE);
				
				mSellitItem = new SellItItem(GlobalData.mEditItem);

				Log.d("SELL IT", "EDIT ITEM IN FRAGMENT: " +  mSellitItem.toString());
				mActivity.mTabHost.getTabWidget().setVisibility(View.GONE);
			}
			
			//Choose Category
			mCategoryText = (TextView)view.findViewById(R.id.sell_details_category);
			mCategoryText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mActivity, ChooseCategoryActivity.class);
					// The chooser gets a list index, not a category id; Utils.indexFromCategory
					// converts the id, and onActivityResult converts the returned index back to an
					// id.
					if (mSellitItem.categoryid >= 0) {
						i.putExtra("CATEGORYID", Utils.indexFromCategory(mSellitItem.categoryid));
					}

					// The request code must match the one checked in onActivityResult.
					startActivityForResult(i, GlobalData.REQUEST_CODE_CATEGORY);
					
				}
			});

			ArrayList<String> catList = new ArrayList<String>();
			
			for (ItemCategory cat : GlobalData.mCurrentCategoryList.categories) {
				catList.add(cat.category);
			}
			if (mSellitItem.categoryid >= 0) {
				// The stored category id is mapped to its index in GlobalData.mCurrentCategoryList
				// so that the category name can be shown.
				mCategoryText.setText(GlobalData.mCurrentCategoryList.categories.get(Utils.indexFromCategory(mSellitItem.categoryid)).category);
			}
			else {
				mCategoryText.setText(R.string.choosecategory_text);
			}

            //Facebook switch
            mFacebookSwitch = (SwitchCompat)view.findViewById(R.id.facebook_switch);

			SpinnerAdapter adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, catList);

			new SpinnerWithTitleAdaptor(adapter, R.layout.choose_category_title_layout, mActivity);
			
			//Title text
			mTitleText = (EditText)view.findViewById(R.id.sell_details_item_name);
			Log.d("SELL IT", "SELLIT ITEM: " +  mSellitItem.toString());
			// A null or empty title leaves the field as the layout defines it; the description and
			// price below follow the same pattern.
			if (mSellitItem.title != null && mSellitItem.title.compareTo("") != 0) {
				Log.d("SELL IT", "EDIT ITEM TITLE2: " + mSellitItem.title);
				mTitleText.setText(mSellitItem.title);
				Log.d("SELL IT", "EDIT ITEM TITLE3: " + mSellitItem.title);
				Log.d("SELL IT", "ACTUAL TITLE TEXT: " + mTitleText.getText().toString());
			}
		
			//Description Text
			mDescriptionText = (EditText)view.findViewById(R.id.sell_details_description);
			if (mSellitItem.description != null && mSellitItem.description.compareTo("") != 0) {
				mDescriptionText.setText(mSellitItem.description);
			}
			
			//Price Text
			mPriceText = (EditText)view.findViewById(R.id.sell_details_price);
			// Returning false from onCreateActionMode stops the text selection action mode from
			// starting, so no copy or paste menu appears on the price field.
			mPriceText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			    @Override
			    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			        return false;
			    }

			    @Override
			    public void onDestroyActionMode(ActionMode mode) {

			    }

			    @Override
			    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			        return false;
			    }

			    @Override
			    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			        return false;
			    }
			});
			// The watcher is attached before the stored price is set, so the first setText is
			// already formatted: price 1500.0 gives "1500.0", which the watcher shows as "1,500".
			mPriceText.addTextChangedListener(new NumberTextWatcher(mPriceText));
			
			if (mSellitItem.price >= 0) {
				mPriceText.setText(""+mSellitItem.price);
			}
			
			final ScrollView scroll = (ScrollView)view.findViewById(R.id.sell_details_scroll);
			// On a tap, title and description are made unfocusable for a moment so that focus
			// stays on the price. After 800 ms the scroll view jumps to the bottom, and the two
			// fields become focusable again.
			mPriceText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mTitleText.setFocusable(false);
					mDescriptionText.setFocusable(false);
					mTitleText.setFocusableInTouchMode(false);
					mDescriptionText.setFocusableInTouchMode(false);
					new Handler().postDelayed(new Runnable() {
					    @Override
					    public void run() {
					        scroll.fullScroll(View.FOCUS_DOWN);
					        mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTitleText.setFocusable(true);
									mDescriptionText.setFocusable(true);
									mTitleText.setFocusableInTouchMode(true);
									mDescriptionText.setFocusableInTouchMode(true);
								}
							});
					    }
					}, 800);
					
				}
			});
			
			// Same scroll-and-restore sequence when the price gains focus by other means, with a
			// shorter 200 ms delay.
			mPriceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mTitleText.setFocusable(false);
						mDescriptionText.setFocusable(false);
						mTitleText.setFocusableInTouchMode(false);
						mDescriptionText.setFocusableInTouchMode(false);
						new Handler().postDelayed(new Runnable() {
						    @Override
						    public void run() {
						        scroll.fullScroll(View.FOCUS_DOWN);
						        mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mTitleText.setFocusable(true);
										mDescriptionText.setFocusable(true);
										mTitleText.setFocusableInTouchMode(true);
										mDescriptionText.setFocusableInTouchMode(true);
										
									}
								});							    
					        }
						}, 200);
						
					}
					
				}
			});
			// The view named sell_details_delete_button is hidden in sell mode; in edit mode it
			// submits through SellitOnClickListener.
			mRightButton = ((Button)view.findViewById(R.id.sell_details_delete_button));
			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
				mRightButton.setVisibility(View.GONE);
			}
			else {
				SellitOnClickListener sellItListener = new SellitOnClickListener();
				mRightButton.setOnClickListener(sellItListener);
			}
			mLeftButton = (Button)view.findViewById(R.id.sell_details_sellit_button);
			// A flat colour marks the button when the item has no images; SellitOnClickListener
			// also returns silently in that case.
			if (mSellitItem.images.size() <= 0) {
				mRightButton.setBackgroundColor(Color.parseColor("#94D7B0"));
			}
			else {
				mRightButton.setBackgroundResource(R.drawable.save_button);
			}
		    
			// Edit mode: the switch label becomes the update-location text, because uploadItem
			// only attaches the current location to an edit when this switch is on.
			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") != 0) {
				TextView text = (TextView) view.findViewById(R.id.sell_details_share_facebook_text);
				text.setText(mActivity.getResources().getText(R.string.update_location_text));
			
				//Cancel button
				mLeftButton.setText(R.string.cancel_text);

				mLeftButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						mActivity.onBackPressed();
					}
				});
				
				//Set up sharing
				view.findViewById(R.id.sell_details_share_buttons).setVisibility(View.GONE);
				Button faceBookButton = (Button)view.findViewById(R.id.sell_details_share_facebook);
				faceBookButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						FacebookHelper.getInstance().shareOnFacebook(mActivity, GlobalData.uiHelper, mSellitItem);
					}
				});
				
				Button twitterButton = (Button)view.findViewById(R.id.sell_details_share_twitter);
				twitterButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						mActivity.showMessageDialog(GlobalData.MessageType.MESSAGE_TWITTER, "Check out what i found for sale on Sell It:\n" + GlobalData.BASE_SHARE_URL+"schema/item/"+mSellitItem.itemid);
					}
				});
				
				Button smsButton = (Button)view.findViewById(R.id.sell_details_share_message);
				smsButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View clickedView) {
						mActivity.showMessageDialog(GlobalData.MessageType.MESSAGE_SMS, "Check out what i found for sale on Sell It:\n" + GlobalData.BASE_SHARE_URL+"schema/item/"+mSellitItem.itemid);
					}
				});
				
				Button emailButton = (Button)view.findViewById(R.id.sell_details_share_email);
				emailButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
				        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Just for you...");
				        emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out what i found for sale on Sell It:\n" + GlobalData.BASE_SHARE_URL+"schema/item/"+mSellitItem.itemid);
				        startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}
				});
			}
			else {
				TextView text = (TextView) view.findViewById(R.id.sell_details_share_facebook_text);
				text.setText(mActivity.getResources().getText(R.string.sharewithfacebook_text));
				view.findViewById(R.id.sell_details_share_buttons).setVisibility(View.GONE);
				SellitOnClickListener sellItListener = new SellitOnClickListener();
				// Sell mode: the left button starts the submit flow, and the switch's state is
				// passed on as the Facebook share flag.
				mLeftButton.setText("Sell it!");
				mLeftButton.setOnClickListener(sellItListener);
			}
			view.invalidate();
		}
		
		
		return view;
	}
	
	  
	/**
	 * Reformats the price field as the user types: grouping commas are added, at most 7 digits are
	 * kept, and the number is cut down if it goes above 1,000,000.
	 */
	public class NumberTextWatcher implements TextWatcher {

	    private static final String TAG = "NumberTextWatcher";
	    private DecimalFormat df;
	    private DecimalFormat priceFormat;
	    private boolean hasFractionalPart;

	    private EditText et;

	    public NumberTextWatcher(EditText et) {
	        // Both formats keep at most 7 integer digits and no fraction digits, so both give
	        // whole numbers. The symbols are fixed to ',' and '.' whatever the locale, which keeps
	        // the replace(",", "") parsing in onPause and uploadItem valid.
	        df = new DecimalFormat("#,###.##");
	        df.setDecimalSeparatorAlwaysShown(false);
	        priceFormat = new DecimalFormat("#,###");
	        df.setMaximumIntegerDigits(7);
	        df.setMaximumFractionDigits(0);
	        priceFormat.setMaximumIntegerDigits(7);
	        priceFormat.setMaximumFractionDigits(0);
	        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
	        formatSymbols.setGroupingSeparator(',');
	        formatSymbols.setDecimalSeparator('.');
	        df.setDecimalFormatSymbols(formatSymbols);
	        priceFormat.setDecimalFormatSymbols(formatSymbols);
	        this.et = et;
	        hasFractionalPart = false;
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    	// The watcher detaches itself so that its own setText does not call afterTextChanged
	    	// again; it re-attaches at the end, including after a parse failure.
	    	et.removeTextChangedListener(this);

	        try {
	            try {
	                int inilen, endlen;
	                inilen = et.getText().length();

	                // Commas are stripped before parsing: "1,2345" becomes "12345", which is shown
	                // as "12,345". An empty field makes df.parse throw ParseException, so the
	                // field stays empty.
	                String v = s.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");

	                if (v.length() > 7) {
	                	
	                	v = v.substring(0, 7);
	                }
	                Number n = df.parse(v);
	                int i = n.intValue();
	                // Typing a seventh digit after "123,456" gives 1234567, which is over
	                // 1,000,000, so it is divided by 10 back to 123456; exactly 1,000,000 is kept.
	                if (i > 1000000) {
	                	i /= 10;
	                }
	                n = i;
	                // The cursor moves by the change in length: "1234" (length 4, cursor 4)
	                // becomes "1,234" (length 5), so the cursor goes to 5 and stays at the end.
	                int cp = et.getSelectionStart();
	                if (hasFractionalPart) {
	                    et.setText(df.format(n));
	                } else {
	                    et.setText(priceFormat.format(n));
	                }
	                endlen = et.getText().length();
	                int sel = (cp + (endlen - inilen));
	                if (sel > 0 && sel <= et.getText().length()) {
	                    et.setSelection(sel);
	                } else {
	                    // otherwise put the cursor before the last character
	                    et.setSelection(et.getText().length() - 1);
	                }
	            } catch (NumberFormatException nfe) {
	                // ignore invalid input
	            }
	        } catch (ParseException e) {
	            // ignore unparsable input
	        }

	        et.addTextChangedListener(this);
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // Records whether the text holds a '.', which decides in afterTextChanged whether df
	        // or priceFormat formats the value.
	        if (s.toString().contains(String.valueOf(
	                df.getDecimalFormatSymbols().getDecimalSeparator()))) {
	            hasFractionalPart = true;
	        } else {
	            hasFractionalPart = false;
	        }
	    }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final View view = getView();
		if (view != null) {
			getView().invalidate();
		}
	}
	
	@Override
	public void onTransactionDone(int status, String result) {
	}
	
	/**
	 * The tab bar stays hidden each time the screen comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mActivity.mTabHost.getTabWidget().setVisibility(View.GONE);
	}
	
	/**
	 * Saves the form into the global item for the current mode, so that onCreateView can restore
	 * it. The price is only overwritten when the field is not empty, with commas removed, so
	 * "1,500" is stored as 1500.0.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mSellitItem != null) {
			mSellitItem.title = mTitleText.getText().toString();
			mSellitItem.description = mDescriptionText.getText().toString();
			mSellitItem.currency = "$";
			if (mPriceText.getText().toString().compareTo("") != 0) {
				mSellitItem.price = Float.valueOf(mPriceText.getText().toString().replace(",", ""));
			}
			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
				GlobalData.mSellingItem = mSellitItem;
			}
			else {
				GlobalData.mEditItem = mSellitItem;
			}
		}
		Log.d("SELL IT", "SELL IT DETAILS ON PAUSE ");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SELL IT", "ON ACTVITY RESULT SELLIT DETAILS");

		
		if (requestCode == GlobalData.REQUEST_CODE_CATEGORY) {

			if (resultCode == Activity.RESULT_OK) {
				if (mSellitItem != null) {
					// "CATEGORY" holds an index into the category list; the item stores that
					// entry's id, while the text shows its name.
					int id = data.getIntExtra("CATEGORY", -1);
					mSellitItem.categoryid = GlobalData.mCurrentCategoryList.categories.get(id).id;
					if (id >= 0) {
						mCategoryText.setText(GlobalData.mCurrentCategoryList.categories.get(id).category);
					}
				}
			}		
		}
            
    }
	
	/**
	 * Shows a one-button dialog that only the OK button closes, and frees mBlockSell so that the
	 * user can submit again after fixing the form.
	 */
	public void showIncompleteDialog(String title, String message) {
		final Dialog alertDialog = new Dialog(mActivity, R.style.MyDialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.dialog_layout);
		TextView titleView = (TextView)alertDialog.findViewById(R.id.dialog_title);
		TextView messageView = (TextView)alertDialog.findViewById(R.id.dialog_message);
		titleView.setText(title);
		messageView.setText(message);
		LinearLayout buttonLayout = (LinearLayout)alertDialog.findViewById(R.id.dialog_one_button_layout);
		buttonLayout.setVisibility(View.VISIBLE);
		Button buttonPositive = (Button)alertDialog.findViewById(R.id.dialog_button);
		buttonPositive.setText("OK");
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		mBlockSell = false;
	}
	
	/**
	 * Without a network connection nothing is uploaded, and the user stays on the screen with an
	 * error popup.
	 */
	public void updateSellItem() {
		if (!APICaller.isNetworkConnected(mActivity)) {
			mBlockSell = false;
			PopupHelper.showErrorPopup(mActivity, getResources().getString(R.string.no_internet));
			return;
		}
		uploadItem(false);
		
		//update main UI
		while (mActivity.mTabStack.lastElement().compareTo(mActivity.mCurrentTab) == 0) {
			mActivity.mTabStack.pop();
			if (!mActivity.mFragmentStack.get(mActivity.mCurrentTab).empty()) {
				mActivity.mFragmentStack.get(mActivity.mCurrentTab).pop();
			}
		}
		if (mActivity.mTabStack.lastElement().compareTo("tab_discover_identifier") == 0) {
			mActivity.mTabStack.pop();
		}
		// The discover tab's fragment stack is trimmed to its first fragment before the app
		// switches to it.
		while (mActivity.mFragmentStack.get("tab_discover_identifier").size() > 1) {
			mActivity.mFragmentStack.get("tab_discover_identifier").pop();
		}
		
		mBlockSell = false;
		mActivity.goToDiscover();
		
		//Reset the search category filter
		if (GlobalData.mItemSearchSettings != null) {
			GlobalData.mItemSearchSettings.categoryid = 0;
			GlobalData.mItemSearchSettings.settingsChanged = true;
		}
	}
	
	
	/**
	 * Copies the form into the item and hands it to the activity. The price parse needs a
	 * non-empty field, which SellitOnClickListener checks first. isInvisible is true only from
	 * postTempItem and marks the item "invisible".
	 */
	private void uploadItem(boolean isInvisible) {
		if (mSellitItem != null) {
			mSellitItem.title = mTitleText.getText().toString();
			mSellitItem.description = mDescriptionText.getText().toString();
			mSellitItem.currency = "$";
			mSellitItem.price = Float.valueOf(mPriceText.getText().toString().replace(",", ""));
			mSellitItem.userid = GlobalData.mCurrentUser.id;
			Log.d("SELL IT", "CALL ADD/EDIT ITEM WITH PARAMS: " + mSellitItem.toString());
			if (isInvisible) {
				mSellitItem.status = "invisible";
			}
			boolean isNew = false;
			if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
				isNew = true;
			}
			// A new item always gets the current location and the Facebook flag. The working copy
			// and the global are then cleared, so the next visit to the sell tab goes back to the
			// photos screen.
			if (isNew) {
				mSellitItem.latitude = GlobalData.mCurrentUserLocation.getLatitude();
				mSellitItem.longitude = GlobalData.mCurrentUserLocation.getLongitude();
				mActivity.updateSellitItem(mSellitItem, true, mFacebookSwitch.isChecked());
				
				mSellitItem = null;
				GlobalData.mSellingItem = null;
			}
			else {
                // Edits only take the current location when the switch, labelled as update
                // location in edit mode, is on; they never share to Facebook.
                if (mFacebookSwitch.isChecked()) {
                    mSellitItem.latitude = GlobalData.mCurrentUserLocation.getLatitude();
                    mSellitItem.longitude = GlobalData.mCurrentUserLocation.getLongitude();
                }

				mActivity.updateSellitItem(mSellitItem, false, false);
			}
		}
	}
		
	/**
	 * Handles both create and save. The checks run in order: a submit already in progress, no
	 * images, then missing title, category and price, each of the last three with its own dialog.
	 * The user is then routed by login and confirmation state.
	 */
	public class SellitOnClickListener implements OnClickListener {
	
		@Override
		public void onClick(View view) {
			//Handle create new item
			if (mBlockSell) {
				return;
			}
			if (mSellitItem.images.size() <= 0) {
				return;
			}
			
			if (mTitleText.getText().toString() == null || mTitleText.getText().toString().compareTo("") == 0) {
				showIncompleteDialog("Sorry", "You need to enter a title in order to post");
				return;
			}
			
			if (mSellitItem.categoryid < 0) {
				showIncompleteDialog("Sorry", "You need to choose a category in order to post");
				return;
			}
			if (mPriceText.getText().toString() == null || mPriceText.getText().toString().compareTo("") == 0) {
				showIncompleteDialog("Sorry", "You need to enter a price in order to post");
				return;
			}

			// Set only after validation passes, so an incomplete form does not block the next tap.
			mBlockSell = true;
			
			MainActivity.hideSoftKeyboard(mActivity);

            // Receives the result of login or SMS confirmation. A successful login repeats the
            // same block-status check as the direct path below, and postTempItem uploads the item
            // as invisible.
            OnLoggedInListener listener = new OnLoggedInListener() {

                @Override
                public void onLoggedInSuccess() {
                    super.onLoggedInSuccess();
					//Remove loading screen
					if (mActivity != null && mActivity.mProgressDialog != null) {
						mActivity.mProgressDialog.dismiss();
					}

					mActivity.mBlockFacebookButton = false;


					// Users with a confirmed phone but an unconfirmed email must be checked for a
					// posting block before the item is uploaded.
					if (GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed == 1 && GlobalData.mCurrentUser.email_confirmed != 1) {
						EmptyRequest request = new EmptyRequest();
						MyMultipartResponseListener responseListener = new MyMultipartResponseListener() {
							@Override
							public void onTransactionDone(int status, String result) {
								switch (status) {
									case 200:
										GetUserBlockStatusResponse response = new GetUserBlockStatusResponse();
										response = (GetUserBlockStatusResponse)response.initWithString(result);

										if (response != null && response.data != null && response.data.block_statuses != null) {
											// A blocked_to_post_items status of 0 means posting is
											// allowed; any other value sends the user back and
											// shows the confirm popup.
											if (response.data.block_statuses.blocked_to_post_items.status == 0) {
												//Not blocked from posting - proceed
												updateSellItem();
											}
											else {
												mBlockSell = false;
												mActivity.goToPreviousScreen();
												PopupHelper.showConfirmPopup(mActivity);
											}
										}

										break;
									case 401:
										mActivity.redirectToLogin();
										break;
									case 400:
										mBlockSell = false;
										break;
									default:
										mBlockSell = false;
								}

							}
						};

						APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL+"user/get_sms_user_block_status", SellItApplication.ConnectionMethod.POST, request, responseListener);
					}
					else {
						updateSellItem();
					}
                }

                @Override
                public void postTempItem() {
					uploadItem(true);
                }

                @Override
                public void onLoggedOut() {
                    super.onLoggedOut();
                }

                @Override
                public void onSessionClosed() {
                    super.onSessionClosed();
					//Remove loading screen
					if (mActivity != null && mActivity.mProgressDialog != null) {
						mActivity.mProgressDialog.dismiss();
					}

					mActivity.mBlockFacebookButton = false;
                }

                @Override
                public void onLoginFail() {
                    super.onLoginFail();
					//Remove loading screen
					if (mActivity != null && mActivity.mProgressDialog != null) {
						mActivity.mProgressDialog.dismiss();
					}

					mActivity.mBlockFacebookButton = false;

					mActivity.onConnectionError();
                }

                @Override
				public void onRegistered() {
					super.onRegistered();

					if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
						mSellitItem = null;
						GlobalData.mSellingItem = null;
					}

					mActivity.mFragmentStack.get("tab_sell_photos_identifier").clear();

					if (mActivity.mCurrentTab.compareTo("tab_discover_identifier") == 0) {
						mActivity.OnDiscoverSelected(false);
					}

					//Redirect user to discover screen
					mActivity.goToDiscover();
					mActivity.mCurrentTab = "tab_discover_identifier";
				}
            };

            // The login and SMS flows take over from here, so mBlockSell is freed at once, and the
            // listener picks up the submit later.
            if (!GlobalData.mIsUserLoggedin) {
                mActivity.startLoginFlow(listener, "tab_sell_photos_identifier");
				mBlockSell = false;
            }
			else if (GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed != 1) {
                mActivity.goToSMSConfirm(listener);
				mBlockSell = false;
			}
			else if (GlobalData.mIsUserLoggedin && GlobalData.mCurrentUser.phonenumber_confirmed == 1 && GlobalData.mCurrentUser.email_confirmed != 1){
				EmptyRequest request = new EmptyRequest();
				// The response is parsed before the status is checked; on a 200 whose data or
				// block_statuses is missing, the sell is simply freed.
				MyMultipartResponseListener responseListener = new MyMultipartResponseListener() {
					@Override
					public void onTransactionDone(int status, String result) {
						GetUserBlockStatusResponse response = new GetUserBlockStatusResponse();
						response = (GetUserBlockStatusResponse)response.initWithString(result);

						switch (status) {
							case 200:
								if (response != null && response.data != null && response.data.block_statuses != null) {
									if (response.data.block_statuses.blocked_to_post_items.status == 0) {
										//Not blocked from posting - proceed
										updateSellItem();
									}
									else {
										mBlockSell = false;
										PopupHelper.showConfirmPopup(mActivity);
									}
								}
								else {
									mBlockSell = false;
								}

								break;
							case 401:
								mActivity.redirectToLogin();
								mBlockSell = false;
								break;
							case 400:
								mBlockSell = false;
								break;
							default:
								mBlockSell = false;
						}

					}
				};

				APICaller.MakeNewAPICall(mActivity, GlobalData.BASE_URL+"user/get_sms_user_block_status", SellItApplication.ConnectionMethod.POST, request, responseListener);
			}
			else {
				updateSellItem();
			}
		}
	}

	
	/**
	 * Logs the save response; on failure it also reports a connection error through the activity.
	 */
	public class SaveSellingItemResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(String response) {
        	Log.i("SELL IT", "RESPONSE FROM SAVE ITEM= " + response + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
		
		@Override
        public void onFailure(Throwable error, String content) {
        	Log.i("SELL IT", "RESPONSE FROM SAVE ITEM FAILED= " + content);
			mActivity.onConnectionError();
        }
	}
	
	/**
	 * Back is ignored in the sell tab. In edit mode the action bar tabs and navigation mode are
	 * reset before the fragment is popped.
	 */
	@Override  
    public void onBackPressed() {
		if (mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") == 0) {
			//Do nothing, don't handle back
		}
		else {
			ActionBar actionBar = mActivity.getSupportActionBar();
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActivity.popFragments();
		}
	
	}
}
