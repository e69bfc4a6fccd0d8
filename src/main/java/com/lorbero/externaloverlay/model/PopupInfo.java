/*
 * Holds one popup's texts, read once from the data Bundle when constructed, plus pending and
 * confirmed flags that start false and are changed only through their setters. The has-methods
 * tell callers whether the optional bold and long texts exist.
 */
package com.lorbero.externaloverlay.model;

import android.os.Bundle;

public class PopupInfo {

    private String key;
    private boolean pending = false;
    private boolean confirmed = false;

    private Bundle data;
    private Bundle config;

    private String message;
    private String messageBold;
    private String messageLong;

    /**
     * The data Bundle must not be null, since getString is called on it at once. The three texts
     * are read only here, so later changes to the Bundle don't reach these fields.
     */
    public PopupInfo(String key, Bundle data, Bundle config) {
        this.key = key;
        this.data = data;
        this.config = config;
        message = data.getString("message");
        messageBold = data.getString("message_bold");
        messageLong = data.getString("message_long");
    }

    public String getKey() {
        return key;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageBold() {
        return messageBold;
    }

    /**
     * True whenever "message_bold" holds a non-null value, including an empty string.
     */
    public boolean hasMessageBold() {
        return messageBold != null;
    }

    public String getMessageLong() {
        return messageLong;
    }

    public boolean hasMessageLong() {
        return messageLong != null;
    }
}
