/*
 * Declares the wxapi callback activity, inheriting all behaviour from AbsWXCallbackActivity.
 */
package uni.UNIEB86CE4.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
