package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The overlay's side: what JavaScript's calls and the driver's taps do to the popups. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    private final Host host = Host.running();

    @After
    public void destroyHost() {
        host.destroy();
    }

    @Test
    public void closeDelayedPopupClosesAfterThatManySeconds() {
        host.show("order-1", "first");
        host.module.closeDelayedPopup("order-1", 2);
        host.deliver();
        host.idleFor(1900);
        assertEquals(1, host.popups().size());
        host.idleFor(100);
        assertNull(host.overlay());
    }

    @Test
    public void configXYMovesTheWindowAndAbsentKeysLeaveIt() {
        host.module.showPopup("order-1", Host.map("message", "first"), Host.map("x", 40, "y", 300));
        host.deliver();
        assertEquals(40, host.window().x);
        assertEquals(300, host.window().y);
        host.module.showPopup("order-2", Host.map("message", "second"), Host.map());
        host.deliver();
        assertEquals(40, host.window().x);
        assertEquals(300, host.window().y);
    }
}
