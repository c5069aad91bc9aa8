package com.dortanix.sellit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dortanix.sellit.models.AddItemResponse;
import com.dortanix.sellit.models.ImageUploadResponse;
import com.dortanix.sellit.models.SellItItem;
import com.dortanix.sellit.models.SellItItemImage;
import com.dortanix.sellit.models.UpdateItemRequest;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MultipartResponse;
import com.dortanix.sellit.network.MyMultipartResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Uploads an item's local images one at a time and then posts the item to the server. Progress
 * goes out as local broadcasts with the action "com.dortanix.sellit.UPLOAD_PROGRESS". Only
 * mCurrentTask runs; other tasks wait in mUploadQueue.
 */
public class UploadService extends Service {

    private LocalBroadcastManager mBroadcaster;
    public Queue<UpdateItemTask> mUploadQueue;
    UpdateItemTask mCurrentTask;

    /**
     * A negative progress sends the broadcast with no extra, so receivers see only the action.
     */
    public void sendMessage(String message, int progress) {
        Intent intent = new Intent("com.dortanix.sellit.UPLOAD_PROGRESS");
        if(progress >= 0) intent.putExtra(message,progress);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * A null progress sends a bare broadcast, as the int overload does for negative values.
     */
    public void sendMessage(String message, String progress) {
        Intent intent = new Intent("com.dortanix.sellit.UPLOAD_PROGRESS");
        if(progress != null) intent.putExtra(message,progress);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * Only String, Boolean and Integer values are copied into the intent; values of any other type
     * are dropped.
     */
    public void sendMessage(HashMap<String, ?> params){
        Intent intent = new Intent("com.dortanix.sellit.UPLOAD_PROGRESS");
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }
            else if (entry.getValue() instanceof Boolean) {
                intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
            }
            else if (entry.getValue() instanceof Integer) {
                intent.putExtra(entry.getKey(), (Integer) entry.getValue());
            }
        }
        mBroadcaster.sendBroadcast(intent);
    }

    public UploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
// The service is being created
        mBroadcaster = LocalBroadcastManager.getInstance(this);
        // The queue has no capacity limit, so add never refuses a task.
        mUploadQueue = new LinkedBlockingQueue<UpdateItemTask>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
// The service is starting, due to a call to startService()
        SellItItem sellitItem = new SellItItem();
        // A missing or empty UPLOAD_ITEM skips enqueueing, but the same intent may still carry the
        // stop, retry or check flags handled below.
        if((intent.getStringExtra("UPLOAD_ITEM") != null) &&
                (intent.getStringExtra("UPLOAD_ITEM").compareTo("") != 0)) {
            sellitItem = (SellItItem) sellitItem.initWithString(intent.getStringExtra("UPLOAD_ITEM"));
            Boolean isNew = intent.getBooleanExtra("UPLOAD_IS_NEW",false);
            Boolean shareOnFacebook = intent.getBooleanExtra("UPLOAD_FACEBOOK_SHARE",false);
            mUploadQueue.add(new UpdateItemTask(sellitItem,isNew,shareOnFacebook));
            // A new task starts only when none is running; otherwise it waits in the queue.
            if(mCurrentTask == null){
                mCurrentTask = mUploadQueue.poll();
                advanceTask();
            }
        }
        // Stop cancels the upload in flight and drops the current task. Queued tasks are left in
        // place.
        boolean stopUploading = intent.getBooleanExtra("UPLOAD_PROGRESS_STOP",false);
        if(stopUploading){
            APICaller.cancelUploadTask();
            mCurrentTask = null;
            sendMessage("UPLOAD_PROGRESS_DONE", GlobalData.UPLOAD_RESULT_CANCELED);
        }
        // Retry resumes at mFileIndex, which advances only after a successful upload, so the
        // failed image is sent again. If no task is current, advanceTask does nothing.
        boolean retryUploading = intent.getBooleanExtra("UPLOAD_PROGRESS_RETRY", false);
        if(retryUploading){
            sendMessage("UPLOAD_PROGRESS_START",1);
            advanceTask();
        }
        // DONE 1 is broadcast only when no task is active; otherwise this request gets no reply.
        boolean checkProgress = intent.getBooleanExtra("UPLOAD_PROGRESS_CHECK_UPLOAD_FINISHED",false);
        if(checkProgress){
            if(mCurrentTask == null) {
                sendMessage("UPLOAD_PROGRESS_DONE", GlobalData.UPLOAD_RESULT_SUCCESS);
            }
        }
        // NOT_STICKY means the system does not restart the service with a null intent, which the
        // code above would dereference.
        return START_NOT_STICKY;
    }

    public void advanceTask() {
        if ((null != mCurrentTask) && mCurrentTask.mIsTaskActive) {
            if (mCurrentTask.mFileIndex >= mCurrentTask.mSellitItem.images.size()) {
                Log.d("SELL IT", "UPLOADING DONE!!!!!!!!!!!!!!!!!!!!!!!!!!");
                Log.d("SELL IT", "SELLIT ITEM IS: " + mCurrentTask.mSellitItem.toString());
                // Done uploading all files
                makeUpdateCall();
            } else {
                if((mCurrentTask.mSellitItem.images.get(mCurrentTask.mFileIndex).url.indexOf("http://") >= 0) ||
                        (mCurrentTask.mSellitItem.images.get(mCurrentTask.mFileIndex).url.indexOf("https://") >= 0)){
                    mCurrentTask.mFileIndex++;
                    advanceTask();
                }
                else {
                    sendMessage("UPLOAD_PROGRESS_START",1);
                    // Still have more files to upload
                    APICaller.uploadImage(mCurrentTask.mSellitItem.images.get(mCurrentTask.mFileIndex).url,
                            errorListener, listener, progListener);
                    // The thumbnail broadcast carries the local path of the image now uploading.
                    sendMessage("UPLOAD_PROGRESS_THUMB", mCurrentTask.mSellitItem.images.get(mCurrentTask.mFileIndex).url);
                    sendMessage("UPLOAD_PROGRESS_PERCENT",0);
                }
            }
        }
    }

    /**
     * Builds the image list as JSON, ordered by img.order from 0 to size-1. Images whose order
     * falls outside that range are left out. Local paths are cut to the part after the last '/'.
     * Example: "/sdcard/a.jpg" with order 1 and "/sdcard/b.jpg" with order 0 give
     * [{"order":"0","file":"b.jpg"},{"order":"1","file":"a.jpg"}].
     */
    private void makeUpdateCall() {
        String imagesstate = new String("[");
        for(int i=0; i<mCurrentTask.mSellitItem.images.size(); i++) {
            for(SellItItemImage img : mCurrentTask.mSellitItem.images){
                if(i == img.order){
                    String urlstring;
                    urlstring = new String(img.url);
                    if((img.url.indexOf("http://") < 0) && (img.url.indexOf("https://") < 0)){
                        urlstring = img.url.substring(img.url.lastIndexOf('/') + 1);
                    }
                    imagesstate += (imagesstate.equals("[") ? "{\"order\":\"" + img.order + "\"" :
                            ",{\"order\":\"" + img.order + "\"");
                    imagesstate += ",\"file\":\"" + urlstring + "\"}";
                }
            }
        }
        imagesstate += "]";
        Log.d("SELL IT","IMAGESTATE= "+ imagesstate);
        UpdateItemRequest request = new UpdateItemRequest(mCurrentTask.mSellitItem, imagesstate);

        // New and existing items use the same request and listener and differ only in endpoint.
        if(mCurrentTask.mIsNewItem){
            APICaller.MakeNewAPICall(UploadService.this,
                    GlobalData.BASE_URL + "item/add_item_with_uploaded_images",
                    SellItApplication.ConnectionMethod.POST,
                    request, mUpdateItemResponseListener);
        }else {
            APICaller.MakeNewAPICall(UploadService.this,
                    GlobalData.BASE_URL + "item/update_item_with_uploaded_images",
                    SellItApplication.ConnectionMethod.POST,
                    request, mUpdateItemResponseListener);
        }
    }

    /**
     * Responses that arrive after a stop has cleared mCurrentTask are ignored. Every branch clears
     * the task and then starts the next queued one, so a later check reports done once the queue
     * is empty. DONE is 3 for invisible items and 1 otherwise. ERROR is 2 for 401 and 1 for other
     * statuses.
     */
    MyMultipartResponseListener mUpdateItemResponseListener = new MyMultipartResponseListener() {

        @Override
        public void onTransactionDone(int statusCode, String response) {
            if(mCurrentTask != null) {
                Log.d("SELL IT", mCurrentTask.mIsNewItem ? "RESPONSE FROM SAVE ITEM= " + response :
                        "RESPONSE FROM UPDATE ITEM=" + response);
                AddItemResponse additemresponse = new AddItemResponse();

                if (statusCode == 200) {
                    additemresponse = (AddItemResponse) additemresponse.initWithString(response);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    if(mCurrentTask.mSellitItem.status.compareTo("invisible") == 0) {
                        params.put("UPLOAD_PROGRESS_DONE", GlobalData.UPLOAD_RESULT_INVISIBLE);
                    }
                    else {
                        params.put("UPLOAD_PROGRESS_DONE", GlobalData.UPLOAD_RESULT_SUCCESS);
                    }
                    // Falls back to the locally held item when the response carries no item.
                    if((additemresponse != null) && (additemresponse.data != null) && (additemresponse.data.item != null)) {
                        params.put("UPLOAD_PROGRESS_FINISHED_ITEM", additemresponse.data.item.toString());
                    }
                    else {
                        params.put("UPLOAD_PROGRESS_FINISHED_ITEM", mCurrentTask.mSellitItem.toString());
                    }

                    // Sharing is requested only for items that are not invisible.
                    if(mCurrentTask.mShareOnFacebook && (mCurrentTask.mSellitItem.status.compareTo("invisible") != 0)) {
                        params.put("UPLOAD_PROGRESS_SHARE_FACEBOOK",true);
                    }
                    if(mCurrentTask.mIsNewItem) {
                        params.put("UPLOAD_PROGRESS_NEW_ITEM_POSTED",true);
                    }
                    // Cleared before broadcasting, so a receiver that immediately sends a check
                    // gets DONE unless a queued task has started meanwhile.
                    mCurrentTask = null;
                    sendMessage(params);
                }
                else if(statusCode == 401) {
                    mCurrentTask = null;
                    sendMessage("UPLOAD_PROGRESS_ERROR",2);
                }
                else {
                    mCurrentTask = null;
                    sendMessage("UPLOAD_PROGRESS_ERROR",1);
                }
                // The next queued task, if any, starts once this one has finished or failed.
                mCurrentTask = mUploadQueue.poll();
                advanceTask();
            }
        }
    };

    /**
     * On 200 with image data, the local path is replaced by the server URL. That lets advanceTask
     * skip this image on a retry, and the URL is sent whole in the final update. A non-200 status,
     * or a 200 without image data, broadcasts an error and leaves mFileIndex unchanged.
     */
    Response.Listener<MultipartResponse> listener = new Response.Listener<MultipartResponse>() {

        @Override
        public void onResponse(MultipartResponse retLoad) {
            Log.d("SELL IT","RESPONSE FROM IMAGE UPLOAD: STATUS CODE: " + retLoad.statusCode +
                    "Response= " + retLoad.response.toString());
            if(retLoad.statusCode == 200) {
                ImageUploadResponse imgUploadResponse = new ImageUploadResponse();
                imgUploadResponse = (ImageUploadResponse) imgUploadResponse.initWithString(retLoad.response);
                if((imgUploadResponse != null) && (imgUploadResponse.data != null)
                        && (imgUploadResponse.data.image != null)){
                    mCurrentTask.mSellitItem.images.get(mCurrentTask.mFileIndex).url =
                            imgUploadResponse.data.image.image_url;
                    mCurrentTask.mFileIndex++;
                    advanceTask();
                }
                else {
                    sendMessage("UPLOAD_PROGRESS_ERROR",1);
                }
            }
            else {
                sendMessage("UPLOAD_PROGRESS_ERROR",1);
            }
        }
    };

    //Error listener for uploading the image files
    Response.ErrorListener errorListener = new Response.ErrorListener() {

        // Failures are logged and broadcast as ERROR 1, as a non-200 status is; the task stays
        // current, so a retry sends the image again. The outer catch also absorbs a null
        // networkResponse.
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                String res = null;
                VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                try {
                    res = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // can get more details such as response.headers
                } catch (UnsupportedEncodingException e) {
                    res = new String(error.networkResponse.data);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            sendMessage("UPLOAD_PROGRESS_ERROR",1);
        }
    };

    public interface UploadProgressListener {
        public void transferred(long num, int progress);
    }

    /**
     * Forwards transfer progress as UPLOAD_PROGRESS_PERCENT.
     */
    UploadProgressListener progListener = new UploadProgressListener() {

        @Override
        public void transferred(long num, int progress) {
            sendMessage("UPLOAD_PROGRESS_PERCENT",progress);
        }
    };


    @Override
    public void onDestroy() {
// The service is no longer used and is being destroyed
    }
}
