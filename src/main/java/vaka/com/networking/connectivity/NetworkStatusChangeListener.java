package vaka.com.networking.connectivity;

import java.util.EventListener;

/**
 * Called only for settled states that differ from the last one seen.
 */
public interface NetworkStatusChangeListener extends EventListener {

    /**
     * Called when network state changes 
     * 
     * @param state
     *            {@link NetworkState} object containing current status
     */
    public void onNetworkStateChanged(NetworkState state);
}
