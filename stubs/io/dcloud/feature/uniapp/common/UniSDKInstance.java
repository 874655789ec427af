// Stand-in for the uni-app runtime SDK's page instance (not served by any registry): it hands the
// module its context, the app's Activity.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
