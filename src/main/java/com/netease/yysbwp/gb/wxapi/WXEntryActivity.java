/*
 * Declares an activity under the app's wxapi package that adds nothing of its own and inherits all
 * behaviour from WeChatEntryActivity.
 */
package com.netease.yysbwp.gb.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity {
}
