/*
 * Shows the user's chat conversations as a searchable list whose rows can be swiped left to reveal
 * a delete button or tapped to open the chat. Rows come from ChatDataSource, filtered by the
 * search text. setListAdapter rebuilds the adapter from it when the text changes, the fragment
 * resumes, a message arrives or a CONVERSATION_LIST local broadcast announces new data. APICaller
 * fetches conversation pages and the blocked-user list, and the fragment learns of new data only
 * through that broadcast, which also clears the loading flag, picks the list or error layout and
 * advances the paging offset. Swipe state is shared through mSwipedIndex, mSwipingIndex and
 * mBlockSwipe, which hold ListView child indexes, not adapter positions.
 */
package com.dortanix.sellit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortanix.sellit.UIUtils.CustomHorizontalScrollView;
import com.dortanix.sellit.UIUtils.RoundedTransformationBuilder;
import com.dortanix.sellit.models.GetBlacklistResponse;
import com.dortanix.sellit.models.SellitConversation;
import com.dortanix.sellit.models.SellitMessage;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class ConversationsFragment extends BaseFragment {

    ListView mListView;

    RelativeLayout mNormalLayout;
    RelativeLayout mErrorLayout;
    Button mRetryButton;

    public EditText mSearchEdit;
    public ImageView mClearSearch;
    public TextView mNoResultsTextView;
    /**
     * Current filtered conversations from ChatDataSource; setListAdapter replaces this reference
     * with a fresh result on every rebuild.
     */
    public ArrayList<SellitConversation> mConversations;
    public ConversationAdapter mAdapter;
    private BroadcastReceiver mConversationsBroadcastReceiver;

    /**
     * True while a conversations page request is outstanding; the scroll listener will not start
     * another one until the broadcast receiver clears it after a successful fetch.
     */
    private boolean mIsLoading;
    /**
     * Child index of the row currently scrolled open to show its delete button, or -1 when every
     * row is closed.
     */
    public int mSwipedIndex = -1;
    /**
     * Number of conversations assumed loaded so far, used as the offset of the next page request;
     * it starts at one page because onCreateView requests offset 0 with that page size.
     */
    public int mItemsLoaded = GlobalData.CONVERSATIONS_LOADED_PER_CALL;
    public int mLastOffset = 0;
    public int mOffset = 0;

    private final int SWIPE_MIN_DISTANCE = 120;
    private final int SWIPE_MAX_OFF_PATH = 150;
    private final int SWIPE_THRESHOLD_VELOCITY = 50;
    /**
     * Touch-down coordinates of the current gesture, compared on ACTION_UP to tell a tap from a
     * swipe.
     */
    private float mDownX = -1.0f;
    private float mDownY = -1.0f;
    /**
     * Child index of the row under the current gesture, set on ACTION_DOWN and read on ACTION_UP
     * and by resetItemsScroll.
     */
    public int mSwipingIndex = -1;
    /**
     * While true, touches on the list and on each row's scroll view are consumed, so no scroll,
     * swipe or tap goes through during a snap animation; only blockTouch sets and clears it.
     */
    public boolean mBlockSwipe = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conversations_layout, container, false);

        mNormalLayout = (RelativeLayout) rootView.findViewById(R.id.conversations_normal_content);
        mErrorLayout = (RelativeLayout) rootView.findViewById(R.id.conversations_error_content);
        mRetryButton = (Button) rootView.findViewById(R.id.conversations_retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up until the broadcast receiver dismisses it when new
                // conversation data is announced.
                mActivity.mProgressDialog = PopupHelper.showLoadingDialog(mActivity, "Trying again...");
                mIsLoading = true;
                APICaller.getConversations(mActivity.getApplicationContext(), 0, GlobalData.CONVERSATIONS_LOADED_PER_CALL, null);
            }
        });
        // On HTTP 200 with a body, the parsed blocked-user list replaces GlobalData.mBlockedUsers
        // and a CONVERSATION_LIST broadcast with no extras makes the receiver redraw rows with
        // blocked markers; any other status is only reported to event tracking.
        MyMultipartResponseListener responseListener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM GET BLOCKED USERS : " + result);
                switch (statusCode) {
                    case 200:
                        GetBlacklistResponse response = new GetBlacklistResponse();
                        if (result != null) {
                            response = (GetBlacklistResponse)response.initWithString(result);
                            GlobalData.mBlockedUsers = response.blockedUsers;

                            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
                            Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                            broadcaster.sendBroadcast(intent);
                        }
                        break;
                    default:
                        EventTrackingHelper.trackServerError(mActivity.getApplicationContext(),
                                GlobalData.BASE_JAVA_URL + "chat/blacklist", "ChatError", result, "");
                        break;
                }
            }
        };
        APICaller.getUserBlacklist(mActivity.getApplicationContext(), responseListener);

        // The first page is fetched only when conversations are not cached; otherwise the list is
        // built from local data below.
        if (!GlobalData.mConversationsCached) {
            mIsLoading = true;
            APICaller.getConversations(mActivity.getApplicationContext(), 0, GlobalData.CONVERSATIONS_LOADED_PER_CALL, null);
        }


        MainActivity.hideSoftKeyboard(mActivity);
        mActivity.getSupportActionBar()
                .setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));
        ((TextView) mActivity.findViewById(R.id.action_bar_title)).setText("Chats");
        ((TextView) mActivity.findViewById(R.id.action_bar_title)).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.action_bar_button_save).setVisibility(View.GONE);
        ((ImageView) mActivity.findViewById(R.id.button_left_actionbar)).setImageResource(R.drawable.back_arrow);
        ((ImageView) mActivity.findViewById(R.id.button_left_actionbar)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.hideSoftKeyboard(mActivity);
                        mActivity.onBackPressed();
                    }
                });

        mActivity.setupUI(mActivity.getSupportActionBar().getCustomView());

        // The drawer is locked closed and the tab bar hidden while this screen is shown; onResume
        // hides the tab bar again after returning from another screen.
        mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mActivity.mTabHost.getTabWidget().setVisibility(View.GONE);

        mSearchEdit = (EditText) rootView.findViewById(R.id.chats_search_edit);


        // Registered only between onStart and onStop, which run after onCreateView, so every view
        // it touches, including mNoResultsTextView assigned further down, already exists when it
        // fires.
        mConversationsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SELL IT", "CONVERSATIONS BROADCAST RECEIVED");

                // Closes the open row before the rebuild changes the data behind the child views;
                // setListAdapter would only forget the index without scrolling the row back.
                if (mSwipedIndex >= 0) {
                    CustomHorizontalScrollView prevScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipedIndex).findViewById(R.id.conversation_item_scroll);
                    prevScrollView.fullScroll(View.FOCUS_LEFT);
                    mSwipedIndex = -1;
                }

                // Dismissal goes through runOnUiThread inside a try, so a failure to dismiss is
                // only printed and the list update below still runs.
                if (mActivity.mProgressDialog != null) {
                    try {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mActivity.mProgressDialog.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                setListAdapter();

                // A missing extra counts as success. The blacklist broadcast carries no extras, so
                // it shows the normal layout and, with CONVERSATIONS_OFFSET defaulting to -1,
                // leaves mItemsLoaded unchanged.
                boolean fetchSuccess = intent.getBooleanExtra("CONVERSATION_FETCHED_SUCCESS", true);

                if (fetchSuccess) {
                    mNormalLayout.setVisibility(View.VISIBLE);
                    mErrorLayout.setVisibility(View.GONE);
                    mIsLoading = false;
                    if (GlobalData.mConversations != null && GlobalData.mConversations.size() > 0) {
                        mNoResultsTextView.setVisibility(View.GONE);
                    } else {
                        mNoResultsTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure mIsLoading stays true, so scrolling requests no further pages
                    // until the retry button triggers a fetch that succeeds.
                    mNormalLayout.setVisibility(View.GONE);
                    mErrorLayout.setVisibility(View.VISIBLE);
                }

                int newOffset = intent.getIntExtra("CONVERSATIONS_OFFSET", -1);
                // The offset extra becomes the start of the next page request, e.g. a broadcast
                // carrying 40 makes the next scroll-triggered call ask for conversations from 40.
                if (newOffset >= 0)
                    mItemsLoaded = newOffset;
            }
        };

        // The search action only hides the keyboard; filtering already happens on every text
        // change through the watcher below.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MainActivity.hideSoftKeyboard(mActivity);
                    handled = true;
                }
                return handled;
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field holds text, and every edit
                // rebuilds the list with the new filter.
                if (s.toString().compareTo("") == 0) {
                    mClearSearch.setVisibility(View.GONE);
                } else {
                    mClearSearch.setVisibility(View.VISIBLE);
                }
                setListAdapter();
            }
        });

        mClearSearch = (ImageView) rootView.findViewById(R.id.chats_search_clear);
        // Sets the initial clear-icon state for text the field may already hold when the view is
        // created, since the watcher only reacts to later edits.
        if (mSearchEdit.getText() != null && mSearchEdit.getText().toString().compareTo("") != 0) {
            mClearSearch.setVisibility(View.VISIBLE);
        } else {
            mClearSearch.setVisibility(View.GONE);
        }
        mClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEdit.setText("");
                mClearSearch.setVisibility(View.GONE);
                setListAdapter();
            }
        });

        mNoResultsTextView = (TextView) rootView.findViewById(R.id.chats_no_results_text);
        if (GlobalData.mConversations != null && GlobalData.mConversations.size() > 0) {
            mNoResultsTextView.setVisibility(View.GONE);
        } else {
            mNoResultsTextView.setVisibility(View.VISIBLE);
        }
        mListView = (ListView) rootView.findViewById(R.id.conversations_list_view);

        // ArrayAdapter keeps the passed list as its backing store, so clear and addAll, here and
        // in setListAdapter, act on the same list the adapter's mConversationsList points to.
        mConversations = ChatDataSource.getConversations(mSearchEdit.getText().toString());
        mAdapter = new ConversationAdapter(mActivity, R.layout.conversations_list_item, mConversations);
        mAdapter.clear();
        mAdapter.addAll(mConversations);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(mOnScrollListener);
        // Returning mBlockSwipe makes the list swallow touches, so it cannot scroll or move rows,
        // while a row is snapping open or closed.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mBlockSwipe;
            }
        });
        // New messages are routed here while the list is visible; onPause hands them back to the
        // activity's default listener, and onResume installs this one again.
        OpenFireHelper.getInstance().setOnMessageReceivedListener(mOnMessageReceivedListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(
                mConversationsBroadcastReceiver, new IntentFilter("com.dortanix.sellit.CONVERSATION_LIST"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending reset request clears the search text, which also rebuilds the list through the
        // watcher, and the flag is cleared and saved so the reset happens once.
        if (GlobalData.mItemSearchSettings != null && GlobalData.mItemSearchSettings.resetSearch) {
            mSearchEdit.setText("");
            GlobalData.mItemSearchSettings.resetSearch = false;
            GlobalData.mItemSearchSettings.saveToUserDefaults(mActivity.getApplicationContext());
        }
        setListAdapter();
        mActivity.mTabHost.getTabWidget().setVisibility(View.GONE);
        // The chat icon is updated with true while this screen is in front and with false again in
        // onPause.
        mActivity.updateChatIcon(true);
        OpenFireHelper.getInstance().setOnMessageReceivedListener(mOnMessageReceivedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
                mConversationsBroadcastReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.updateChatIcon(false);
        OpenFireHelper.getInstance().setOnMessageReceivedListener(mActivity.mDefaultOnMessageReceivedListener);
    }

    /**
     * Rebuilds the rows from ChatDataSource using the current search text, or an empty query
     * before the search field exists, and requires mAdapter to have been created in onCreateView.
     */
    private void setListAdapter() {

        // The open-row index is dropped without scrolling that row back; getView scrolls every
        // rebound row fully left, so rows come back closed.
        if (mSwipedIndex >= 0) {
            mSwipedIndex = -1;
        }

        if (mSearchEdit != null) {
            mConversations = ChatDataSource.getConversations(mSearchEdit.getText().toString());
        }
        else
            mConversations = ChatDataSource.getConversations("");

        mAdapter.clear();
        mAdapter.addAll(mConversations);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds each conversation row as a horizontal scroll view whose content spans the screen
     * width, with a delete panel revealed by scrolling right.
     */
    public class ConversationAdapter extends ArrayAdapter<SellitConversation> {

        private Activity mActivity;

        private int layoutId;

        private ArrayList<SellitConversation> mConversationsList;

        public ConversationAdapter(Context context, int resource, ArrayList<SellitConversation> objects) {
            super(context, resource, objects);
            // mActivity stays null unless the context is a MainActivity, and getView needs it for
            // inflation, display size and starting activities.
            if (context instanceof MainActivity)
                mActivity = (MainActivity) context;
            mConversationsList = objects;
            layoutId = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                LayoutInflater inflater = mActivity.getLayoutInflater();
                // Rows are inflated without a parent and reused when the list supplies a recycled
                // view; everything below is reset for every position, since a recycled view may
                // still show another conversation's state.
                convertView = inflater.inflate(layoutId, null, false);
            }

            ((CustomHorizontalScrollView) convertView.findViewById(R.id.conversation_item_scroll)).setEnableScrolling(false);
            ((CustomHorizontalScrollView) convertView.findViewById(R.id.conversation_item_scroll)).setAutoScroll(false);
            ((CustomHorizontalScrollView) convertView.findViewById(R.id.conversation_item_scroll)).fullScroll(View.FOCUS_LEFT);

            FrameLayout delete = (FrameLayout) convertView.findViewById(R.id.conversation_item_delete);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The list position under the button is computed from screen coordinates only
                    // for logging; the request itself uses the row's bound position.
                    int[] location = new int[2];
                    mListView.getLocationOnScreen(location);

                    int[] view_location = new int[2];
                    v.getLocationOnScreen(view_location);

                    Log.d("SELL IT", "VIEW.Y: " + view_location[1] + " location[1]= " + location[1]);

                    int index = mListView.pointToPosition(0, view_location[1] - location[1]);

                    Log.d("SELL IT", "DELETING INDEX: " + index);

                    // The other party is whoever is not the current user: if the last message went
                    // to the current user, its sender is used, otherwise its recipient, together
                    // with the conversation's item id.
                    APICaller.deleteConversation(mActivity.getApplicationContext(), (GlobalData.mCurrentUser.id == mConversations.get(position).lastMessageToId) ? mConversations.get(position).lastMessageFromId : mConversations.get(position).lastMessageToId, mConversations.get(position).itemId);
                }
            });

            // The delete panel's layout-params width sets the open/close threshold on ACTION_UP.
            final RelativeLayout.LayoutParams delparams = (RelativeLayout.LayoutParams) delete.getLayoutParams();

            // Hand-made swipe-to-reveal: DOWN picks the row and enables its scrolling, MOVE and UP
            // snap rows open or closed and record which one is open, and a short tap opens the
            // chat instead.
            convertView.findViewById(R.id.conversation_item_scroll).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = false;
                    if (mBlockSwipe) {
                        consumed = true;
                    } else {
                        Log.d("SELL IT", "ON TOUCH EVENT : " + event.getAction());

                        Log.d("SELL IT", "mSwipedIndex : " + mSwipedIndex);

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                // A touch while another row is open only closes that row and is
                                // consumed, so a swipe or tap cannot start until all rows are
                                // closed.
                                if (mSwipedIndex >= 0) {
                                    CustomHorizontalScrollView prevScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipedIndex).findViewById(R.id.conversation_item_scroll);
                                    blockTouch(1000);
                                    prevScrollView.fullScroll(View.FOCUS_LEFT);
                                    mSwipedIndex = -1;
                                    return true;
                                }

                                mDownX = event.getX();
                                mDownY = event.getY();

                                int[] location = new int[2];
                                mListView.getLocationOnScreen(location);

                                // Raw screen Y minus the list's screen top gives a list-relative
                                // Y, and subtracting the first visible position turns the adapter
                                // position into a child index for getChildAt. For example, list
                                // top 200, raw Y 650, list-relative 450 at position 12, first
                                // visible 10, child index 2.
                                mSwipingIndex = mListView.pointToPosition((int) event.getRawX(), (int) (event.getRawY() - location[1]));
                                mSwipingIndex = mSwipingIndex - mListView.getFirstVisiblePosition();
                                Log.d("SELL IT", "SWIPING INDEX: " + mSwipingIndex);

                                CustomHorizontalScrollView swipingScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipingIndex).findViewById(R.id.conversation_item_scroll);
                                swipingScrollView.setEnableScrolling(true);
                                break;
                            case MotionEvent.ACTION_UP:

                                if (mSwipedIndex >= 0) {
                                    CustomHorizontalScrollView prevScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipedIndex).findViewById(R.id.conversation_item_scroll);
                                    blockTouch(1000);
                                    prevScrollView.fullScroll(View.FOCUS_LEFT);
                                    mSwipedIndex = -1;
                                    return true;
                                }

                                // Every other visible row is scrolled closed so at most one row,
                                // the one being swiped, can be open.
                                resetItemsScroll();

                                // Movement under 30 pixels on both axes counts as a tap. The chat
                                // opens with the other party chosen as for delete, and execution
                                // then falls through to the snap logic, which normally closes the
                                // barely moved row.
                                if (Math.abs(event.getX() - mDownX) < 30.0f
                                        && Math.abs(event.getY() - mDownY) < 30.0f) {
                                    long otherUserId = 0;
                                    if (mConversationsList.get(position).lastMessageToId == GlobalData.mCurrentUser.id) {
                                        otherUserId = mConversationsList.get(position).lastMessageFromId;
                                    } else {
                                        otherUserId = mConversationsList.get(position).lastMessageToId;
                                    }

                                    Intent intent = null;
                                    SharedPreferences preferences = mActivity.getSharedPreferences("com.dortanix.sellit",
                                            Context.MODE_PRIVATE);
                                    // The tutorial screen is shown while CHAT_TUTORIAL_FLAG is
                                    // unset or true; otherwise the chat screen opens directly.
                                    if (preferences.getBoolean("CHAT_TUTORIAL_FLAG", true)) {
                                        intent = new Intent(mActivity.getApplicationContext(), ChatTutorialActivity.class);
                                    } else {
                                        intent = new Intent(mActivity.getApplicationContext(), ChatActivity.class);
                                    }
                                    intent.putExtra("CHAT_USER_ID_KEY", new Long(GlobalData.mCurrentUser.id));
                                    intent.putExtra("CHAT_OTHER_USER_ID_KEY", otherUserId);
                                    intent.putExtra("CHAT_ITEM_ID_KEY", mConversationsList.get(position).itemId);
                                    intent.putExtra("CHAT_TITLE_KEY", mConversationsList.get(position).itemTitle);
                                    // The row is marked read in memory before the chat opens, and
                                    // the app badge is refreshed from the global unseen-message
                                    // count.
                                    mConversationsList.get(position).lastMessageStatus = "READ";
                                    mActivity.startActivityForResult(intent, 300);

                                    BadgeUtils.setBadge(mActivity.getApplicationContext(), GlobalData.mNumUnseenMessages);
                                }

                                // Rows scrolled less than half the delete panel's width snap
                                // closed and the rest snap fully open. For example, with a 200
                                // pixel panel the threshold is 100, so scrollX 80 closes the row
                                // and scrollX 120 opens it.
                                int half_width = delparams.width / 2;

                                CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipingIndex).findViewById(R.id.conversation_item_scroll);
                                Log.d("SELL IT", "ON TOUCH EVENT : width= " + delparams.width + " scrollView.getScrollX() = " + scrollView.getScrollX());
                                if (scrollView.getScrollX() < half_width) {
                                    blockTouch(1000);
                                    scrollView.fullScroll(View.FOCUS_LEFT);
                                    return true;
                                }

                                // When a different row is already recorded as open, that row is
                                // closed and the gesture ends without opening this one.
                                if (mSwipedIndex >= 0 && mSwipedIndex != mSwipingIndex) {
                                    CustomHorizontalScrollView prevScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipedIndex).findViewById(R.id.conversation_item_scroll);
                                    blockTouch(1000);
                                    prevScrollView.fullScroll(View.FOCUS_LEFT);
                                    return true;
                                }

                                // The row snaps fully open, is recorded as the open row and loses
                                // scrolling, so further drags on it cannot move it until it is
                                // closed again.
                                blockTouch(1000);
                                scrollView.fullScroll(View.FOCUS_RIGHT);
                                mSwipedIndex = mSwipingIndex;
                                scrollView.setEnableScrolling(false);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Any drag while a row is open closes that row and consumes the
                                // event.
                                if (mSwipedIndex >= 0) {
                                    CustomHorizontalScrollView prevScrollView = (CustomHorizontalScrollView) mListView.getChildAt(mSwipedIndex).findViewById(R.id.conversation_item_scroll);
                                    blockTouch(1000);
                                    prevScrollView.fullScroll(View.FOCUS_LEFT);
                                    mSwipedIndex = -1;
                                    return true;
                                }
                                break;
                        }
                        // Returning false lets the scroll view handle the event itself, which is
                        // what moves the row horizontally during a swipe.
                        consumed = false;
                    }
                    return consumed;
                }
            });

            RelativeLayout outerLayout = (RelativeLayout) convertView.findViewById(R.id.conversation_item_layout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) outerLayout.getLayoutParams();
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Making the row content as wide as the screen keeps the delete panel outside the
            // visible area until the row is scrolled.
            params.width = size.x;

            ImageView imgView = (ImageView) convertView.findViewById(R.id.conversation_item_profile_picture);
            TextView titleTextView  = (TextView) convertView.findViewById(R.id.conversations_item_title);
            TextView messageTextView = (TextView) convertView.findViewById(R.id.conversations_item_message);

            if (mConversationsList.get(position).unreadMessageCount > 0)
                convertView.findViewById(R.id.conversation_item_new_message).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.conversation_item_new_message).setVisibility(View.GONE);
            // A row is marked blocked when either party of its last message is in
            // GlobalData.mBlockedUsers; the blocked overlays then replace the message preview.
            if (GlobalData.mBlockedUsers.contains(mConversationsList.get(position).lastMessageToId) || GlobalData.mBlockedUsers.contains(mConversationsList.get(position).lastMessageFromId)) {
                convertView.findViewById(R.id.conversation_item_profile_picture_blocked).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.conversations_item_message_blocked).setVisibility(View.VISIBLE);
                messageTextView.setVisibility(View.GONE);
            }
            else {
                convertView.findViewById(R.id.conversation_item_profile_picture_blocked).setVisibility(View.GONE);
                convertView.findViewById(R.id.conversations_item_message_blocked).setVisibility(View.GONE);
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(mConversationsList.get(position).lastMessageBody);
            }
            titleTextView.setText(mConversationsList.get(position).itemTitle);
            long profileId;
            if (mConversationsList.get(position).lastMessageToId == GlobalData.mCurrentUser.id) {
                profileId = mConversationsList.get(position).lastMessageFromId;
            } else {
                profileId = mConversationsList.get(position).lastMessageToId;
            }
            // Profile pictures are looked up by the other party's id; a missing or empty URL shows
            // the round placeholder, and otherwise Picasso loads the image with the same
            // placeholder and rounded corners sized from 56dp.
            String imageUrl = GlobalData.mProfileImages.get(profileId);

            if (imageUrl == null || imageUrl.compareTo("") == 0) {
                imgView.setImageResource(R.drawable.profile_placeholder_round);
            } else {
                Transformation transformation = new RoundedTransformationBuilder()
                        .cornerRadiusDp(Utils.pixelFromDps(mActivity.getApplicationContext(), 56.0f))
                        .oval(false)
                        .build();

                Picasso.with(mActivity.getApplicationContext())
                        .load(imageUrl)
                        .fit()
                        .placeholder(R.drawable.profile_placeholder_round)
                        .transform(transformation)
                        .into(imgView);
            }

            return convertView;
        }
    }

    /**
     * Each incoming message is stored as a DELIVERED message from the other user to the current
     * user. The icon and list refresh are posted to the UI thread because they change views.
     */
    OnMessageReceivedListener mOnMessageReceivedListener = new OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(String body, long itemId, long otherUserId, String messageId,
                                      long timeSent) {
            Log.d("SELL IT", "DEFAULT ON MESSAGE LISTENER");

            SellitMessage sellitMessage = new SellitMessage();
            sellitMessage.to = GlobalData.mCurrentUser.id;
            sellitMessage.from = otherUserId;
            sellitMessage.itemId = itemId;
            sellitMessage.body = body;
            sellitMessage.messageId = messageId;
            sellitMessage.status = "DELIVERED";
            sellitMessage.time = timeSent;

            ChatDataSource.storeMessage(mActivity.getApplicationContext(), sellitMessage);

            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mActivity.updateChatIcon(false);
                    setListAdapter();
                }
            });
        }
    };

    /**
     * Sets mBlockSwipe and clears it after the given delay in milliseconds. new Handler() binds to the calling
     * thread's looper, so this must run on the UI thread.
     */
    public void blockTouch(long time) {
        // Each call posts its own clear, so overlapping calls end at the earliest deadline. Calls
        // at 0 ms and 500 ms with 1000 ms each clear the flag at 1000 ms, not 1500 ms.
        mBlockSwipe = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mBlockSwipe = false;
            }
        }, time);
    }

    /**
     * Visits only the list's current child views, i.e. visible rows, and closes every one except
     * the row under the current gesture.
     */
    private void resetItemsScroll() {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            if (i != mSwipingIndex) {
                CustomHorizontalScrollView scrollView = (CustomHorizontalScrollView) mListView.getChildAt(i).findViewById(R.id.conversation_item_scroll);
                scrollView.fullScroll(View.FOCUS_LEFT);
            }
        }
    }

    public AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        int mScrollState = SCROLL_STATE_TOUCH_SCROLL;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // When the visible rows reach within CONVERSATIONS_UPDATE_OFFSET of the loaded count,
            // the next page is requested from mItemsLoaded. For example, 20 loaded and an offset
            // of 5 trigger once first plus visible reaches 15, and the call asks for items from
            // 20. The first check skips the case where nothing is visible.
            if (firstVisibleItem + visibleItemCount - 1 >= 0
                    && firstVisibleItem + visibleItemCount >= mItemsLoaded - GlobalData.CONVERSATIONS_UPDATE_OFFSET) {
                // mIsLoading allows one request at a time; the broadcast receiver clears it and
                // moves mItemsLoaded forward when the page arrives.
                if (!mIsLoading) {
                    mIsLoading = true;
                    APICaller.getConversations(mActivity.getApplicationContext(), mItemsLoaded, GlobalData.CONVERSATIONS_LOADED_PER_CALL, null);
                }
            }
        }
    };
}
