/*
 * Shows a dialog with no title bar, built from its layout, whose OK button closes it after first
 * recording a preference when the checkbox is ticked.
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
 * One-time hint for the uncut section. Ticking the checkbox stores showUncutDialog = false in the
 * "userInfo" preferences; leaving it unticked changes nothing.
 */
public class UncutSectionDialog extends Dialog {

    /**
     * The owning activity is kept so the click listener can reach its SharedPreferences.
     */
    public Activity c;
    private Button okButton;
    private CheckBox displayAgainCheckbox;

    public UncutSectionDialog(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; the platform throws once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_uncut_section);

        okButton = (Button) findViewById(R.id.uncutDialogOkButton);
        displayAgainCheckbox = (CheckBox) findViewById(R.id.uncutDialogCheckbox);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (displayAgainCheckbox.isChecked()) {
                    // commit writes synchronously, so the false flag is stored before dismiss
                    // runs.
                    SharedPreferences.Editor edit = c.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
                    edit.putBoolean("showUncutDialog", false);
                    edit.commit();
                }
                dismiss();
            }
        });
    }
}
