/*
 * Shows a notice with an OK button and a checkbox; if the box is ticked when OK is pressed, the
 * showFavoritesDialog flag in the "userInfo" preferences is set to false before the dialog closes.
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

public class FavoritesSectionDialog extends Dialog{

    /**
     * Activity whose preferences receive the flag.
     */
    public Activity c;
    public Dialog d;
    private Button okButton;
    private CheckBox displayAgainCheckbox;

    public FavoritesSectionDialog(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorites_section);

        okButton = (Button) findViewById(R.id.favoritesDialogOkButton);
        displayAgainCheckbox = (CheckBox) findViewById(R.id.favoritesDialogCheckbox);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(displayAgainCheckbox.isChecked()){
                    //user don't want to see it again, let's update the preference
                    SharedPreferences userInfo = c.getSharedPreferences(
                            "userInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = userInfo.edit();
                    edit.putBoolean("showFavoritesDialog", false);
                    // commit() writes synchronously, so the flag is already stored when dismiss
                    // runs.
                    edit.commit();
                }
                //let's dismiss the dialog
                dismiss();
            }
        });

    }


}
