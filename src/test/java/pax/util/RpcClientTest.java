/*
 * Checks how RpcClient keeps its channel, seen through OsPaxApi.open, according to which modules
 * are enabled. getInstance opens the channel, and finalize closes it only when no module is
 * enabled. After that, getInstance returns a new client. When OsPaxApi.openResult is -1,
 * getInstance throws p with the message ERROR_DATA_CONNECT.
 */
package pax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pax.api.PiccManager;
import com.pax.api.c;
import com.pax.api.p;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcClientTest {

    /** No module enabled and no channel: the PICC module may have opened one before. */
    @Before
    public void closeTheChannel() throws Throwable {
        RpcClient.setModuleEnabled(PiccManager.getInstance(), false);
        RpcClient.getInstance().finalize();
    }

    @After
    public void tearDown() {
        OsPaxApi.openResult = 0;
    }

    @Test
    public void keepsTheChannelOpenWhileAModuleIsEnabled() throws Throwable {
        RpcClient client = RpcClient.getInstance();
        assertTrue(OsPaxApi.open);
        // While a c is enabled, finalize leaves the channel open.
        RpcClient.setModuleEnabled(new c(), true);
        client.finalize();
        assertTrue(OsPaxApi.open);
        RpcClient.setModuleEnabled(new c(), false);
        client.finalize();
        assertFalse(OsPaxApi.open);
        assertNotSame(client, RpcClient.getInstance());
    }

    @Test
    public void aChannelThatDoesNotOpenIsRefused() {
        // tearDown puts openResult back to 0, so later tests open the channel normally.
        OsPaxApi.openResult = -1;
        assertEquals("ERROR_DATA_CONNECT", assertThrows(p.class, RpcClient::getInstance).getMessage());
    }
}
