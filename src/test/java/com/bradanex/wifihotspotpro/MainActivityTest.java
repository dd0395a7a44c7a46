/*
 * Robolectric tests drive MainActivity through its main-screen buttons and check which layout is
 * visible, the Bluetooth adapter state, toasts, started intents and notifications. Each test
 * builds a fresh activity with start(), sets network or adapter state through Robolectric shadows,
 * clicks a view with click() and then asserts on what changed. The click helper idles the main
 * looper, so work the activity posts, such as the PAN service connection that ShadowBluetoothPan
 * delivers, has run before any assertion. Tethering state is read back through the activity's own
 * reflective handle in tetheringOn().
 */
package com.bradanex.wifihotspotpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests set state on this adapter before start() and read it afterwards to see what the
     * activity did to Bluetooth.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so startup side
        // effects have happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs everything posted to the main looper by the click; without it, posted UI
        // changes and the PAN listener callback would not yet be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void goOffline(MainActivity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and wifi are marked disconnected, so no network type the activity may check
        // looks online.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    private static boolean tetheringOn(MainActivity activity) throws Exception {
        // The Method held in mIsBTTetheringOn is invoked on BTSrvInstance and its result unboxed,
        // so a null result would throw here.
        return (Boolean) activity.mIsBTTetheringOn.invoke(activity.BTSrvInstance);
    }

    @Test
    public void startShowsMainScreenAndSwitchesBluetoothOff() {
        // The adapter starts enabled so that the false at the end proves startup switched it off.
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = start();

        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // The launch intent resolving to MainActivity shows it is the package's launcher entry.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
        assertEquals(View.GONE, visibility(activity, R.id.loading_layout));
        assertEquals(View.GONE, visibility(activity, R.id.create_hotspot_layout));
        assertEquals(View.GONE, visibility(activity, R.id.receive_hotspot_layout));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectEnablesBluetoothOpensSettingsAndNotifies() {
        MainActivity activity = start();
        click(activity, R.id.connect_hotspot);

        assertTrue(adapter.isEnabled());
        assertEquals(View.GONE, visibility(activity, R.id.main_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.receive_hotspot_layout));
        assertTrue(text(activity, R.id.connect_hotspot_message).startsWith("Connect to the wifi connected device"));
        // getNextStartedActivity removes and returns the first started intent, here the Bluetooth
        // settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("WIFI Hotspot",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void disconnectSwitchesBluetoothOffAndReturnsToMainScreen() {
        MainActivity activity = start();
        click(activity, R.id.connect_hotspot);
        // Going offline first shows that disconnecting does not need an internet connection.
        goOffline(activity);
        click(activity, R.id.disconnect_hotspot);

        assertFalse(adapter.isEnabled());
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
        assertEquals(View.GONE, visibility(activity, R.id.receive_hotspot_layout));
    }

    @Test
    public void createAndConnectNeedInternet() {
        MainActivity activity = start();
        goOffline(activity);
        // Each button is tried in turn; both must stay on the main screen, show the toast and
        // start no activity.
        for (int id : new int[]{R.id.create_hotspot, R.id.connect_hotspot}) {
            click(activity, id);

            assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
            assertEquals("Internet Connection required to proceed!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Neither refused click may have turned Bluetooth on.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectWorksOnWifiOnlyTabletWhileWifiConnects() {
        MainActivity activity = start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mimics a device with no mobile network and no active network, whose wifi is only
        // connecting; the connect flow must still proceed.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        click(activity, R.id.connect_hotspot);

        assertEquals(View.VISIBLE, visibility(activity, R.id.receive_hotspot_layout));
    }

    @Test
    @Config(sdk = 28)
    public void createStartsTetheringAndShowsHotspot() throws Exception {
        // The expected message holds "PIXEL", so the adapter name is shown upper-cased.
        adapter.setName("Pixel");
        MainActivity activity = start();
        // Clicking without idling lets the loading screen be checked before the posted PAN
        // connection runs.
        activity.findViewById(R.id.create_hotspot).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.loading_layout));
        // Idling now delivers the service connection, after which the hotspot screen replaces the
        // loading screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, visibility(activity, R.id.loading_layout));
        assertEquals(View.VISIBLE, visibility(activity, R.id.create_hotspot_layout));
        assertTrue(text(activity, R.id.hotspot_message).startsWith("Hotspot created! \nSearch for the PIXEL "));
        assertTrue(adapter.isEnabled());
        assertTrue(tetheringOn(activity));
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The discoverable request asks for 300 seconds; the 0 default would only appear if the
        // extra were missing.
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    @Config(sdk = 28)
    public void createWithoutAdapterNameShowsItsAddress() {
        // With no adapter name the message falls back to the address, upper-cased:
        // "aa:bb:cc:dd:ee:ff" is expected as " AA:BB:CC:DD:EE:FF ".
        adapter.setName(null);
        shadowOf(adapter).setAddress("aa:bb:cc:dd:ee:ff");
        MainActivity activity = start();
        click(activity, R.id.create_hotspot);

        assertTrue(text(activity, R.id.hotspot_message).contains(" AA:BB:CC:DD:EE:FF "));
    }

    @Test
    @Config(sdk = 28)
    public void closeStopsTetheringAndReturnsToMainScreen() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.create_hotspot);
        // click() idled the looper, so the PAN proxy is connected and tethering is already on
        // here.
        assertTrue(tetheringOn(activity));
        // Closing is done offline to show it does not need internet either.
        goOffline(activity);
        click(activity, R.id.close_hotspot);

        assertFalse(tetheringOn(activity));
        assertFalse(adapter.isEnabled());
        assertEquals(View.VISIBLE, visibility(activity, R.id.main_layout));
        assertEquals(View.GONE, visibility(activity, R.id.create_hotspot_layout));
    }
}
