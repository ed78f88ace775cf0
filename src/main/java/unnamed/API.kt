/*
 * Holds the server base addresses and the relative endpoint paths the app calls, and builds a full
 * address by putting the active base in front of a path. getApiCode maps a full address back to a
 * numeric request code, so callers must build addresses through getApi while the same base is
 * active. Every value can be read anywhere but reassigned only inside this object.
 */
package unnamed

import com.rensaren.Config

object API {

    /**
     * There is one base address for each Config.server value, and prefix picks among them.
     */
    var localPrefix = "http://10.0.0.102:8080/smc_csmapp-webapp/mobile/api/"
        private set
    var devPrefix = "http://dev.appvendor.example/csmapp/mobile/api/"
        private set
    var stagingPrefix = "https://staging.carrier.example/csmapp/mobile/api/"
        private set
    var productionPrefix = "https://csm.carrier.example/csmapp/mobile/api/"
        private set
    var playstorePrefix = "https://csm.carrier.example/csmapp/mobile/api/"
        private set

    /**
     * This is recomputed on every read. The cloudstorage.api.prefix system property wins when it
     * is set; otherwise Config.server picks the base. Changing either one changes every later
     * getApi result.
     */
    val prefix: String
        get() = System.getProperty("cloudstorage.api.prefix") ?: when (Config.server) {
            Config.local -> localPrefix
            Config.dev -> devPrefix
            Config.staging -> stagingPrefix
            Config.production -> productionPrefix
            Config.playstore -> playstorePrefix
            else -> "You don't have this url prefix! "
        }

    /**
     * This is plain concatenation with no separator check, so each base must end in a slash and
     * each path must not start with one.
     */
    fun getApi(api: String): String {
        return prefix + api
    }

    /**
     * Branches are tried in order and the first equal string wins. Anything unmatched yields 0,
     * including a relative path passed in without going through getApi.
     */
    fun getApiCode(api: String): Int {
        return when (api) {
            // These two values are already absolute addresses, so they are compared as given
            // rather than through getApi.
            checkVersionCode -> 1001
            checkPriority -> 1002
            // Strings are compared whole, so an address built under a different prefix than the
            // current one falls through to 0.
            getApi(checkSmcSimType) -> 1003
            getApi(requestOneTimePin) -> 1004
            getApi(confirmPin) -> 1005
            getApi(loginAuth) -> 1006
            getApi(checkSubStatus) -> 1007
            getApi(applySubscription) -> 1008
            getApi(changeSubscriptionStatus) -> 1009
            getApi(getDashboard) -> 1010
            getApi(uploadFile) -> 1011
            getApi(downLoadFile) -> 1012
            getApi(getCatFolderList) -> 1013
            getApi(getFolderList) -> 1014
            getApi(getRecentList) -> 1015
            getApi(getFavouriteList) -> 1016
            getApi(shareFile) -> 1017
            getApi(renameFile) -> 1018
            getApi(removeFile) -> 1019
            getApi(addFavourite) -> 1020
            getApi(removeFavourite) -> 1021
            getApi(addToRecent) -> 1022
            getApi(changeLanguage) -> 1023
            getApi(refreshToken) -> 1024
            getApi(getPlanOption) -> 1025
            getApi(checkHasEnoughSpace) -> 1026
            getApi(checkFileName) -> 1027
            else -> 0
        }
    }

    //General API
    var getDBKey = "getEncryptKey.do"
        private set
    /**
     * These absolute addresses are used as they stand; getApi is not meant to prefix them.
     */
    var checkVersionCode = "http://dndr.carrier.example/appinfo/android/cs_version.txt"
        private set
    var checkPriority = "http://dndr.carrier.example/appinfo/android/cs_priority.txt"
        private set

    //Login API
    var getHKMsisdn = "http://wapi2.carrier.example/wap/wmc/servlet/msisdnx2"
        private set
    var getMacauMsisdn = "http://macau.appvendor.example/cloudStorage/cs_empty_msisdn.txt"
        private set
    /**
     * From here on, the relative paths are appended to prefix by getApi.
     */
    var checkSmcSimType = "checkSmcSimType.do"
        private set
    var requestOneTimePin = "requestPin.do"
        private set
    var confirmPin = "confirmPin.do"
        private set
    var loginAuth = "clientLogin.do"
        private set
    var checkSubStatus = "checkSubscriptionStatus.do"
        private set
    var applySubscription = "applySubscription.do"
        private set
    var changeSubscriptionStatus = "changeSubscriptionStatus.do"
        private set

    //Main API
    var getDashboard = "getDashboard.do"
        private set
    /**
     * For example, getApi(uploadFile) yields prefix + "uploadFile.do", and getApiCode on that
     * string returns 1011.
     */
    var uploadFile = "uploadFile.do"
        private set
    var downLoadFile = "downloadFile.do"
        private set
    var getCatFolderList = "getCategoryFolderList.do"
        private set
    var getFolderList = "getCategoryContentList.do"
        private set
    var getRecentList = "getRecentList.do"
        private set
    var getFavouriteList = "getFavoriteList.do"
        private set
    var shareFile = "shareFile.do"
        private set
    var renameFile = "renameFile.do"
        private set
    var removeFile = "removeFile.do"
        private set
    var addFavourite = "addFavourite.do"
        private set
    var removeFavourite = "removeFavourite.do"
        private set
    var addToRecent = "addToRecent.do"
        private set
    var changeLanguage = "changeLanguage.do"
        private set
    var refreshToken = "refreshToken.do"
        private set
    var getPlanOption = "getPlanOption.do"
        private set
    var checkHasEnoughSpace = "checkHasEnoughSpace.do"
        private set
    /**
     * This is the last path with a code (1027). getDBKey and the absolute login addresses have no
     * branch in getApiCode, so they map to 0.
     */
    var checkFileName = "checkFileName.do"
        private set

}
