package com.milevia.cityparking.huainan.wxapi;

import com.milevia.cityparking.activity.BaseWXEntryActivity;

/**
 * 功能: 微信回传界面
 */
public class WXEntryActivity extends BaseWXEntryActivity
{}
