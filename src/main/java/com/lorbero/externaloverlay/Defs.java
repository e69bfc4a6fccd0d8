/*
 * Shared definitions: the log tag and the command types that start intents send to the overlay
 * service.
 */
package com.lorbero.externaloverlay;

public class Defs {

    public enum OverlayCommandType {
        OPEN,
        CLOSE,
        CLOSEALL,
        UPDATE;

        /**
         * Maps 0 to 3 onto the constants in declaration order; any other number gives null.
         */
        public static OverlayCommandType fromInt(int n){
            switch (n){
                case 0: return OPEN;
                case 1: return CLOSE;
                case 2: return CLOSEALL;
                case 3: return UPDATE;
            }

            return null;
        }
    }

    public static final String LOGTAG = "RNExternalOverlay";
}
