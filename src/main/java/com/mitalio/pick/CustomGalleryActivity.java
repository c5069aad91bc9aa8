/*
 * Fills a grid with every image the media store lists whose file still exists, newest first, and
 * returns the tapped image's path to the caller. loadImages runs once in onCreate, before the
 * adapter is attached, and builds the list that both the adapter and the click handler index by
 * grid position. The cancel button and the back key both go through onBackPressed, so each one
 * sets the cancelled result before finishing.
 */
package com.mitalio.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dortanix.sellit.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Picker for the action "luminous.ACTION_PICK": shows the device's images, newest first, and
 * returns RESULT_OK with the tapped image's absolute path in "single_path". Cancel and back
 * return RESULT_CANCELED.
 */
public class CustomGalleryActivity extends Activity {

    /**
     * Filled only by loadImages. A grid position is used as an index straight into this list, so
     * its order must not change while the grid is shown.
     */
    public ArrayList<CustomGallery> mImages = new ArrayList<CustomGallery>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_layout);

        findViewById(R.id.custom_gallery_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so that cancel sets the same result as the back key.
                onBackPressed();
            }
        });

        // The query runs synchronously on the main thread inside onCreate, so a large media store
        // delays the first frame.
        loadImages();

        GridView grid = (GridView) findViewById(R.id.custom_gallery_grid);
        // With no images the grid is hidden and the empty view is shown. The adapter below is
        // still attached, with a count of zero.
        if (mImages.isEmpty()) {
            grid.setVisibility(View.GONE);
            findViewById(R.id.custom_gallery_empty).setVisibility(View.VISIBLE);
        }
        grid.setAdapter(new GalleryAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is a valid index here because getItemId returns the position and the
                // list never changes after loading.
                CustomGallery item = mImages.get(position);
                Intent data = new Intent();
                data.putExtra("single_path", item.sdcardPath);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Reads the path of every image in the media store, newest first. Rows whose file is gone
     * are skipped.
     */
    private void loadImages() {
        // Only the file path column is read, and rows are sorted by DATE_ADDED descending so that
        // the newest images come first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // ContentResolver.query can return null, for example when the provider is unavailable. The
        // list then stays empty and the empty view is shown.
        if (cursor == null) {
            return;
        }
        try {
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                // Skips rows with no path and rows whose file was deleted but is still indexed, so
                // every item in the list points at an existing file.
                if (path != null && new File(path).exists()) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = path;
                    mImages.add(item);
                }
            }
        } finally {
            // Closed in finally so that the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    public class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused. Picasso cancels the earlier load into that view, so a
            // fast scroll does not show a stale image.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                // The parent is passed for its layout params only; false leaves attaching to the
                // GridView.
                image = (ImageView) getLayoutInflater().inflate(R.layout.custom_gallery_item, parent, false);
            }
            // Picasso decodes a downsampled copy off the UI thread.
            Picasso.with(CustomGalleryActivity.this).load(new File(mImages.get(position).sdcardPath))
                    .resize(200, 200).centerCrop().placeholder(R.drawable.placeholder).into(image);
            return image;
        }
    }
}
