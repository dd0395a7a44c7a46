/*
 * Shares this phone's internet over Bluetooth PAN tethering, switching a main, loading, hotspot
 * and connect screen with four buttons. Creating a hotspot checks connectivity, enables Bluetooth
 * and calls toggleTethering, which reflectively builds a BluetoothPan proxy; when that proxy
 * binds, BTPanServiceListener flips tethering and reports through changeToggleState to
 * onSuccessTetheringOn, which fills the hotspot screen and asks for discoverability. Connecting
 * enables Bluetooth, opens the system Bluetooth settings and posts a notification. The adapter,
 * PAN proxy and isTetheringOn Method live in shared fields, so IsBluetoothTetherEnabled returns
 * false until toggleTethering has filled BTSrvInstance and mIsBTTetheringOn.
 */
package com.bradanex.wifihotspotpro;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Holds the application context set in onCreate; it backs every toast and is passed to the PAN
     * proxy constructor and its listener.
     */
    @SuppressLint("StaticFieldLeak")
    static Context MyContext;
    /**
     * Static so the static getLocalBluetoothName can reach it; most click handlers refresh it
     * through getBTAdapter before use.
     */
    static BluetoothAdapter mBluetoothAdapter=null;
    /**
     * Built once in onCreate and launched only from makeDiscoverable.
     */
    Intent discoverableIntent;
    private Button createHotspot;
    private Button connectHotspot;
    private Button closeHotspot;
    private Button disconnectHotspot;
    private Bitmap bitmap=null;
    /**
     * Set by checkInternetConnection from the active network's type; left unchanged when no
     * network is active.
     */
    private boolean isWifi=false;
    /**
     * Reflection handles filled on each toggleTethering call; until the first call
     * mIsBTTetheringOn and BTSrvInstance are null.
     */
    Class<?> classBluetoothPan=null;
    Constructor<?> BTPanCtor=null;
    Object BTSrvInstance=null;
    Method mIsBTTetheringOn;
    /**
     * Empty parameter list for getDeclaredMethod, and, cast to Object[], an empty argument list
     * for invoke.
     */
    Class<?>[] noparams = new Class[]{};

    /**
     * Set on a create-hotspot click and cleared by makeDiscoverable, so the discoverable request
     * is launched at most once per click.
     */
    boolean isFirst=false;
    private TextView txt_hotspotStartedMsg;
    private TextView txt_connectHotspotMsg;

    private RelativeLayout mainLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout hotspotLayout;
    private RelativeLayout connectHotspotLayout;
    private static final String SOME_PROB_MSG="Some problem occured! Please, try agian!";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        createHotspot=(Button)findViewById(R.id.create_hotspot);
        connectHotspot=(Button)findViewById(R.id.connect_hotspot);
        closeHotspot=(Button)findViewById(R.id.close_hotspot);
        disconnectHotspot=(Button)findViewById(R.id.disconnect_hotspot);
        txt_hotspotStartedMsg=(TextView)findViewById(R.id.hotspot_message);
        txt_connectHotspotMsg=(TextView)findViewById(R.id.connect_hotspot_message);


        mainLayout=(RelativeLayout)findViewById(R.id.main_layout);
        loadingLayout=(RelativeLayout)findViewById(R.id.loading_layout);
        hotspotLayout=(RelativeLayout)findViewById(R.id.create_hotspot_layout);
        connectHotspotLayout=(RelativeLayout)findViewById(R.id.receive_hotspot_layout);

        createHotspot.setOnClickListener(this);
        connectHotspot.setOnClickListener(this);
        closeHotspot.setOnClickListener(this);
        disconnectHotspot.setOnClickListener(this);

        MyContext=getApplicationContext();

        mBluetoothAdapter=getBTAdapter();
        if(mBluetoothAdapter.isEnabled())
        {
            mBluetoothAdapter.disable();
        }
        discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        //Here, 300 is number of seconds for which the device will be made discoverable
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

    }

    @Override
    public void onClick(View v) {

        // Dispatches on the clicked view id; disconnect_hotspot is the last case, so it needs no
        // break.
        switch (v.getId())
        {

            case R.id.create_hotspot:
                // checkInternetConnection also restores the main screen and shows a toast when a
                // network is disconnected.
                if (checkInternetConnection()) {

                    loadingLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.GONE);
                    // On the first click no proxy exists yet, so this is false and the else branch
                    // enables Bluetooth and toggles tethering.
                    if(IsBluetoothTetherEnabled())
                    {
                        loadingLayout.setVisibility(View.GONE);
                        hotspotLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        try{
                            mBluetoothAdapter=getBTAdapter();
                        mBluetoothAdapter.enable();
                        // BluetoothAdapter.enable is asynchronous; the short pause gives the
                        // adapter time to start before the PAN proxy is created.
                        Thread.sleep(100);

                        toggleTethering();}
                        catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(MyContext,"Creating hotspot..", Toast.LENGTH_SHORT).show();
                    // Lets the first successful tethering callback request discoverability through
                    // makeDiscoverable.
                    isFirst=true;
                }
                else {
                    Toast.makeText(MyContext, "Internet Connection required to proceed!", Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.connect_hotspot:
                if (checkInternetConnection()) {

                    // Enables Bluetooth and sends the user to the system Bluetooth settings to
                    // pair with the sharing device.
                    Toast.makeText(MyContext,"Preparing to connect..", Toast.LENGTH_SHORT).show();
                    mBluetoothAdapter=getBTAdapter();
                    mBluetoothAdapter.enable();
                    mainLayout.setVisibility(View.GONE);
                    connectHotspotLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(MyContext, "Bluetooth will be enabled automatically!", Toast.LENGTH_SHORT).show();
                    txt_connectHotspotMsg.setText("Connect to the wifi connected device for internet access! You will be automatically redirected to the bluetooth devices page.");
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intentOpenBluetoothSettings);

                    // Create the notification
                    NotificationCompat.Builder mBuilder =
                            (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("WIFI Hotspot")
                                    .setContentText("Connect to the wifi connected device for internet access! You will be automatically redirected to the bluetooth devices page.");

// Set the sound
                    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(uri);

// Send the notification.
                    // it would leave the simple notification in notification bar to indicate this procedural information.
                    int notificationId = 0;
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, mBuilder.build());


                }
                else {
                    Toast.makeText(MyContext, "Internet Connection required to proceed!", Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.close_hotspot:
                // Closing and disconnecting need no internet connection, so they still work after
                // the connection drops.
                Toast.makeText(MyContext,"Closing your hotspot..", Toast.LENGTH_SHORT).show();
                // Creates a fresh proxy whose callback reads the current tethering state and sets
                // the opposite, turning it off when it is on; the adapter is then disabled right
                // after toggleTethering's 250 ms pause.
                toggleTethering();
                mBluetoothAdapter.disable();
                hotspotLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.disconnect_hotspot:
                Toast.makeText(MyContext,"Disconnecting hotspot..", Toast.LENGTH_SHORT).show();
                // Only turns Bluetooth off and returns to the main screen; no tethering call is
                // made on this side.
                mBluetoothAdapter=getBTAdapter();
                if(mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
                mainLayout.setVisibility(View.VISIBLE);
                connectHotspotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when mobile or wifi is connected or connecting. If neither is, but either
     * reports DISCONNECTED, it restores the main screen and toasts; if both are in some other
     * state, such as DISCONNECTING, it returns false silently.
     */
    private boolean checkInternetConnection() {

        boolean  isConnected=false;
        // get Connectivity Manager object to check connection

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Mobile or wifi, connected or connecting, counts as online.
        if ((stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTED)
                || (stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.CONNECTING)
                || (stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTING)
                || (stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.CONNECTED)) {

            // get network type; no network is active yet while an interface is still connecting
            int netType = activeNetwork == null ? -1 : activeNetwork.getType();

            // check for wifi
            if (netType == ConnectivityManager.TYPE_WIFI) {
                isWifi = true;
            }

            // else if for mobile data
            else if (netType == ConnectivityManager.TYPE_MOBILE) {
                isWifi = false;
            }

            // set connection status and usage type
            isConnected = true;
        }
        else if ((stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) == NetworkInfo.State.DISCONNECTED) || (stateOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) == NetworkInfo.State.DISCONNECTED)) {

            // Undoes the loading screen that the create path may already have shown.
            loadingLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            // set connection status

            Toast.makeText(MainActivity.this  ," No internet connection to share! ", Toast.LENGTH_LONG).show();
            isConnected = false;
        }


        return  isConnected;
    }

    /**
     * A device without the radio, such as a wifi-only tablet, has no NetworkInfo for its type; it
     * counts as disconnected.
     */
    private static NetworkInfo.State stateOf(NetworkInfo info) {
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    /**
     * Tethering is not changed here directly: each call builds a new BluetoothPan proxy, and the
     * flip happens later in BTPanServiceListener.onServiceConnected once the PAN service binds.
     * The 250 ms sleep blocks the calling thread, which is the click handler's.
     */
    public void toggleTethering(){

        mBluetoothAdapter=getBTAdapter();
        try
        {
            // Looked up again on every call, which also refreshes mIsBTTetheringOn for
            // IsBluetoothTetherEnabled.
            classBluetoothPan=Class.forName("android.bluetooth.BluetoothPan");
            mIsBTTetheringOn= classBluetoothPan.getDeclaredMethod("isTetheringOn", noparams);
            BTPanCtor=classBluetoothPan.getDeclaredConstructor(Context.class, BluetoothProfile.ServiceListener.class);
            BTPanCtor.setAccessible(true);
            // Closes the previous proxy, so only one service binding is held at a time.
            if(BTSrvInstance!=null)
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.PAN, (BluetoothProfile) BTSrvInstance);
            // The constructor starts binding to the PAN service; the listener receives the bound
            // proxy.
            BTSrvInstance=BTPanCtor.newInstance(MyContext,new BTPanServiceListener(MyContext));
            Thread.sleep(250);
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Up to API 17 uses the default adapter; later versions read it from the BluetoothManager
     * system service.
     */
    private BluetoothAdapter getBTAdapter() {
        BluetoothAdapter bAdapter;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
            bAdapter = BluetoothAdapter.getDefaultAdapter();
        else {
            // get BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bAdapter = bluetoothManager.getAdapter();
        }
        return bAdapter;
    }

    /**
     * Inverts the tethering state each time a PAN proxy connects, so every toggleTethering call
     * acts as a toggle.
     */
    public class BTPanServiceListener implements BluetoothProfile.ServiceListener {

        public boolean state = false;
        private final Context context;

        public BTPanServiceListener(final Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
            Log.i("MyApp", "BTPan proxy connected");
            boolean nowVal;
            try {
                // Reads isTetheringOn on the proxy and calls setBluetoothTethering with the
                // opposite value; state records the value just requested.
                nowVal = (Boolean) proxy.getClass().getMethod("isTetheringOn").invoke(proxy);
                if (nowVal) {
                    proxy.getClass().getMethod("setBluetoothTethering", boolean.class).invoke(proxy, false);
                    state = false;
                } else {
                    proxy.getClass().getMethod("setBluetoothTethering", boolean.class).invoke(proxy, true);
                    state = true;
                }
                // Reached only when both reflective calls succeed; any listed exception is printed
                // and the screens are left as they are.
                changeToggleState(state);
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }

    }
    /**
     * Acts only while the main screen is hidden, that is during create or connect; turning
     * tethering on leads to onSuccessTetheringOn, turning it off only logs.
     */
    public void changeToggleState(boolean state)
    {
        int visibility=mainLayout.getVisibility();
        try {
            if (visibility==View.GONE) {

                if (state) {
                    onSuccessTetheringOn();
                } else {
                    Log.d("asisi", "change button for off tethering");
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Invokes the stored isTetheringOn on the stored proxy; any exception, including the null
     * Method before the first toggle, yields false.
     */
    private boolean IsBluetoothTetherEnabled()
    {
        boolean bIsOn=false;
        try {

            if(mBluetoothAdapter!=null)
              bIsOn = (Boolean) mIsBTTetheringOn.invoke(BTSrvInstance, (Object[])noparams);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return bIsOn;
    }
    /**
     * Static, so it falls back to the default adapter when none was stored; a null name is
     * replaced by the adapter's hardware address before upper-casing.
     */
    public static String getLocalBluetoothName() {
        if(mBluetoothAdapter== null){
            mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        }
        String name = mBluetoothAdapter.getName();
        if(name == null){
            System.out.println("Name is null!");
            name = mBluetoothAdapter.getAddress();
        }
        // Show the device name in upper case
        return name.toUpperCase();
    }
    /**
     * Launches the discoverable request only when the adapter is not discovering and isFirst is
     * still set, and clears isFirst so later callbacks skip it.
     */
    private void makeDiscoverable() {
        if((mBluetoothAdapter.isDiscovering())==false) {

            if (isFirst) {
                isFirst = false;
                startActivity(discoverableIntent);

            }
            Log.i("Log", "Discoverable ");
        }
    }
    /**
     * Skipped while the connect screen is showing; otherwise shows the hotspot screen with the
     * local Bluetooth name and asks for discoverability.
     */
    public void onSuccessTetheringOn()
    {
        if(connectHotspotLayout.getVisibility()==View.GONE) {
            loadingLayout.setVisibility(View.GONE);
            hotspotLayout.setVisibility(View.VISIBLE);
            txt_hotspotStartedMsg.setText("Hotspot created! \nSearch for the "+getLocalBluetoothName()+" in other phones through the app and connect for internet access!");
            makeDiscoverable();
            // If the proxy still reports tethering off, the user is sent to wireless settings and
            // told by notification and toast to switch tethering on manually.
            if(!IsBluetoothTetherEnabled()){
                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intentOpenBluetoothSettings);

                NotificationCompat.Builder mBuilder =
                        (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("WIFI Hotspot")
                                .setContentText("On Bluetooth Tethering and go back to app please!");

// Set the sound
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(uri);

// Send the notification.
                int notificationId = 0;
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, mBuilder.build());

                Toast.makeText(MyContext, "On Bluetooth Tethering and go back to app please!", Toast.LENGTH_LONG).show();

            }

        }
    }
}
