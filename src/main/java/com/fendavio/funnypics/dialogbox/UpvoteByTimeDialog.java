/*
 * Shows a dialog with no title bar whose OK button closes it, first writing a preference flag when
 * the "don't show again" checkbox is ticked. It works like the uncut-section hint, with its own
 * layout and key.
 */
package com.fendavio.funnypics.dialogbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.fendavio.funnypics.R;

/**
 * One-time hint about the upvotes-by-time profile view. Ticking the checkbox stores
 * showUpvotesByTimeDialog = false in the "userInfo" preferences.
 */
public class UpvoteByTimeDialog extends Dialog {

    public Activity c;
    private Button okButton;
    private CheckBox displayAgainCheckbox;

    public UpvoteByTimeDialog(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView, or the platform throws once content has been
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upvote_by_time);

        okButton = (Button) findViewById(R.id.upvoteByTimeDialogOkButton);
        displayAgainCheckbox = (CheckBox) findViewById(R.id.upvoteByTimeDialogCheckbox);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An unticked box leaves the stored flag as it was.
                if(displayAgainCheckbox.isChecked()){
                    //user don't want to see it again, let's update the preference
                    SharedPreferences userInfo = c.getSharedPreferences(
                            "userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = userInfo.edit();
                    edit.putBoolean("showUpvotesByTimeDialog", false);
                    // commit is synchronous, so the false value is stored before the dialog
                    // dismisses; apply would write in the background.
                    edit.commit();
                }
                //let's dismiss the dialog
                dismiss();
            }
        });
    }
}
