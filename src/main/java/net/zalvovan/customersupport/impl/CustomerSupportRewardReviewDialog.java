/*
 * Shows a reward message whose title, description and close-button label come from setters.
 * onCreate reads them while building the orientation-specific layout, and the layout is rebuilt on
 * each configuration change. The setters must be called before the dialog is created for their
 * text to appear, and later calls show only after the next rebuild.
 */
package net.zalvovan.customersupport.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.Utils;

class CustomerSupportRewardReviewDialog extends ZalvovanDialog {
    /**
     * The close button label; inside adjustLayout a local Button of the same name hides it, which
     * is why the label is read through this.buttonClose.
     */
    private String buttonClose;
    private Activity activity;
    private String rewardDesc;
    private String rewardTitle;

    public CustomerSupportRewardReviewDialog(Activity activity) {
        super(activity, 0);

        this.activity = activity;
    }

    @Override
    public void dismiss() {
        activity = null;

        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the window background drawable before the first layout is applied.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0000ff00));

        adjustLayout();
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        adjustLayout();
    }

    /**
     * Portrait uses the portrait layout, and any other orientation the landscape one. The new view
     * tree then gets the stored title, description and label, and the close button listener is
     * attached again.
     */
    private void adjustLayout() {
        int orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(),
                    "layout", "nm_customersupport_reward_review_portrait"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(),
                    "layout", "nm_customersupport_reward_review_landscape"));
        }

        ((TextView) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "dialog_title"))).setText(rewardTitle);

        ((TextView) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "dialog_message"))).setText(rewardDesc);

        Button buttonClose = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "dialog_confirm"));
        buttonClose.setText(this.buttonClose);
        buttonClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                cancel();
                dismiss();
            }
        });
    }

    public void setButtonClose(String buttonClose) {
        this.buttonClose = buttonClose;
    }

    public void setRewardDesc(String rewardDesc) {
        this.rewardDesc = rewardDesc;
    }

    public void setRewardTitle(String rewardTitle) {
        this.rewardTitle = rewardTitle;
    }
}
