package com.milevia.cityparking.huainan.wxapi;

import com.milevia.cityparking.activity.BaseWXPayEntryActivity;

/**
 * 功能: 支付回传界面
 */
public class WXPayEntryActivity extends BaseWXPayEntryActivity
{}
