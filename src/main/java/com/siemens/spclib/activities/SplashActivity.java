/*
 * Shows a splash screen that scales the logo, title and PIN row to the display size, and copies
 * push-notification extras into the portal model. On each resume it reloads the stored PIN hash.
 * If there is a non-empty hash, it asks for a four-digit PIN and checks each full entry. With no
 * hash, or an empty one, MainActivity opens after 1.5 s. Repeated wrong entries open a lockout
 * dialog whose remaining seconds are kept in default shared preferences under "remainingTime", so
 * a lockout in progress carries on after the activity or dialog is recreated.
 */
package com.siemens.spclib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.siemens.spclib.CommonApplication;
import com.siemens.spclib.R;
import com.siemens.spclib.model.AppModel;
import com.siemens.spclib.utils.DisplayUtils;

import java.util.Arrays;

public class SplashActivity extends Activity {
	
	public EditText pinInput;
	/**
	 * Reloaded from the portal model on every resume; a null value disables the input and an empty
	 * array keeps the PIN row hidden.
	 */
	public byte[] pinHash;
	/**
	 * Wrong four-digit entries since the last lockout ended; reset only in onCountDownFinished.
	 */
	public int failedAttempts;
	public TextWatcher pinWatcher;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
		// resize elements for the new resolution
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        // Orientation comes from the display size, so a square display is treated as landscape.
        boolean portrait = height > width;
        
        View v = findViewById(R.id.splashlogo);
        if (v != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Resized only when the layout doesn't stretch it across the parent; on a 1080-wide
            // portrait display the left margin is 10*1080/100 = 108 px and the width 440*1080/1000
            // = 475 px, multiplying before dividing so integer division drops only the remainder.
            if (marginParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                int leftMarginPercent = portrait ? 10 : 7;
                int widthRatio = portrait ? 440 : 248;
                marginParams.leftMargin = leftMarginPercent * width / 100;
                marginParams.topMargin = 0;
                marginParams.width = widthRatio * width / 1000;
                v.setLayoutParams(marginParams);
            }
        }
        
        v = (TextView) findViewById(R.id.splashTitle);
        if (v != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Despite the name, the left margin is in thousandths of the width (portrait
            // 66*1080/1000 = 71 px); the top margin is a percentage of height and the height is in
            // thousandths.
            int leftMarginPercent = portrait ? 66 : 474;
            int topMarginPercent = portrait ? 50 : 35;
            int heightRatio = portrait ? 98 : 173;
            marginParams.leftMargin = leftMarginPercent * width / 1000;
            marginParams.topMargin = topMarginPercent * height / 100;
            marginParams.height = heightRatio * height / 1000;
            v.setLayoutParams(marginParams);
    
            ((TextView) v).setTypeface(CommonApplication.getHeaderTypeface());
        }
        
        v = findViewById(R.id.splashPin);
        if (v != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int sideMarginPercent = portrait ? 10 : 25;
            marginParams.topMargin = 30 * height / 100;
            marginParams.leftMargin = sideMarginPercent * width / 100;
            marginParams.rightMargin = sideMarginPercent * width / 100;
            v.setLayoutParams(marginParams);
        }
        
        pinInput = (EditText) findViewById(R.id.dummy);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String regId = extras.getString("panel_registration_id");
			String panelNotifiId =  extras.getString("system_user_notification_id");
			int type = 0;
			try {
				// A missing or non-numeric type throws and is caught, leaving type 0, so a
				// registration id sent without a type is handled as type 0.
				type = Integer.valueOf(extras.getString("type")).intValue();
			} catch (Exception e){
				//passed type could not be parsed
			}
			// Type 0 carries a push registration id and type 1 a system user notification; either
			// makes the portal model current and asks for a login, while any other combination is
			// ignored.
			if(type == 0 && regId != null){
				AppModel.getInstance().getPortalModel().setPushRegId(regId);
				AppModel.getInstance().getPortalModel().setShouldAskForLogin(true);
	            AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
	            Log.i("SPC", "SplashActivity received bundle info " + extras);
			} else if (type == 1 && panelNotifiId != null){
				AppModel.getInstance().getPortalModel().setPushSystemUserNotificationId(panelNotifiId);
				AppModel.getInstance().getPortalModel().setPushSystemUserNotificationTitle(extras.getString("title"));
				AppModel.getInstance().getPortalModel().setShouldAskForLogin(true);
				AppModel.getInstance().setCurrentModel(AppModel.getInstance().getPortalModel());
				Log.i("SPC", "SplashActivity received bundle info " + extras);
			}
				
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getCurrentFocus() != null) {
			DisplayUtils.hideKeyboard(getCurrentFocus(), this);
		}
		// Paired with stopActivityTransitionTimer at the end of onResume.
		CommonApplication.getInstance().startActivityTransitionTimer();
	}
	
	@Override
    public void onResume(){
        super.onResume();
        
        // Redraws the dots from whatever text the field still holds, before the hash is reloaded.
        updatePin();
        pinHash = AppModel.getInstance().getPortalModel().getPinHash();
        pinInput.setEnabled(pinHash != null);
        pinInput.requestFocus();
        
        if (pinHash !=null && pinHash.length > 0){
        	findViewById(R.id.splashPin).setVisibility(View.VISIBLE);
	        // Listeners and keyboard are set up after 200 ms. The focus listener takes focus back
	        // whenever the field loses it. The watcher of an earlier resume is replaced, so each
	        // entry is checked once.
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            	    @Override
	            	    public void onFocusChange(View v, boolean hasFocus) {
	            	    	if (!hasFocus) {
	            	    		v.requestFocus();
	            	    	}
	            	    }
	            	});
	    			pinInput.removeTextChangedListener(pinWatcher);
	    			pinWatcher = new TextWatcher() {
	    				public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    				public void afterTextChanged(Editable editable) {
	    					updatePin();
	    				}
	    			};
	    			pinInput.addTextChangedListener(pinWatcher);
	    			DisplayUtils.showKeyboard(SplashActivity.this);
	            }
	        }, 200);
	        // A positive saved value means a lockout was running when its dialog was destroyed, so
	        // it resumes at once.
	        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("remainingTime", 0) > 0){
	        	showCountDown();
	        }
        } else {
        	new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	Intent intent = new Intent(SplashActivity.this, MainActivity.class);
	    			startActivity(intent);	 
	            }
	        }, 1500);
        }
        
        CommonApplication.getInstance().stopActivityTransitionTimer();
    }
	
	public final void updatePin() {
		String pinText = pinInput.getText().toString();
		((TextView) findViewById(R.id.pin1)).setText((pinText.length() > 0) ? "\u25CF" : "");
		((TextView) findViewById(R.id.pin2)).setText((pinText.length() > 1) ? "\u25CF" : "");
		((TextView) findViewById(R.id.pin3)).setText((pinText.length() > 2) ? "\u25CF" : "");
		((TextView) findViewById(R.id.pin4)).setText((pinText.length() > 3) ? "\u25CF" : "");
		// Only a full entry is checked; shorter text just updates the dots, e.g. "12" fills pin1
		// and pin2.
		if (pinText.length() == 4) {
			byte[] newHash = AppModel.getInstance().getPortalModel().calculatePinHash(pinText);
			// Arrays.equals is false whenever pinHash is null, so no entry matches without a
			// stored hash.
			if (newHash != null && Arrays.equals(pinHash, newHash)) {
				AppModel.getInstance().setAppIsLocked(false);
	    		Intent intent;
	    		// When started with the appLock extra, the activity finishes to reveal the screen
	    		// beneath it; otherwise it opens MainActivity.
	    		if (getIntent().getBooleanExtra("appLock", false)) {
	    			SplashActivity.this.finish();
	    		} else {
					intent = new Intent(this, MainActivity.class);
					startActivity(intent);
	    		}
			} else {
				// The first and second wrong entries clear the field and show an alert, raising
				// failedAttempts from 0 to 1 to 2. The third starts the countdown without clearing
				// the field, which onCountDownFinished does later.
				if (failedAttempts < 2) {
					pinInput.setText("");
					updatePin();
					new AlertDialog.Builder(this)
						.setTitle(R.string.str_app_lock)
						.setMessage(R.string.str_incorrect_password)
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setCancelable(false)
						.show();
					failedAttempts++;
				} else {
					showCountDown();
				}
			}
    	}
	}
	
	/**
	 * Called by the dialog's timer when a lockout ends; the entry is cleared and two more alerts
	 * are allowed before the next lockout.
	 */
	public void onCountDownFinished() {
		pinInput.setText("");
		updatePin();
		failedAttempts = 0;
	}
	public void showCountDown() {
		// The tag lookup stops a resume during a running lockout from stacking a second dialog.
		if (getFragmentManager().findFragmentByTag("CountDown") == null)
			new CountDownDialogFragment().show(getFragmentManager(), "CountDown");
	}
	
	@Override
	public void onBackPressed() {
		// the back button is disabled
	}
	
	/**
	 * Lockout dialog that can't be cancelled and updates its message once a second; it saves its
	 * remaining seconds when destroyed so the next dialog continues from there.
	 */
	public static class CountDownDialogFragment extends DialogFragment {
		public int remainingSeconds;
		public CountDownTimer countDownTimer;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final SplashActivity activity = (SplashActivity) getActivity();
			final AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.setTitle(R.string.str_app_lock);
			dialog.setMessage("");
			setCancelable(false);
			
			remainingSeconds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("remainingTime", 0);
			// An absent or zero stored value starts a fresh 90-second lockout.
			if (remainingSeconds == 0)
				remainingSeconds = 90;
			
			countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
				public void onTick(long millisUntilFinished) {
					if (dialog.isShowing()) {
						// Integer division truncates, e.g. 89,950 ms shows 89 seconds; this is
						// also the value onDestroy saves.
						remainingSeconds = (int) (millisUntilFinished / 1000);
						dialog.setMessage(String.format(getString(R.string.str_multiple_password_failures), remainingSeconds));
					}
				}
				// remainingSeconds is zeroed after the activity is reset, so the later save in
				// onDestroy stores 0, which onResume reads as no pending lockout.
				public void onFinish() {
					dialog.dismiss();
					activity.onCountDownFinished();
					remainingSeconds = 0;
					// clear the preference
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("remainingTime").commit();
				}
			}.start();
			
			return dialog;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Saves the seconds left so the next dialog continues the countdown instead of
			// restarting at 90.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("remainingTime", remainingSeconds).commit();
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Both this and onDestroy cancel the timer; the null check makes whichever runs second
			// do nothing.
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
		}
	}
}
