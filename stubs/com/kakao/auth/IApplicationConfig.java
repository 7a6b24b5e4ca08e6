// Stand-in for Kakao's SDK application config (com.kakao.auth.IApplicationConfig): the app's context and top activity.
package com.kakao.auth;

import android.app.Activity;
import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();

    Activity getTopActivity();
}
