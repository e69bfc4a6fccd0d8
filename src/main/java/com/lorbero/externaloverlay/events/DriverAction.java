package com.lorbero.externaloverlay.events;

/**
 * The driver's answer to a popup, posted by OverlayService on the EventBus: the popup's key and
 * the chosen minutes (-1 when the driver cancelled).
 */
public class DriverAction {

    private final String key;
    private final int chosenMinutes;

    /**
     * Both fields are final, so an action cannot change after it is posted on the EventBus.
     */
    public DriverAction(String key, int chosenMinutes) {
        this.key = key;
        this.chosenMinutes = chosenMinutes;
    }

    public String getKey() {
        return key;
    }

    public int getChosenMinutes() {
        return chosenMinutes;
    }
}
