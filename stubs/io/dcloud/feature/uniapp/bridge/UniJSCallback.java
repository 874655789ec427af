// Stand-in for the uni-app runtime SDK's JS callback (not served by any registry): the host turns
// each result into JSON for the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the JS callback once; it is gone afterwards. */
    void invoke(Object data);

    /** Answers the JS callback and keeps it for later events. */
    void invokeAndKeepAlive(Object data);
}
