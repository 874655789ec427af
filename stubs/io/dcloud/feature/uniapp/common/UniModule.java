// Stand-in for the uni-app runtime SDK's module base class (not served by any registry): only the
// members that BluetoothModule uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    /** Set by the host before any JS method is called. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
