/*
 * Shows a dialog asking the user for a review. Its layout is chosen by screen orientation and
 * filled from a ReviewInformation. The caller must call setReviewInformation, setReviewUrl and
 * setPinId before show, because onCreate runs adjustLayout, which reads all three. The three
 * buttons do the following: market opens the market URL, opinion opens a nested
 * CustomerSupportReviewDialog, and later raises a stored per-pin status and closes the dialog.
 * Boolean flags record what the user did so the caller can read them after dismissal, and dismiss
 * drops the Activity reference.
 */
package net.zalvovan.customersupport.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.zalvovan.Log;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.Utils;

class CustomerSupportAskReviewDialog extends ZalvovanDialog {
    private static final String TAG = CustomerSupportAskReviewDialog.class.getName();

    private CustomerSupportImpl.ReviewInformation reviewInfo;
    private String reviewUrl;

    /**
     * All flags start false. The market and opinion flags also stop a second tap from acting again
     * while the first is still in progress.
     */
    private boolean isUserClickMarket,isUserSendReview,isUserClickLater,isUserClickClose,isSendReview;

    private Activity activity;

    private String pinId;

	public CustomerSupportAskReviewDialog(Activity context) {
		super(context, 0);

        this.isUserClickMarket = false;
        this.isUserSendReview = false;
        this.isUserClickLater = false;
        this.isUserClickClose = false;
        this.isSendReview = false;
        activity = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));
        adjustLayout();
	}

	@Override
	public void onConfigurationChanged() {
			// After a configuration change the layout is inflated again and every listener is
			// bound again. The flags are fields, so they keep their values.
			super.onConfigurationChanged();
            adjustLayout();
	}

	@Override
	public void dismiss() {
        // The Activity reference is cleared so the dismissed dialog no longer holds it. The later
        // button's listener checks for this null.
        activity = null;
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
	}

    /**
     * Layout and view ids are looked up by name at runtime. The host app must therefore contain
     * resources with exactly these names.
     */
    private void adjustLayout() {
        final Context context = activity.getApplicationContext();
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_ask_review_portrait"));
        } else {
            setContentView(Utils.getResourceId(context, "layout", "nm_customersupport_ask_review_landscape"));
        }

        TextView textView = ((TextView) findViewById(Utils.getResourceId(context, "id", "dialog_title")));
        textView.setText(reviewInfo.title);
        textView = ((TextView) findViewById(Utils.getResourceId(context, "id", "dialog_description")));
        textView.setText(reviewInfo.description);

        Button button = ((Button) findViewById(Utils.getResourceId(context, "id", "dialog_market")));
        button.setText(reviewInfo.buttonMarket);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User Clicked : market Button");
                // The flag is set only when an app can handle the market URL. If none can, later
                // taps try again, and each tap still logs click event 1.
                if(isUserClickMarket) {
                    Log.i(TAG, "Processing now... You already touch the going to market button.");
                } else {
                    if(Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reviewInfo.marketUrl));
                        // The same request code is used when the opinion path forwards its result
                        // to CustomerSupportImpl.onActivityResult.
                        activity.startActivityForResult(intent, 20140407);
                        isUserClickMarket = true;
                    } else {
                        Log.i(TAG, "Market url not supported : " + reviewInfo.marketUrl);
                    }
                    ZalvovanLog.clickReviewButton(1);
                }
            }
        });


        button = ((Button) findViewById(Utils.getResourceId(context, "id", "dialog_opinion")));
        button.setText(reviewInfo.buttonOpinion);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User clicked : opinion Button");
                if(isUserSendReview) {
                    Log.i(TAG, "Processing now... You already touch the sending review button.");
                } else {
                    final CustomerSupportImpl customerServiceImpl = CustomerSupportImpl.getInstance();
                    // The cookie for reviewUrl is set before the review dialog that loads this URL
                    // is created.
                    customerServiceImpl.setCookie(activity, reviewUrl);
                    final CustomerSupportReviewDialog reviewDialog = new CustomerSupportReviewDialog(activity,
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, reviewUrl);
                    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Log.i(TAG, "User sent review : " + reviewDialog.getIsSendReview());
                            // If a review was sent, the result is forwarded with the shared
                            // request code and RESULT_CANCELED, and this dialog is not dismissed
                            // here. Otherwise the close flag is set and this dialog is dismissed.
                            if (reviewDialog.getIsSendReview()) {
                                isSendReview = true;
                                ZalvovanLog.showGoodReviewViewSuccess();
                                customerServiceImpl.onActivityResult(20140407, Activity.RESULT_CANCELED, null);
                            } else {
                                isUserClickClose = true;
                                dismiss();
                            }
                        }
                    };

                    // The guard is set before show, so taps made while the review dialog is open
                    // are ignored.
                    isUserSendReview = true;
                    reviewDialog.setOnDismissListener(dismissListener);
                    reviewDialog.show();
                    ZalvovanLog.clickReviewButton(2);
                }
            }
        });

        button = ((Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "dialog_later")));
        int status = CustomerSupportDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);
        // The stored status chooses the label: 0 shows buttonLater1, and any other value shows
        // buttonLater2.
        if(status == 0) {
            button.setText(reviewInfo.buttonLater1);
        } else {
            button.setText(reviewInfo.buttonLater2);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "User Clicked : later Button");

                if(activity == null) {
                    Log.e(TAG, "activity is null");
                } else {
                    // The status is read again at click time and raised by one, but never past 2:
                    // 0 becomes 1, 1 becomes 2, and 2 stays 2.
                    int status = CustomerSupportDataManager.loadReviewStatus(activity.getApplicationContext(), pinId);
                    if(status < 2) CustomerSupportDataManager.saveReviewStatus(activity.getApplicationContext(), pinId, ++status);
                }

                isUserClickLater = true;
                ZalvovanLog.clickReviewButton(3);
                dismiss();
            }
        });
    }

    public void setPinId(final String pinId) {
        this.pinId = pinId;
    }

    public boolean getIsUserClickLater() {
        return this.isUserClickLater;
    }

    public void setIsUserClickLater(final boolean isUserClickLater) {
        this.isUserClickLater = isUserClickLater;
    }

    public boolean getIsUserClickClose() {
        return this.isUserClickClose;
    }

    public boolean getIsUserClickMarket() {
        return this.isUserClickMarket;
    }

    public boolean getIsSendReview() {
        return  this.isSendReview;
    }

    public void setReviewInformation(final CustomerSupportImpl.ReviewInformation reviewInformation) {
        this.reviewInfo = reviewInformation;
    }

    public void setReviewUrl(final String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }
}
