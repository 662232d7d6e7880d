package io.dcloud.share.mm;

import android.app.Activity;

/**
 * Stand-in for the uni-app WeChat share/sign-in callback activity (a sign-in service, not
 * served). It is a plain Activity: there is no WeChat SDK here to hand responses to.
 */
public abstract class AbsWXCallbackActivity extends Activity {
}
