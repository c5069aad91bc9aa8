/*
 * Builds and shows the app's modal dialogs through static helpers that each create a title-less
 * Dialog in the given Activity's theme, wire buttons that dismiss it, and turn off dismissal by
 * touching outside. The email-confirmation dialogs chain together: the confirm popup's edit button
 * opens the change-email dialog, and both that dialog and the resend button call changeEmail.
 * changeEmail posts to the server; on a 200 it updates the shared current user's email and reopens
 * the confirm popup, and otherwise it may show an error popup. The item-posted and rate dialogs
 * share a counter in the app's private preferences under RATE_APP_COUNT. Showing the rate prompt
 * increments it, rating or declining sets it to 3, and the prompt is offered only while it is
 * below 3.
 */
package com.dortanix.sellit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.http.HttpStatus;

import com.dortanix.sellit.SellItApplication.ConnectionMethod;
import com.dortanix.sellit.models.ChangeEmailRequest;
import com.dortanix.sellit.models.ChangeEmailResponse;
import com.dortanix.sellit.network.APICaller;
import com.dortanix.sellit.network.MyMultipartResponseListener;

/**
 * Stateless holder of static dialog builders; all state lives in GlobalData and SharedPreferences.
 */
public class PopupHelper {
	
	
	/**
	 * Wraps its work in runOnUiThread, so it can be called from a network callback such as
	 * changeEmail's response listener; the title is always "Sorry" and message is shown as given.
	 */
	public static void showErrorPopup(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("SELL IT","SHOW ERROR!!!!!!!!!!!!!!!!");
				final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alertDialog.setContentView(R.layout.dialog_layout);
				
				TextView title = (TextView) alertDialog.findViewById(R.id.dialog_title);
				TextView messageView = (TextView) alertDialog.findViewById(R.id.dialog_message);
				title.setText("Sorry");
				messageView.setText(message);
				
				// The one-button row is made visible explicitly; showItemPosted reuses
				// dialog_layout and performs the same step.
				LinearLayout buttonLayout = (LinearLayout) alertDialog.findViewById(R.id.dialog_one_button_layout);
				buttonLayout.setVisibility(View.VISIBLE);
				
				Button button = (Button) alertDialog.findViewById(R.id.dialog_button);
				button.setText("OK");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();	
					}
				});
				
				// Only outside touches are blocked here; setCancelable is not called, so the
				// Dialog default still lets the back key close it.
				alertDialog.setCanceledOnTouchOutside(false);
				
				alertDialog.show();
			}
		});
	}

	
	
	/**
	 * Reads GlobalData.mCurrentUser.email to show where the confirmation went, so a current user
	 * must be set before calling; the dialog is returned so the caller can dismiss it.
	 */
	public static Dialog showConfirmPopup(final Activity activity) {
				final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alertDialog.setContentView(R.layout.confirm_layout);
				
				TextView textEmail = (TextView) alertDialog.findViewById(R.id.confirm_email_instruction_text2);
				textEmail.setText(GlobalData.mCurrentUser.email);
				
				View editEmail = alertDialog.findViewById(R.id.confirm_email_edit_button);
				editEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						// Dismissed before showChangeEmail runs so the two dialogs never stack.
						alertDialog.dismiss();
						
						showChangeEmail(activity);
					}
				});
				
				View close = alertDialog.findViewById(R.id.close_confirm_image);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						alertDialog.dismiss();
					}
				});
				
				View resend = alertDialog.findViewById(R.id.confirm_email_resend_button);
				resend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						alertDialog.dismiss();
						
						// Resending goes through changeEmail with the unchanged address, so a 200
						// reply reopens this same popup.
						changeEmail(activity, GlobalData.mCurrentUser.email);
					}
				});
				
				alertDialog.setCanceledOnTouchOutside(false);
				// Window attributes are fetched, edited and written back, since changing the
				// returned object alone does not restyle the window; 0.25 gives a lighter
				// background dim.
				LayoutParams lp = alertDialog.getWindow().getAttributes();
				lp.dimAmount = 0.25f;
				alertDialog.getWindow().setAttributes(lp);

				alertDialog.show();

				return alertDialog;			
	}
	
	/**
	 * Same structure as showRegisteredPopup with a different layout; both views it finds use the
	 * registered popup's ids, and each only dismisses.
	 */
	public static Dialog showSMSConfirmedPopup(final Activity activity) {
		final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.congratulations_sms_confirmed_popup);
		
		View close = alertDialog.findViewById(R.id.close_registered_image);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				alertDialog.dismiss();
			}
		});
		
		View resend = alertDialog.findViewById(R.id.registered_return_button);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				alertDialog.dismiss();
			}
		});
		
		alertDialog.setCanceledOnTouchOutside(false);
		LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.dimAmount = 0.25f;
		alertDialog.getWindow().setAttributes(lp);

		alertDialog.show();

		return alertDialog;			
}
	
	
	/**
	 * Congratulation popup whose close image and return button both just dismiss it; returned so
	 * the caller can also close it.
	 */
	public static Dialog showRegisteredPopup(final Activity activity) {
				final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alertDialog.setContentView(R.layout.congratulations_registered_popup);
				
				View close = alertDialog.findViewById(R.id.close_registered_image);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						alertDialog.dismiss();
					}
				});
				
				View resend = alertDialog.findViewById(R.id.registered_return_button);
				resend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						alertDialog.dismiss();
					}
				});
				
				alertDialog.setCanceledOnTouchOutside(false);
				LayoutParams lp = alertDialog.getWindow().getAttributes();
				lp.dimAmount = 0.25f;
				alertDialog.getWindow().setAttributes(lp);

				alertDialog.show();

				return alertDialog;			
	}
	
	
	/**
	 * Shows phoneNumber unformatted in the resent-SMS layout; unlike showErrorPopup it does not
	 * hop to the UI thread, so it must be called there.
	 */
	public static Dialog showSMSResent(Activity activity, String phoneNumber) {
		Log.d("SELL IT","SHOW ERROR!!!!!!!!!!!!!!!!");
		final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.sms_resent_layout);
		
		TextView phoneView = (TextView) alertDialog.findViewById(R.id.sms_resent_phone_number);
		phoneView.setText(phoneNumber);
		
		Button button = (Button) alertDialog.findViewById(R.id.sms_resent_button);
		button.setText("OK");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();				
			}
		});
		
		alertDialog.setCanceledOnTouchOutside(false);
		
		alertDialog.show();

		return alertDialog;

	}
	
	/**
	 * Pre-fills the field with the current user's email; whatever text is in the field on submit,
	 * including an empty string, is passed to changeEmail without checks.
	 */
	public static Dialog showChangeEmail(final Activity activity) {
		Log.d("SELL IT","SHOW ERROR!!!!!!!!!!!!!!!!");
		final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.change_email_layout);
		
		final EditText emailView = (EditText) alertDialog.findViewById(R.id.change_email_edit_text);
		emailView.setText(GlobalData.mCurrentUser.email);
		
		Button button = (Button) alertDialog.findViewById(R.id.change_email_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
				changeEmail(activity, emailView.getText().toString());
			}
		});
		
		View close = alertDialog.findViewById(R.id.change_email_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				alertDialog.dismiss();
			}
		});
		
		alertDialog.setCanceledOnTouchOutside(false);
		
		alertDialog.show();

		return alertDialog;

	}
	
	/**
	 * Sends the new address to the server through APICaller and reacts in the listener by status
	 * code; the email captured here, not the response body, is what gets stored on success.
	 */
	private static void changeEmail(final Activity activity, final String email) {
		ChangeEmailRequest request = new ChangeEmailRequest();
		request.email = email;
		
		MyMultipartResponseListener changeEmailHandler = new MyMultipartResponseListener() {
			@Override
			public void onTransactionDone(int statusCode, String result) {
				Log.d("SELL IT","RAW RESPONSE: " + result);
				
				// Parse the response
				ChangeEmailResponse responseData = new ChangeEmailResponse();
				// The body is parsed before the switch so the 400 branch can read the server's
				// error; the cast result may be null, which only that branch checks.
				responseData = (ChangeEmailResponse) responseData.initWithString(result);
				
				switch (statusCode) {
				// The shared user record is updated before showConfirmPopup so that popup displays
				// the new address.
				case HttpStatus.SC_OK:
					// Update GlobalData
					GlobalData.mCurrentUser.email = email;
					
					// Show the confirm popup
					showConfirmPopup(activity);
					break;
				case HttpStatus.SC_BAD_REQUEST:
					if (responseData != null) {
						if (responseData.error != null) {
							// Only this exact server message produces a popup; any other 400 error
							// ends with nothing shown.
							if (responseData.error.message.compareTo("Email already taken") == 0) {
								// Email already taken
								showErrorPopup(activity,  "Email already in use.");
							}								
						}
					}
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					showErrorPopup(activity, "Server error.");
					break;
				// Any other status, such as 401 or 404, is ignored without feedback.
				default:
					break;
				}
			}
		};
		
		APICaller.MakeNewAPICall(activity, 
			GlobalData.BASE_URL + "user/resend_confir_email_to_sms_user", 
			ConnectionMethod.POST, 
			request, changeEmailHandler);
	}
	
	/**
	 * Indeterminate spinner that neither the back key nor an outside touch can close, so the
	 * caller must dismiss the returned dialog; the empty message set first is replaced by message.
	 */
	public static ProgressDialog showLoadingDialog(final Activity activity, String message) {
		ProgressDialog ringProgressDialog = new ProgressDialog(activity); 
		ringProgressDialog.setMessage("");
		ringProgressDialog.setIndeterminate(true);
		ringProgressDialog.setMessage(message);
		ringProgressDialog.setCancelable(false);
		ringProgressDialog.setCanceledOnTouchOutside(false);
		ringProgressDialog.show();
		
		return ringProgressDialog;
	}
	
	/**
	 * isNew picks the message and also decides whether the rate prompt may follow; updates never
	 * lead to it.
	 */
	public static void showItemPosted(final Activity activity, final boolean isNew) {
		final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
		
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_layout);
        
        TextView title = (TextView) alertDialog.findViewById(R.id.dialog_title);
        TextView message = (TextView) alertDialog.findViewById(R.id.dialog_message);
        title.setText("Item Posted!");
        if (isNew) {
            message.setText("Sell it faster by sharing it with your friends.");        	
        } else {
            message.setText("Your item was successfully updated.");
        }
        
        LinearLayout buttonLayout = (LinearLayout) alertDialog.findViewById(R.id.dialog_one_button_layout);
        buttonLayout.setVisibility(View.VISIBLE);
        
        Button buttonPositive = (Button) alertDialog.findViewById(R.id.dialog_button);
        buttonPositive.setText("OK");

        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the rate dialog does not open on top of this one.
                alertDialog.dismiss(); 
                
                //If it is a new item, check if the user should prompt to rate us
                if(activity.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE).getInt("RATE_APP_COUNT", 0) < 3 && isNew)
                {
                    // Worked example: with a count of 2 the check 2 < 3 passes and the prompt
                    // opens, and opening it raises the count to 3, so the next posted item skips
                    // it.
                    showRateDialog(activity);
                }
                
            }
        });
        
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();
	}
	
	/**
	 * Each showing costs one of the three prompts, because the counter is incremented below before
	 * show, whichever button is then pressed.
	 */
	public static void showRateDialog(final Activity activity)
    {
        final Dialog alertDialog = new Dialog(activity,R.style.MyDialogTheme);
        
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_rate_us_layout);
        
        TextView title = (TextView) alertDialog.findViewById(R.id.dialog_rate_us_title);
        String text = "Rate <b>sell it!</b>";
        title.setText(Html.fromHtml(text));
        
        Button rateUs = (Button) alertDialog.findViewById(R.id.dialog_rate_us_now);
        Button later = (Button) alertDialog.findViewById(R.id.dialog_rate_us_later);
        Button never = (Button) alertDialog.findViewById(R.id.dialog_rate_us_never);
        
        rateUs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent uses the fixed store id; if no app handles market: links the
                        // exception is swallowed, and the counter is still set and the dialog
                        // closed.
                        Uri uri = Uri.parse("market://details?id=com.dortanix.sellit");
                        Log.d("SELL IT", "OPENING URL: " + Uri.parse("market://details?id="+activity.getApplicationContext().getPackageName()));
                        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            activity.startActivity(rateAppIntent);
                        }catch (ActivityNotFoundException e){

                        }

                        // A count of 3 stops further rate prompts
                        final int rate_app_count = 3;
                        SharedPreferences prefs = activity.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("RATE_APP_COUNT",rate_app_count);
                        editor.commit();

                        alertDialog.dismiss();
                    }});

        // "Later" only dismisses; the count was already raised when the dialog was shown.
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }});

        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining writes the same cap of 3 as rating, so both end all future prompts.
                final int rate_app_count = 3;
                SharedPreferences prefs = activity.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RATE_APP_COUNT",rate_app_count);
                editor.commit();

                alertDialog.dismiss();
            }});
        
        alertDialog.setCanceledOnTouchOutside(false);
        
        // Example: first showing 0 to 1, second 1 to 2, third 2 to 3, after which showItemPosted's
        // check fails; commit writes synchronously so the value is stored before show.
        SharedPreferences prefs = activity.getSharedPreferences("com.dortanix.sellit", Context.MODE_PRIVATE);
        int rate_app_count = prefs.getInt("RATE_APP_COUNT", 0);
        rate_app_count++;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RATE_APP_COUNT",rate_app_count);
        editor.commit();

        alertDialog.show();
    }
	
}
