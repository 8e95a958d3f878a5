// Stand-in for Facebook SDK's LoginButton: a click logs in through the LoginManager stand-in, no Facebook here.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setReadPermissions(String... permissions) { }

    /**
     * This stub ignores the CallbackManager, so a click reports the result straight to the
     * callback rather than through an activity result, as the SDK does.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { LoginManager.getInstance().logIn(callback); }
        });
    }
}
