// Stand-in for Facebook SDK's CallbackManager: no Facebook login activity returns here, so no result is handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            };
        }
    }
}
