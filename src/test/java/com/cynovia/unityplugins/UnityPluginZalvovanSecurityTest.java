package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.cynovia.Game;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSecurityTest {

    @Test
    public void securityRunsAndAnswersCertValues() throws Exception {
        SRNativeActivity activity = Game.start();
        activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 20, 0));
        call("UnityPluginZalvovanSecurity.initSecurity", "svr-7", "mherosgb", "key");

        String certValue = (String) call("UnityPluginZalvovanSecurity.getCertValue", "1,2");
        assertEquals(64, certValue.length());
        call("UnityPluginZalvovanSecurity.getCertValueAsyn", "1,2");
        assertEquals(certValue, message("OnGetCertValueAsyn"));
        call("UnityPluginZalvovanSecurity.detectAppFalsification", true, true);
    }
}
