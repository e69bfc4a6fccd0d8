/*
 * Pins the wire numbers of OverlayCommandType.fromInt: 0 to 3 give OPEN, CLOSE, CLOSEALL and
 * UPDATE in that order, and any other number gives null rather than an exception.
 */
package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorbero.externaloverlay.Defs.OverlayCommandType;

import org.junit.Test;

public class DefsTest {

    @Test
    public void fromIntMapsTheWireNumbersAndNothingElse() {
        assertEquals(OverlayCommandType.OPEN, OverlayCommandType.fromInt(0));
        assertEquals(OverlayCommandType.CLOSE, OverlayCommandType.fromInt(1));
        assertEquals(OverlayCommandType.CLOSEALL, OverlayCommandType.fromInt(2));
        assertEquals(OverlayCommandType.UPDATE, OverlayCommandType.fromInt(3));
        // -1 and 4 lie just outside the mapped range, one on each side.
        assertNull(OverlayCommandType.fromInt(-1));
        assertNull(OverlayCommandType.fromInt(4));
    }
}
