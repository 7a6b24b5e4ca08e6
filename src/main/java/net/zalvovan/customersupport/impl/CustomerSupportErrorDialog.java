/*
 * Shows an error dialog with a single close button. Its layout is picked by the current screen
 * orientation and rebuilt whenever the configuration changes.
 */
package net.zalvovan.customersupport.impl;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.zalvovan.uiview.ZalvovanDialog;
import net.zalvovan.util.Utils;

class CustomerSupportErrorDialog extends ZalvovanDialog {
    private Activity activity;

    public CustomerSupportErrorDialog(Activity activity) {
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
     * Orientation is read from the application context's resources. Portrait uses the portrait
     * layout, and every other value uses the landscape one. setContentView replaces the whole view
     * tree, so the close button listener has to be attached again each time.
     */
    private void adjustLayout() {
        int orientation = activity.getApplicationContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(Utils.getResourceId(activity.getApplicationContext(),
                    "layout", "nm_customersupport_reward_review_error_portrait"));
        } else {
            setContentView(Utils.getResourceId(activity.getApplicationContext(),
                    "layout", "nm_customersupport_reward_review_error_landscape"));
        }

        Button buttonClose = (Button) findViewById(Utils.getResourceId(
                activity.getApplicationContext(), "id", "dialog_confirm"));
        buttonClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // cancel() notifies any cancel listener, then dismiss() clears the activity
                // reference.
                cancel();
                dismiss();
            }
        });
    }
}
