package com.dortanix.sellit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.models.SellItItemImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Photos of an item. As the root of the sell tab ("tab_sell_photos_identifier") it fills
 * GlobalData.mSellingItem, and "Next" opens SellItemDetailsFragment for it. Shown while another
 * tab is current (the "Photos" tab of an item being edited) it works on GlobalData.mEditItem and
 * has no Next. An image's url is its local path until UploadService replaces it with the server
 * URL; images already on the server keep their http URLs.
 */
public class SellPhotosFragment extends BaseFragment {

    // The request codes only have to differ from each other; results come back to this fragment.
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    public boolean mEditMode;
    String mCameraPath;
    LinearLayout mPhotoList;
    TextView mEmptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sell_photos_layout, container, false);
        mEditMode = mActivity.mCurrentTab.compareTo("tab_sell_photos_identifier") != 0;

        ActionBar actionbar = mActivity.getSupportActionBar();
        // The sell tab has no ActionBar tabs; those of the profile tab may still be up.
        if (!mEditMode && actionbar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
            mActivity.mTabHack = true;
            actionbar.removeAllTabs();
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mActivity.mTabHack = false;
        }
        actionbar.setCustomView(mActivity.getLayoutInflater().inflate(R.layout.action_bar_layout, null, false));
        TextView title = (TextView) mActivity.findViewById(R.id.action_bar_title);
        title.setText("Photos");
        title.setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.button_chat_actionbar).setVisibility(View.GONE);

        ImageView leftButton = (ImageView) mActivity.findViewById(R.id.button_left_actionbar);
        TextView nextButton = (TextView) mActivity.findViewById(R.id.action_bar_button_save);
        if (mEditMode) {
            leftButton.setImageResource(R.drawable.back_arrow);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mActivity.onBackPressed();
                }
            });
            nextButton.setVisibility(View.GONE);
        }
        else {
            leftButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText("Next");
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToDetails();
                }
            });
        }
        mActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mEmptyText = (TextView) view.findViewById(R.id.sell_photos_empty_text);
        mPhotoList = (LinearLayout) view.findViewById(R.id.sell_photos_list);

        view.findViewById(R.id.sell_photos_camera).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        view.findViewById(R.id.sell_photos_gallery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker returns the chosen file's path in "single_path".
                startActivityForResult(new Intent("luminous.ACTION_PICK"), REQUEST_GALLERY);
            }
        });

        // CameraTutorialActivity clears the flag itself, so the tutorial is shown only once.
        SharedPreferences prefs = mActivity.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
        if (prefs.getBoolean("CAMERA_TUTORIAL_FLAG", true)) {
            startActivity(new Intent(mActivity, CameraTutorialActivity.class));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The details screen hides the tab bar; the sell tab's root shows it again.
        mActivity.mTabHost.getTabWidget().setVisibility(mEditMode ? View.GONE : View.VISIBLE);
        showPhotos();
    }

    /**
     * The item whose photos are shown. It is read from GlobalData every time, because the details
     * screen stores its own copy back there when it pauses.
     */
    private SellItItem getItem() {
        SellItItem item;
        if (mEditMode) {
            item = GlobalData.mEditItem;
        }
        else {
            if (GlobalData.mSellingItem == null) {
                GlobalData.mSellingItem = new SellItItem();
            }
            item = GlobalData.mSellingItem;
        }
        if (item.images == null) {
            item.images = new ArrayList<SellItItemImage>();
        }
        return item;
    }

    private void showPhotos() {
        if (mPhotoList == null) {
            return;
        }
        final SellItItem item = getItem();
        mPhotoList.removeAllViews();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        for (final SellItItemImage image : item.images) {
            View itemView = inflater.inflate(R.layout.sell_photos_item, mPhotoList, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.sell_photos_item_image);
            if (image.url.indexOf("http://") >= 0 || image.url.indexOf("https://") >= 0) {
                String url = image.thumb_url != null ? image.thumb_url : image.url;
                Picasso.with(mActivity).load(url).placeholder(R.drawable.placeholder)
                        .resize(240, 240).centerCrop().into(imageView);
            }
            else {
                Picasso.with(mActivity).load(new File(image.url)).placeholder(R.drawable.placeholder)
                        .resize(240, 240).centerCrop().into(imageView);
            }
            itemView.findViewById(R.id.sell_photos_item_remove).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    item.images.remove(image);
                    renumber(item);
                    showPhotos();
                }
            });
            mPhotoList.addView(itemView);
        }
        mEmptyText.setVisibility(item.images.isEmpty() ? View.VISIBLE : View.GONE);

        // The edit screen's " Photos (n)" ActionBar tab follows the count.
        ActionBar actionbar = mActivity.getSupportActionBar();
        if (mEditMode && actionbar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS && actionbar.getTabCount() > 0) {
            actionbar.getTabAt(0).setText(" Photos (" + item.images.size() + ")");
        }
    }

    /**
     * UploadService and SellItItem send the images by order from 0 to size-1, so the order is
     * kept equal to the position in the list.
     */
    private void renumber(SellItItem item) {
        for (int index = 0; index < item.images.size(); index++) {
            item.images.get(index).order = index;
        }
    }

    private void addPhoto(String path) {
        SellItItem item = getItem();
        SellItItemImage image = new SellItItemImage();
        image.url = path;
        item.images.add(image);
        renumber(item);
        showPhotos();
    }

    /**
     * The camera writes the photo to a new file in the Images folder on external storage, which
     * LaunchScreenActivity empties on every start.
     */
    private void takePhoto() {
        File imageDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Images");
        if (!imageDirectory.exists() && !imageDirectory.mkdirs()) {
            PopupHelper.showErrorPopup(mActivity, "The photo could not be saved.");
            return;
        }
        File imageFile = new File(imageDirectory, System.currentTimeMillis() + ".jpg");
        mCameraPath = imageFile.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            mCameraPath = null;
            PopupHelper.showErrorPopup(mActivity, "No camera app was found.");
        }
    }

    private void goToDetails() {
        if (getItem().images.isEmpty()) {
            PopupHelper.showErrorPopup(mActivity, "Please add at least one photo of your item.");
            return;
        }
        // SellItemDetailsFragment copies GlobalData.mSellingItem when the sell tab is current.
        mActivity.pushFragments("tab_sell_photos_identifier", new SellItemDetailsFragment(), false, true);
        mActivity.mTabStack.push("tab_sell_photos_identifier");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && mCameraPath != null) {
            // The file may exist but be empty: Android creates it when the intent is sent, and
            // some camera apps report success without writing it.
            File imageFile = new File(mCameraPath);
            if (resultCode == Activity.RESULT_OK && imageFile.length() > 0) {
                addPhoto(mCameraPath);
            }
            else {
                imageFile.delete();
            }
            mCameraPath = null;
        }
        else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("single_path");
            if (path != null && path.compareTo("") != 0) {
                addPhoto(path);
            }
        }
    }

    /**
     * In edit mode back leaves the item, as the edit details screen does: the ActionBar tabs go
     * and the profile tab's stack is popped. On the sell tab the default applies.
     */
    @Override
    public void onBackPressed() {
        if (mEditMode) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mActivity.popFragments();
        }
        else {
            super.onBackPressed();
        }
    }
}
