/*
 * Drives RNExternalOverlayModule through Host and checks the module's own duties: its name and the
 * package's lists, asking for the overlay permission, starting and stopping OverlayService along
 * the host's lifecycle, closing popups on a pause and resume, and picking up the host app's
 * popup_image drawable. Each test builds its own Host, and the @After hook destroys whichever one
 * is left.
 */
package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.provider.Settings;
import android.widget.ImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The module's side: loading, the permission, the host's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    /**
     * A test that has already destroyed its host sets this to null, so the hook does not destroy
     * that host a second time.
     */
    private Host host;

    @After
    public void destroyHost() {
        if (host != null) host.destroy();
    }

    @Test
    public void packageLoadsTheModule() {
        host = new Host();
        assertEquals("RNExternalOverlay", host.module.getName());
        assertTrue(new RNExternalOverlayPackage().createViewManagers(host.context).isEmpty());
    }

    @Test
    public void firstResumeWithPermissionStartsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        host = new Host();
        // resume() also runs deliver(), which turns the start intent into a running service; the
        // overlay window exists before any popup is shown.
        host.resume();
        assertNotNull(host.service);
        assertNotNull(host.overlay());
    }

    @Test
    public void withoutPermissionSettingsOpenAfter100msOnFirstResumeOnly() {
        ShadowSettings.setCanDrawOverlays(false);
        host = new Host();
        ShadowActivity activity = shadowOf(host.activity);
        host.resume();
        // The settings request waits 100 ms: nothing is started at 99 ms, and at 100 ms request
        // code 1 goes out with the app's package URI.
        host.idleFor(99);
        assertNull(activity.getNextStartedActivityForResult());
        host.idleFor(1);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(1, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertNull(host.service);

        // Only the first resume asks; a later one starts nothing, even after a full second.
        host.resume();
        host.idleFor(1000);
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void activityResultStartsTheServiceOnlyForRequest1WithPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        host = new Host();
        host.resume();
        // Request 1 without the permission starts nothing, and request 2 is ignored even with the
        // permission.
        host.context.onActivityResult(host.activity, 1, Activity.RESULT_OK, null);
        ShadowSettings.setCanDrawOverlays(true);
        host.context.onActivityResult(host.activity, 2, Activity.RESULT_OK, null);
        host.deliver();
        assertNull(host.service);

        // Request 1 starts the service once the permission is there, even with RESULT_CANCELED, so
        // the result code is not what decides.
        host.context.onActivityResult(host.activity, 1, Activity.RESULT_CANCELED, null);
        host.deliver();
        assertNotNull(host.service);
    }

    @Test
    public void pauseThenResumeClosesAllOnce() {
        host = Host.running();
        host.show("order-1", "first");
        host.resume();
        assertEquals(1, host.popups().size());

        // A pause followed by a resume closes every popup and removes the window.
        host.pause();
        host.resume();
        assertNull(host.overlay());

        // The next resume without a pause keeps the new popup, so one pause closes everything only
        // once.
        host.show("order-2", "second");
        host.resume();
        assertEquals(1, host.popups().size());
    }

    @Test
    public void stopServiceAndHostDestroyStopTheService() {
        host = Host.running();
        host.show("order-1", "first");
        host.module.stopService();
        host.deliver();
        assertNull(host.service);
        assertNull(host.overlay());

        // showPopup after stopService brings the service and window back; host destroy then stops
        // them and unregisters the module from the default EventBus.
        host.show("order-2", "second");
        assertNotNull(host.overlay());
        host.destroy();
        assertNull(host.service);
        assertNull(host.overlay());
        assertFalse(EventBus.getDefault().isRegistered(host.module));
        host = null;
    }

    @Test
    public void theAppsPopupImageShowsOnEveryPopupAndIsHiddenWithoutOne() {
        host = Host.running();
        host.show("order-1", "first");
        assertFalse(host.shows(0, R.id.popup_image));
        host.destroy();

        host = Host.running(withPopupImage(host.app));
        host.show("order-1", "first");
        host.show("order-2", "second");
        assertTrue(host.shows(0, R.id.popup_image));
        assertNotNull(((ImageView) host.popupView(1, R.id.popup_image)).getDrawable());
    }

    /** The host app's context when the app has a drawable named popup_image. */
    private static Context withPopupImage(Context app) {
        Resources resources = app.getResources();
        Resources withImage = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                // Only a drawable lookup for popup_image is answered, with a platform star icon;
                // every other lookup goes to the app's real resources.
                return name.equals("popup_image") && defType.equals("drawable")
                        ? android.R.drawable.star_on : super.getIdentifier(name, defType, defPackage);
            }
        };
        // Host makes this wrapper the React context's base, so the module sees these resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return withImage;
            }
        };
    }
}
