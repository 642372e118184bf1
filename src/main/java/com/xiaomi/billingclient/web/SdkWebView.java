/*
 * A web view that installs a UrlOverrideClient, built from the given context, through
 * setViewClient; the one- and two-argument constructors share that setup by chaining, and the
 * three-argument constructor repeats it.
 */
package com.xiaomi.billingclient.web;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iap.web.IapWebView;
import app.iap.web.UrlOverrideClient;

public class SdkWebView extends IapWebView {

  public SdkWebView(@NonNull Context context) {
    this(context, null);
  }

  public SdkWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setViewClient(new UrlOverrideClient(context));
  }

  public SdkWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setViewClient(new UrlOverrideClient(context));
  }

}
