/*
 * Prints, without asserting, what the overlay shows when JavaScript asks for two popups and the
 * driver then taps 5 min on the first. It registers an emitter that prints each event sent to
 * JavaScript. print walks the overlay window and each card in order, listing the texts each card
 * was given and which containers are visible.
 */
package com.lorbero.externaloverlay;

import android.view.View;
import android.widget.TextView;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays React Native's part around the module under Robolectric and prints what the
 * overlay shows. Run it with `mvn -B test -Dtest=OverlayExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {

    @Test
    public void run() {
        // The host: React context on an activity, the module from RNExternalOverlayPackage,
        // resumed with the overlay permission granted, then the app goes to the background.
        Host host = Host.running();
        host.context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("JavaScript received " + name + " " + data));

        // JavaScript's calls.
        host.module.showPopup("order-1", Host.map("message", "Pickup: 12 Main Street",
                "message_bold", "2.4 km away", "message_long", "Two passengers, one suitcase"), Host.map());
        // This popup gets only a message, so print leaves out its bold and long lines.
        host.module.showPopup("order-2", Host.map("message", "Pickup: 5 Station Road"), Host.map());
        // One deliver() runs the main looper and hands the intents from both calls to the service
        // before anything is read.
        host.deliver();
        print(host);

        System.out.println("The driver taps 5 min on popup 1");
        host.click(0, R.id.button_5min);
        print(host);
        // Destroying the host stops the service at the end of the run.
        host.destroy();
    }

    private static void print(Host host) {
        View overlay = host.overlay();
        // The drag handler is reported only when a window exists; with no window the popup list is
        // empty too.
        System.out.println("Overlay window: " + (overlay == null ? "none" : "shown, drag handler "
                + visible(overlay.findViewById(R.id.drag_handler))));
        for (int i = 0; i < host.popups().size(); i++) {
            System.out.println("  popup " + (i + 1) + ":");
            line(host, i, "message", R.id.order_message);
            line(host, i, "bold", R.id.order_message_bold);
            line(host, i, "long", R.id.order_message_long);
            System.out.println("    image " + visible(host.popupView(i, R.id.popup_image))
                    + ", answer buttons " + visible(host.popupView(i, R.id.unconfirmed_container))
                    + ", confirmed view " + visible(host.popupView(i, R.id.confirmed_container))
                    + ", pending cover " + visible(host.popupView(i, R.id.loading_container)));
        }
    }

    /**
     * Hidden lines are skipped, so a line a popup was not given is not printed empty.
     */
    private static void line(Host host, int popup, String label, int id) {
        if (host.shows(popup, id)) {
            System.out.println("    " + label + ": " + ((TextView) host.popupView(popup, id)).getText());
        }
    }

    private static String visible(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
