/*
 * Static helpers that send this app's HTTP calls through a shared Volley queue and report each
 * outcome as an integer status plus a response string to a MyMultipartResponseListener. The
 * low-level senders build multipart, GET-style, delete and PUT requests, each with no retries. The
 * chat helpers wrap those senders, update shared chat state in GlobalData (blocked users, cached
 * conversations) or ChatDataSource, and announce changes with local broadcasts. Image uploads run
 * outside Volley, on an AsyncTask with Apache HttpClient, and pass byte-level progress to an
 * optional listener.
 */
package com.dortanix.sellit.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dortanix.sellit.ChatDataSource;
import com.dortanix.sellit.EventTrackingHelper;
import com.dortanix.sellit.GlobalData;
import com.dortanix.sellit.PopupHelper;
import com.dortanix.sellit.R;
import com.dortanix.sellit.SellItApplication;
import com.dortanix.sellit.UploadService;
import com.dortanix.sellit.Utils;
import com.dortanix.sellit.models.BaseAPIRequest;
import com.dortanix.sellit.models.GetBlacklistResponse;
import com.dortanix.sellit.models.GetConversationsResponse;
import com.dortanix.sellit.models.GetMessagesResponse;
import com.dortanix.sellit.models.SellitConversation;
import com.dortanix.sellit.models.SellitMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds no instance state; the only field it owns is the static handle to the most recent upload
 * task, while chat caches live in GlobalData and are written from Volley response callbacks.
 */
public class APICaller {

    /**
     * Returns true whenever the system reports any active network, without asking whether that
     * network is actually connected, so a false result only means there is no active network at
     * all.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null)
            return true;
        return false;
    }

    /**
     * Callers that need a different per-attempt timeout use the overload below.
     */
    public static void MakeNewAPICall(final Context context, final String apiMethod,
                                      SellItApplication.ConnectionMethod connMethod, final BaseAPIRequest params,
                                      final MyMultipartResponseListener responseHandler) {
        // The default timeout is GlobalData.TIMEOUT, 30 seconds, for a single attempt.
        MakeNewAPICall(context, apiMethod, connMethod, params, responseHandler, GlobalData.TIMEOUT);
    }

    /**
     * Sends a multipart request carrying params and no files, then routes success and failure to
     * responseHandler as a (status, text) pair; the timeout is in milliseconds and covers the
     * single attempt made.
     */
    public static void MakeNewAPICall(final Context context, final String apiMethod,
                                      SellItApplication.ConnectionMethod connMethod, final BaseAPIRequest params,
                                      final MyMultipartResponseListener responseHandler, int timeout) {
        // The offline check applies only when context is an Activity, because the popup needs one;
        // for any other context the request is queued anyway and Volley's error path reports the
        // failure.
        if (!isNetworkConnected(context) && context instanceof Activity) {
            PopupHelper.showErrorPopup(((Activity) context), context.getResources().getString(R.string.no_internet));
            // 1111 is this method's own status for the offline case, so callers can tell it apart
            // from real HTTP codes and from the -1 used for transport errors.
            responseHandler.onTransactionDone(1111,"NO INTERNET CONNECTION");
            return;
        }
        Log.i("SELL IT", "CALL METHOD: " + apiMethod + " with params: " + params.toString());
        // A null file list makes this a plain parameter request; MakeAPICallWithFiles builds the
        // same request type but passes its file paths.
        MultipartRequest request = new MultipartRequest(apiMethod, new Response.Listener<MultipartResponse>() {
            @Override
            public void onResponse(MultipartResponse response) {
                Log.i("SELL IT", response.toString());
                Log.i("SELL IT", "RESPONSE FROM: " + apiMethod + "statuscode: " + response.statusCode + " response: " + response.response);
                responseHandler.onTransactionDone(response.statusCode, response.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                String errorMessage = null;
                // Decodes the error body with the charset named in the response headers; if that
                // charset is not supported, the next catch falls back to the platform default.
                try {
                    errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                } catch (UnsupportedEncodingException e) {
                    errorMessage = new String(error.networkResponse.data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (error != null) {
                        errorMessage = error.toString();
                    }
                }

                // Ensures the listener never gets a null message, even when error itself was null.
                if (errorMessage == null) {
                    errorMessage = "Unknown Connection Error";
                }

                // A server reply keeps its HTTP status, for example 404 with the server's body
                // text; a failure with no reply is reported as -1.
                if (error != null && error.networkResponse != null) {
                    responseHandler.onTransactionDone(error.networkResponse.statusCode, errorMessage);
                } else {
                    responseHandler.onTransactionDone(-1, errorMessage);
                }
            }
        }, null, params);
        // DefaultRetryPolicy(timeout, 0, 1) allows one attempt and no retries, so a timeout goes
        // straight to the error listener and the backoff multiplier never applies.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout,
                0,
                1));

        // Queueing is the last step, so the request is only sent once its listeners and retry
        // policy are set.
        GlobalData.getInstance().addToRequestQueue(request);
    }

    /**
     * Same flow as MakeNewAPICall, but it attaches the given file paths to the multipart body and
     * always uses GlobalData.TIMEOUT.
     */
    public static void MakeAPICallWithFiles(final Context context, final String apiMethod,
                                            SellItApplication.ConnectionMethod connMethod, final BaseAPIRequest params,
                                            final MyMultipartResponseListener responseHandler, ArrayList<String> files) {
        // Unlike MakeNewAPICall, the offline return here never calls responseHandler, so callers
        // waiting for a callback get none.
        if (!isNetworkConnected(context) && context instanceof Activity) {
            PopupHelper.showErrorPopup(((Activity) context), context.getResources().getString(R.string.no_internet));
            return;
        }
        Log.d("SELL IT", "CALL METHOD: " + apiMethod + " with params: " + params.toString());
        MultipartRequest request = new MultipartRequest(apiMethod, new Response.Listener<MultipartResponse>() {
            @Override
            public void onResponse(MultipartResponse response) {
                Log.d("SELL IT", response.toString());
                responseHandler.onTransactionDone(response.statusCode, response.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The outer try turns any failure while reading the error, including a null
                // networkResponse, into status -1 with the fixed text "Connection error".
                try {
                    VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    responseHandler.onTransactionDone(error.networkResponse.statusCode, errorMessage);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseHandler.onTransactionDone(-1, "Connection error");
                }
            }
        }, files, params);
        // This system property is process-wide and stops HttpURLConnection from reusing
        // connections, so it affects every later request in the app, not just this upload.
        System.setProperty("http.keepAlive", "false");
        request.setRetryPolicy(new DefaultRetryPolicy(GlobalData.TIMEOUT,
                0,
                1));

        GlobalData.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends a DeleteRequest built from apiMethodUrl with params encoded into the query string; the
     * result and error handling match executeGet.
     */
    public static void executeDelete(final Context context, String apiMethodUrl, final BaseAPIRequest params, final MyMultipartResponseListener responseHandler) {
        if (params != null) {
            // For params {party=5, item=9} the URL becomes "...?party=5&item=9&". Pairs with null
            // values are skipped, values are appended exactly as given, and the trailing '&' is
            // kept.
            apiMethodUrl += "?";
            for (NameValuePair nvp : params.getNameValuePairList()) {
                if (nvp.getValue() != null) {
                    apiMethodUrl += (nvp.getName() + "=" + nvp.getValue() + "&");
                }
            }
        }
        Log.d("SELL IT", "CALL METHOD: " + apiMethodUrl + " with params: " + params.toString());
        // The URL is built and logged before the offline check, so an offline call from an
        // Activity still logs the full URL before returning without a callback.
        if (!isNetworkConnected(context) && context instanceof Activity) {
            PopupHelper.showErrorPopup(((Activity) context), context.getResources().getString(R.string.no_internet));
            return;
        }
        DeleteRequest request = new DeleteRequest(Request.Method.GET, apiMethodUrl, new Response.Listener<MultipartResponse>() {
            @Override
            public void onResponse(MultipartResponse response) {
                Log.d("SELL IT", response.toString());
                responseHandler.onTransactionDone(response.statusCode, response.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    responseHandler.onTransactionDone(error.networkResponse.statusCode, errorMessage);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseHandler.onTransactionDone(-1, "Connection error");
                }
            }
        });
        // As in the other senders, the request gets one attempt at GlobalData.TIMEOUT with no
        // retries.
        request.setRetryPolicy(new DefaultRetryPolicy(GlobalData.TIMEOUT,
                0,
                1));
        GlobalData.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds a query-string URL from params and sends a GetRequest, reporting either the server
     * status and body or -1 with "Connection error".
     */
    public static void executeGet(final Context context, String apiMethodUrl, final BaseAPIRequest params, final MyMultipartResponseListener responseHandler) {
        if (params != null) {
            // For offset=0 and limit=20 the URL ends in "?offset=0&limit=20&". An empty pair list
            // still adds "?", giving "...blacklist?", and a null params adds nothing.
            apiMethodUrl += "?";
            for (NameValuePair nvp : params.getNameValuePairList()) {
                if (nvp.getValue() != null) {
                    apiMethodUrl += (nvp.getName() + "=" + nvp.getValue() + "&");
                }
            }
        }
        Log.d("SELL IT", "CALL METHOD: " + apiMethodUrl);
        // As elsewhere, offline handling only happens for an Activity context, and there the
        // listener is not called.
        if (!isNetworkConnected(context) && context instanceof Activity) {
            PopupHelper.showErrorPopup(((Activity) context), context.getResources().getString(R.string.no_internet));
            return;
        }
        GetRequest request = new GetRequest(Request.Method.GET, apiMethodUrl, new Response.Listener<MultipartResponse>() {
            @Override
            public void onResponse(MultipartResponse response) {
                Log.d("SELL IT", response.toString());
                responseHandler.onTransactionDone(response.statusCode, response.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    responseHandler.onTransactionDone(error.networkResponse.statusCode, errorMessage);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseHandler.onTransactionDone(-1, "Connection error");
                }
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(GlobalData.TIMEOUT,
                0,
                1));
        GlobalData.getInstance().addToRequestQueue(request);
    }

    /**
     * Unlike the other senders, params arrives already serialized and is handed to PutRequest
     * as-is; only this raw string appears in the log.
     */
    public static void executePut(final Context context, String apiMethodUrl, String params,
                                  final MyMultipartResponseListener responseHandler) {
        Log.d("SELL IT", "CALL METHOD: " + apiMethodUrl + " with params: " + params.toString());
        if (!isNetworkConnected(context) && context instanceof Activity) {
            PopupHelper.showErrorPopup(((Activity) context), context.getResources().getString(R.string.no_internet));
            return;
        }
        PutRequest request = new PutRequest(apiMethodUrl, new Response.Listener<MultipartResponse>() {
            @Override
            public void onResponse(MultipartResponse response) {
                Log.d("SELL IT", response.toString());
                responseHandler.onTransactionDone(response.statusCode, response.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    VolleyLog.d("SELL IT", "Error: " + error.getMessage());
                    String errorMessage = null;
                    try {
                        errorMessage = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    responseHandler.onTransactionDone(error.networkResponse.statusCode, errorMessage);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    responseHandler.onTransactionDone(-1, "Connection error");
                }
            }
        }, params);
        request.setRetryPolicy(new DefaultRetryPolicy(GlobalData.TIMEOUT,
                0,
                1));
        GlobalData.getInstance().addToRequestQueue(request);
    }

    /**
     * Asks the server to blacklist userId; on 200 the id is added to the shared blocked set, and
     * on any other status a failure broadcast is sent and the error is tracked.
     */
    public static void blockUser(final Context context, final long userId) {
        // The user id goes in the query string, while the PUT body is the toString of a request
        // whose pair list is empty.
        final String url = GlobalData.BASE_JAVA_URL + "chat/blacklist?userId=" + userId;
        final BaseAPIRequest request = new BaseAPIRequest() {
            @Override
            public ArrayList<NameValuePair> getNameValuePairList() {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                return nameValuePairs;
            }
        };

        MyMultipartResponseListener listener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                // The intent is built before the switch so both branches send the same action and
                // differ only in the BLOCK_SUCCESS extra, which receivers read to tell the two
                // outcomes apart.
                Intent intent = new Intent("com.dortanix.sellit.NEW_MESSAGE_BROADCAST");
                switch (statusCode) {
                    case 200:
                        GlobalData.mBlockedUsers.add(userId);
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        intent.putExtra("BLOCK_SUCCESS", true);
                        broadcaster.sendBroadcast(intent);
                        break;
                    default:
                        broadcaster = LocalBroadcastManager.getInstance(context);
                        intent.putExtra("BLOCK_SUCCESS", false);
                        broadcaster.sendBroadcast(intent);
                        // Server errors are tracked under the "ChatError" category with the URL,
                        // the reply text and the serialized request, so they can be matched to the
                        // call.
                        EventTrackingHelper.trackServerError(context, url, "ChatError", result, request.toString());
                        break;
                }
            }
        };
        // Returns right away; the local cache and broadcasts are updated later in the listener on
        // the Volley response thread.
        executePut(context, url, request.toString(), listener);
    }

    /**
     * Removes userId from the server blacklist by sending userId as a query parameter through
     * executeDelete.
     */
    public static void unBlockUser(final Context context, final long userId) {
        final String url = GlobalData.BASE_JAVA_URL + "chat/blacklist";
        final BaseAPIRequest request = new BaseAPIRequest() {
            @Override
            public ArrayList<NameValuePair> getNameValuePairList() {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("userId", "" + userId));
                return nameValuePairs;
            }
        };

        MyMultipartResponseListener listener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                switch (statusCode) {
                    case 200:
                        // The shared set is only changed once the server confirms with 200, so a
                        // failed call leaves the local state unchanged.
                        GlobalData.mBlockedUsers.remove(userId);
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent("com.dortanix.sellit.NEW_MESSAGE_BROADCAST");
                        broadcaster.sendBroadcast(intent);
                        break;
                    // Failures are tracked but not broadcast, so receivers only hear about a
                    // successful unblock.
                    default:
                        EventTrackingHelper.trackServerError(context, url, "ChatError", result, request.toString());
                        break;
                }
            }
        };

        executeDelete(context, url, request, listener);

    }


    /**
     * Fetches the whole blacklist; a non-null listener takes over result handling and the default
     * handler below is skipped.
     */
    public static void getUserBlacklist(final Context context, MyMultipartResponseListener listener) {
        final String url = GlobalData.BASE_JAVA_URL + "chat/blacklist";
        final BaseAPIRequest request = new BaseAPIRequest() {
            @Override
            public ArrayList<NameValuePair> getNameValuePairList() {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                return nameValuePairs;
            }
        };

        MyMultipartResponseListener defaultListener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                switch (statusCode) {
                    case 200:
                        GetBlacklistResponse resp = new GetBlacklistResponse();
                        if (result != null) {
                            resp = (GetBlacklistResponse) resp.initWithString(result);
                            // Replaces the shared collection outright with the server's list
                            // instead of merging, so ids missing from the reply are dropped
                            // locally.
                            GlobalData.mBlockedUsers = resp.blockedUsers;
                            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                            Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                            broadcaster.sendBroadcast(intent);
                        }
                        break;
                    default:
                        EventTrackingHelper.trackServerError(context, url, "ChatError", result, request.toString());
                        break;
                }
            }
        };
        // The default handler is chosen only when the caller passes null, so a custom listener
        // must update GlobalData itself if it needs to.
        executeGet(context, url, request, listener == null ? defaultListener : listener);

    }

    /**
     * Deletes the conversation with party about itemId on the server; on 200 it drops the cached
     * entry and broadcasts a list refresh, and any other status is ignored with no tracking or
     * broadcast.
     */
    public static void deleteConversation(final Context context, final long party, final long itemId) {
        final String url = GlobalData.BASE_JAVA_URL + "chat/conversations";
        final BaseAPIRequest request = new BaseAPIRequest() {
            @Override
            public ArrayList<NameValuePair> getNameValuePairList() {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("party", "" + party));
                nameValuePairs.add(new BasicNameValuePair("item", "" + itemId));
                return nameValuePairs;
            }
        };

        MyMultipartResponseListener listener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                switch (statusCode) {
                    case 200:
                        // The cache key comes from the current user's id, the other party and the
                        // item, so GlobalData.mCurrentUser must be set before a delete succeeds,
                        // or this line throws.
                        GlobalData.mConversations.remove(ChatDataSource.generateConversationUniqueKey(GlobalData.mCurrentUser.id, party, itemId));
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                        broadcaster.sendBroadcast(intent);
                        break;
                    default:
                        break;
                }
            }
        };

        executeDelete(context, url, request, listener);
    }

    /**
     * Fetches one page of conversations (offset, limit), merges it into the shared cache, and
     * broadcasts how many arrived and where the next page starts.
     */
    public static void getConversations(final Context context, final int offset, final int limit, MyMultipartResponseListener listener) {
        final String url = GlobalData.BASE_JAVA_URL + "chat/conversations";
        final BaseAPIRequest request = new BaseAPIRequest() {
            @Override
            public ArrayList<NameValuePair> getNameValuePairList() {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("offset", offset + ""));
                nameValuePairs.add(new BasicNameValuePair("limit", limit + ""));
                return nameValuePairs;
            }
        };

        MyMultipartResponseListener defaultListener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                Log.d("SELL IT", "REQUEST PARAMS: " + request.toString());
                switch (statusCode) {
                    case 200:
                        if (result != null) {
                            GetConversationsResponse resp = new GetConversationsResponse();
                            resp = (GetConversationsResponse) resp.initWithString(result);
                            ArrayList<SellitConversation> conversations = resp.conversations;
                            if (conversations != null) {

                                // Each conversation is stored under a key built from its last
                                // message's recipient, sender and item, so a reply for an existing
                                // key replaces that entry instead of adding a new one.
                                for (SellitConversation con : conversations) {
                                    String key = ChatDataSource.generateConversationUniqueKey(con.lastMessageToId, con.lastMessageFromId, con.itemId);
                                    GlobalData.mConversations.put(key, con);
                                }
                                // The cached flag is set after any non-null page, including an
                                // empty one.
                                GlobalData.mConversationsCached = true;
                                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                                Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                                intent.putExtra("CONVERSATION_FETCHED_SUCCESS", true);
                                intent.putExtra("CONVERSATIONS_FETCHED_COUNT", conversations.size());
                                // The next offset is offset + limit no matter how many arrived:
                                // offset 20 with limit 20 reports 40 even if only 7 conversations
                                // came back, so receivers use the fetched count to spot the last
                                // page.
                                intent.putExtra("CONVERSATIONS_OFFSET", offset + limit);
                                broadcaster.sendBroadcast(intent);
                                Utils.cacheProfileImageUrls(context);
                            } else {
                                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                                Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                                intent.putExtra("CONVERSATION_FETCHED_SUCCESS", false);
                                broadcaster.sendBroadcast(intent);
                            }
                        }
                        break;
                    default:
                        // Any non-200 status, including -1 for transport errors and 1111 for
                        // offline, leads to a failure broadcast and a tracked error.
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent("com.dortanix.sellit.CONVERSATION_LIST");
                        intent.putExtra("CONVERSATION_FETCHED_SUCCESS", false);
                        broadcaster.sendBroadcast(intent);
                        EventTrackingHelper.trackServerError(context, GlobalData.BASE_JAVA_URL + "chat/conversations", "ChatError", result, request.toString());
                        break;
                }
            }
        };
        executeGet(context, url, request, listener == null ? defaultListener : listener);

    }

    /**
     * Fetches messages for the caller-built request and stores each one through ChatDataSource;
     * broadcasts are sent only on failure, so any success notice has to come from the storage
     * layer.
     */
    public static void getMessages(final Context context, final BaseAPIRequest request, MyMultipartResponseListener listener) {
        final String url = GlobalData.BASE_JAVA_URL + "chat/messages";
        MyMultipartResponseListener defaultListener = new MyMultipartResponseListener() {
            @Override
            public void onTransactionDone(int statusCode, String result) {
                Log.d("SELL IT", "RESULT FROM " + url + " : " + result);
                switch (statusCode) {
                    case 200:
                        if (result != null) {
                            GetMessagesResponse resp = new GetMessagesResponse();
                            resp = (GetMessagesResponse) resp.initWithString(result);
                            ArrayList<SellitMessage> messages = resp.messages;
                            if (messages != null) {
                                // Messages are stored one at a time in the order the server
                                // returned them, and profile image URLs are refreshed once after
                                // the whole batch.
                                for (SellitMessage m : messages) {
                                    ChatDataSource.storeMessage(context, m);
                                }
                                Utils.cacheProfileImageUrls(context);
                            }
                        } else {
                            EventTrackingHelper.trackServerError(context, GlobalData.BASE_JAVA_URL + "chat/messages", "ChatError", result, request.toString());
                            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                            Intent intent = new Intent("com.dortanix.sellit.NEW_MESSAGE_BROADCAST");
                            intent.putExtra("NEW_MESSAGE_BROADCAST_SUCCESS", false);
                            broadcaster.sendBroadcast(intent);
                        }
                        break;
                    default:
                        EventTrackingHelper.trackServerError(context, GlobalData.BASE_JAVA_URL + "chat/messages", "ChatError", result, request.toString());
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent("com.dortanix.sellit.NEW_MESSAGE_BROADCAST");
                        intent.putExtra("NEW_MESSAGE_BROADCAST_SUCCESS", false);
                        broadcaster.sendBroadcast(intent);
                        break;
                }
            }
        };
        executeGet(context, url, request, listener == null ? defaultListener : listener);
    }

    /**
     * Holds only the most recently started upload; starting a new one overwrites this reference,
     * so cancelUploadTask can only reach the latest task.
     */
    public static UploadFileToServer mUploadTask;

    /**
     * Uploading the file to server
     */
    public static void uploadImage(String filePath, Response.ErrorListener errorListener,
                                   final Response.Listener<MultipartResponse> listener,
                                   final UploadService.UploadProgressListener progressListener) {
        // Starts an upload of the file at filePath to the item-image endpoint on an AsyncTask and
        // returns at once; errorListener is accepted but the outcome, including failures, reaches
        // listener.
        Log.d("SELL IT", "UPLOADING IMAGE: " + filePath);
        mUploadTask = new UploadFileToServer(GlobalData.BASE_URL + "item/uploaditemimage",
                filePath, listener, progressListener);
        mUploadTask.execute();
    }

    /**
     * Asks the latest upload to stop; cancel(true) also interrupts the background thread. It does
     * nothing if no upload has been started.
     */
    public static void cancelUploadTask() {
        if (mUploadTask != null) {
            mUploadTask.cancel(true);
        }
    }

    /**
     * Runs one multipart POST on AsyncTask's background thread and converts the result into a
     * MultipartResponse for the listener on the main thread.
     */
    private static class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        public String mUrl;
        public String filePath;
        public Response.Listener<MultipartResponse> mListener;
        public UploadService.UploadProgressListener mProgressListener;
        /**
         * Full body size in bytes, set before the request runs so progress callbacks can turn byte
         * counts into a percentage.
         */
        long totalSize;
        /**
         * HTTP status of the upload; it stays 0 when an exception happens before a response
         * arrives, which is what the listener then sees.
         */
        int statusCode;

        public UploadFileToServer(String url, String filePath,
                                  Response.Listener<MultipartResponse> listener, UploadService.UploadProgressListener progressListener) {
            mUrl = url;
            this.filePath = filePath;
            this.mListener = listener;
            this.mProgressListener = progressListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }



        /**
         * All network work happens here, off the main thread; the returned string becomes
         * onPostExecute's argument.
         */
        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        /**
         * Builds the multipart body with one "image" file part, posts it, and returns either the
         * response body on 200, a message with the status code, or the exception text; it never
         * throws.
         */
        @SuppressWarnings("deprecation")
        private String uploadFile() {
            String responseString = null;

            // A new client is made for each upload, so no connection state is shared between
            // uploads.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(mUrl);

            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                Log.v("SELL IT", "Uploaded: " + num + " bytes");
                                // Progress is num / totalSize * 100, truncated: 512 of 2048 bytes
                                // gives 25. It is reported from the background thread that writes
                                // the body.
                                if (mProgressListener != null) {
                                    mProgressListener.transferred(num, (int) (((float) num / totalSize) * 100));
                                }
                            }
                        });

                File sourceFile = new File(filePath);

                // Adding file data to http body
                entity.addPart("image", new FileBody(sourceFile));

                // The body's length is read after the file part is added and before execution, so
                // callbacks never divide by the initial zero.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity responseEntity = response.getEntity();
                // Only status 200 has its body read; any other code yields a fixed message, while
                // statusCode still holds the real value for onPostExecute.
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(responseEntity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }

            } catch (ClientProtocolException e) {
                // Protocol and I/O failures, including a missing file, become the exception's text
                // as the result, with statusCode left unchanged.
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }
            // The "Canceled" text replaces any result, but a cancelled AsyncTask passes it to
            // onCancelled instead of onPostExecute, so listener is not told.
            if (isCancelled()) {
                responseString = "Canceled";
            }
            return responseString;

        }

        /**
         * Runs on the main thread after a completed upload and always calls mListener, so
         * mListener must not be null.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("SELL IT", "Response from server: " + result);
            MultipartResponse response = new MultipartResponse();
            // The status comes from the field set in the background; AsyncTask makes that write
            // visible here.
            response.statusCode = statusCode;
            response.response = result;
            mListener.onResponse(response);
            super.onPostExecute(result);
        }

    }
}
