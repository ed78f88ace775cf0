package vaka.com.networking.connectivity;

/**
 * This class represents network state
 */
public class NetworkState {

    /** Flag indicating mobile data status */
    private boolean mIsMobileDataOn = false;

    /** Flag indicating Wi-Fi data status */
    private boolean mIsWifiOn = false;

    /** Flag indicating roaming status */
    private boolean mIsRoamingOn = false;

    /** Flag indicating mobile data is connecting but not yet connected */
    private boolean mIsMobileDataConnecting = false;

    /** Flag indicating Wi-Fi is connecting but not yet connected */
    private boolean mIsWifiConnecting = false;

    /**
     * Sets mobile network status as on/off
     * 
     * @param isMobileDataOn
     */
    public void setMobileDataOn(boolean isMobileDataOn) {
        mIsMobileDataOn = isMobileDataOn;
    }

    /**
     * sets Wi-Fi status
     * 
     * @param isWifiOn
     */
    public void setWifiOn(boolean isWifiOn) {
        // Set from isConnected, so on means connected; a link still coming up is reported by the
        // connecting flag.
        mIsWifiOn = isWifiOn;
    }

    /**
     * sets roaming status
     * 
     * @param isRoamingOn
     */
    public void setRoamingOn(boolean isRoamingOn) {
        // One value for both networks; the last setter call wins.
        mIsRoamingOn = isRoamingOn;
    }

    /**
     * Sets Mobile data connecting status
     * 
     * @param isMobileDataConnecting
     */
    public void setMobileDataConnecting(boolean isMobileDataConnecting) {
        mIsMobileDataConnecting = isMobileDataConnecting;
    }

    /**
     * Sets Wi-Fi connecting status
     * 
     * @param isWifiConnecting
     */
    public void setWifiConnecting(boolean isWifiConnecting) {
        mIsWifiConnecting = isWifiConnecting;
    }

    /**
     * Checks if mobile data is up.
     * 
     * @return true/false
     */
    public boolean isMobileDataOn() {
        return mIsMobileDataOn;
    }

    /**
     * Checks if Wi-Fi data is up.
     * 
     * @return true/false
     */
    public boolean isWifiOn() {
        return mIsWifiOn;
    }

    /**
     * Checks if roaming is on
     * 
     * @return true/false
     */
    public boolean isRoamingOn() {
        return mIsRoamingOn;
    }

    /**
     * Checks if mobile data is being connected.
     * 
     * @return true/false
     */
    public boolean isMobileDataConnecting() {
        return mIsMobileDataConnecting;
    }

    /**
     * Checks if Wi-Fi is being connected.
     * 
     * @return true/false
     */
    public boolean isWifiConnecting() {
        return mIsWifiConnecting;
    }

    /**
     * Checks if any of the data networks are up.
     * 
     * @return true/false
     */
    public boolean isNetworkOn() {
        // Connecting does not count: mobile connecting with Wi-Fi off gives false.
        return mIsMobileDataOn || mIsWifiOn;
    }

    /**
     * Equality check
     * 
     * @param obj
     *            Object to compare with
     * @return true/false
     */
    public boolean isValueEquals(final NetworkState obj) {
        // Compares all five flags and is separate from equals(), which this class leaves as
        // identity. A null argument counts as a difference, so the first state compared is treated
        // as a change.
        if (obj == null) {
            return false;
        } else if (obj.isMobileDataConnecting() != isMobileDataConnecting()) {
            return false;
        } else if (obj.isMobileDataOn() != isMobileDataOn()) {
            return false;
        } else if (obj.isNetworkOn() != isNetworkOn()) {
            return false;
        } else if (obj.isRoamingOn() != isRoamingOn()) {
            return false;
        } else if (obj.isWifiConnecting() != isWifiConnecting()) {
            return false;
        } else if (obj.isWifiOn() != isWifiOn()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NetworkState [mIsMobileDataOn=" + mIsMobileDataOn + ", mIsWifiOn=" + mIsWifiOn + ", mIsRoamingOn=" + mIsRoamingOn
                + ", mIsMobileDataConnecting=" + mIsMobileDataConnecting + ", mIsWifiConnecting=" + mIsWifiConnecting + "]";
    }
}
