package com.draravik.signage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignageSettingsTest {

    @Test
    public void loginAcceptsOnlyTheStoredCredentials() throws Exception {
        SignageSettings settings = new SignageSettings(RuntimeEnvironment.getApplication());
        assertTrue(settings.verifyLogin("admin", "admin"));
        assertFalse(settings.verifyLogin("admin", "wrong"));

        settings.updateCredentials("operator", "s3cret");
        assertFalse(settings.verifyLogin("admin", "admin"));
        assertTrue(settings.verifyLogin("operator", "s3cret"));
        assertTrue(settings.getPrefs().getString("passwordHash", "").matches("[0-9a-f]{64}"));
    }
}
