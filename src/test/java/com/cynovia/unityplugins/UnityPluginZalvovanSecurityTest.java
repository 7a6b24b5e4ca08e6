/*
 * Checks the security plugin: after initSecurity with a server id, the game code and a key,
 * getCertValue for "1,2" returns a 64-character value, and getCertValueAsyn sends the same value
 * as OnGetCertValueAsyn.
 */
package com.cynovia.unityplugins;

import static com.cynovia.Game.call;
import static com.cynovia.Game.message;
import static org.junit.Assert.assertEquals;

import com.cynovia.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSecurityTest {

    @Test
    public void securityRunsAndAnswersCertValues() throws Exception {
        Game.start();
        call("UnityPluginZalvovanSecurity.initSecurity", "svr-7", "mherosgb", "key");

        String certValue = (String) call("UnityPluginZalvovanSecurity.getCertValue", "1,2");
        assertEquals(64, certValue.length());
        call("UnityPluginZalvovanSecurity.getCertValueAsyn", "1,2");
        assertEquals(certValue, message("OnGetCertValueAsyn"));
    }
}
