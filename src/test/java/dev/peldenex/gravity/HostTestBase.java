/*
 * Each subclass gets a host field built before every test and stopped after it, so no server,
 * activity or state carries between tests.
 */
package dev.peldenex.gravity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that play the host: a fresh {@link AppHost} for each test, stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    AppHost host;

    @Before
    public void newHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }
}
