/*
 * Signs in against a stub server that is started before each test and stopped after it. The test
 * checks that the resulting intent is marked as coming from the login.
 */
package com.welvavex.fsm.fieldmaster;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        TestSupport.stop(server);
    }

    @Test
    public void signInReachesMainMenu() {
        // The default of false makes a missing extra fail the assertion as well.
        assertTrue(TestSupport.signIn("tech1", "tech1-pass").getBooleanExtra("fromLogin", false));
    }
}
