package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Stand-in for the uni-app runtime's module base class (the runtime is a host program that is
 * not served). The runtime creates the module, sets its instance and hands activity and
 * permission results to these methods.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }
}
