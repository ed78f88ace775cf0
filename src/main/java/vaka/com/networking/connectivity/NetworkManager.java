package vaka.com.networking.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * A class which listens for connectivity status changes.<br/>
 * Manages {@link BroadcastReceiver} to receive notifications from OS regarding
 * events like Wi-Fi state change, mobile data state change, etc
 * 
 */
public class NetworkManager {

    /** Log method name to distinguish logs from different method */
    private static final String sLogMethodName = "NetworkManager";

    /** Context used to query connectivity and register the receiver */
    private Context mContext = null;

    /** Flag to check if broad cast listener is registered */
    private boolean mIsReceiverOn = false;

    /** List of objects registered as listeners for network status changes */
    private ArrayList<NetworkStatusChangeListener> mListenerList = null;

    /** Previous network state */
    private NetworkState mStatus = null;

    /**
     * Constructor
     */
    public NetworkManager(Context context) {
        // The receiver is registered and unregistered on this same context, which the manager
        // keeps for its lifetime.
        mContext = context;
    }

    /**
     * Get current network status
     * 
     * @return {@link NetworkState} object
     */
    public NetworkState getStatusNow() {
        return getStatusNow(mContext);
    }

    /**
     * Get network status
     * 
     * @return {@link NetworkState} object
     */
    private static NetworkState getStatusNow(final Context context) {
        NetworkState state = new NetworkState();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo returns null on devices without that network type; its flags then stay
        // false.
        if (wifiInfo != null) {
            state.setWifiOn(wifiInfo.isConnected());
            state.setRoamingOn(wifiInfo.isRoaming());
            // True only while the link is coming up, never once it is connected.
            state.setWifiConnecting(wifiInfo.isConnectedOrConnecting() && !wifiInfo.isConnected());
        }

        // Runs after the Wi-Fi block, so when both exist the mobile roaming flag replaces the
        // Wi-Fi one.
        if (mobileInfo != null) {
            state.setMobileDataOn(mobileInfo.isConnected());
            state.setRoamingOn(mobileInfo.isRoaming());
            state.setMobileDataConnecting(mobileInfo.isConnectedOrConnecting() && !mobileInfo.isConnected());
        }
        return state;
    }

    /**
     * Start network state broadcast receiver
     */
    private void startNetworkReceiver() {
        if (mIsReceiverOn)
            return;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, filter);
        mIsReceiverOn = true;
    }

    /**
     * Stop network state broadcast receiver
     */
    private void stopNetworkReceiver() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag is checked
        // first.
        if (!mIsReceiverOn)
            return;
        mContext.unregisterReceiver(mReceiver);
        mIsReceiverOn = false;
    }
    
    /**
     * Broadcast receiver to receive notification from OS regarding events like
     * Wi-Fi state change, Mobile data state change, etc
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                NetworkState state = getStatusNow();

                // mStatus is null until the first broadcast, so the first settled state always
                // reaches listeners.
                if (!state.isValueEquals(mStatus)) {
                    // Connecting states are withheld but still stored below, so the settled state
                    // that follows differs and is delivered.
                    if (!state.isMobileDataConnecting() && !state.isWifiConnecting()) {
                        if (mListenerList != null) {
                            // A copy, so a listener may unregister itself while being told.
                            for (NetworkStatusChangeListener listener : new ArrayList<NetworkStatusChangeListener>(mListenerList)) {
                                listener.onNetworkStateChanged(state);
                            }
                        }
                    }
                }
                mStatus = state;
            }

        }
    };

    /**
     * Registers a listener for network status changes
     * 
     * @param listener
     *            a listener to be registered
     */
    public void addNetworkStatusChangeListener(NetworkStatusChangeListener listener) {
        if (listener == null)
            return;

        if (mListenerList == null) {
            mListenerList = new ArrayList<NetworkStatusChangeListener>();
        }
        // Duplicates are kept: a listener added twice is notified twice and must be removed twice.
        mListenerList.add(listener);
        // The receiver starts with the first listener; later calls return early.
        startNetworkReceiver();
    }

    /**
     * Unregister a listener for network status changes
     * 
     * @param listener
     *            a registered listener to be unregistered
     */
    public void removeNetworkStatusChangeListener(NetworkStatusChangeListener listener) {
        if (listener == null || mListenerList == null)
            return;

        mListenerList.remove(listener);

        // The receiver stops only once every listener, counting duplicates, has been removed.
        if (mListenerList.isEmpty())
            stopNetworkReceiver();
    }
}
