/*
 * Wraps each backend endpoint in one function that builds name/value parameter pairs, resolves the
 * endpoint URL and hands both to the application's HttpCaller along with an anonymous APICallback
 * subclass. Most functions read the device id from UserService.getAuthInfo and send it with each
 * request, using an empty string when no auth info exists. Each overridden onAPIReturnOK parses
 * the successful body, either with org.json or with ParseApiResult, and reports to the caller's
 * CommonCallback. Some handlers also write to the stored User or to app.categoryList, so later
 * requests and screens see the new tokens, plans or categories.
 */
package com.pelterel.cloudstorage.ApiManager

import com.rensaren.Config
import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.CheckStorageUsageData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.GreenDao.Model.User
import com.pelterel.cloudstorage.GreenDao.Service.UserService

import java.net.URLEncoder

import org.json.JSONObject

import unnamed.API

import vaka.com.networking.caller.HttpCaller

/**
 * Holds no state of its own; every function gets its context from the app argument and reads or
 * writes persisted user data through UserService.
 */
object ApiRequest {
    /**
     * Makes no network request: it opens the database on the application object and then reports
     * success with a null result, synchronously and on the caller's thread.
     */
    fun getDBKey(app: CloudStorageApplication, callback: CommonCallback) {
        app.openDB()
        callback.onSuccess(null)
    }


    fun checkVersionCode(app: CloudStorageApplication, callback: CommonCallback) {
        // The device id is sent as an empty string here. Unlike the authenticated calls,
        // checkVersionCode, checkPriority, getHKMsisdn and getMacauMsisdn use the API constant
        // directly as the URL instead of passing it through API.getApi. They also give APICallback
        // an explicit false fifth argument.
        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", ""),
        )
        val apiUrl = API.checkVersionCode
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value,
            callback,
            false,
        ) {
            override fun onAPIReturnOK(returnPara: String) {
                // The raw response body is passed on unparsed and untrimmed; interpreting it is
                // left to the caller.
                callback.onSuccess(returnPara)
            }
        }

        // Sent through call rather than callWTR. The same holds for the other pre-login requests,
        // the PIN and login requests and refreshToken.
        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


    fun checkPriority(app: CloudStorageApplication, callback: CommonCallback) {
        // Same request shape as checkVersionCode: an empty deviceId, a direct API constant as the
        // URL, and the raw body returned to the caller.
        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", ""),
        )
        val apiUrl = API.checkPriority
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value,
            callback,
            false,
        ) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(returnPara)
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Reports a Boolean through onSuccess that tells whether the msisdn qualifies as the SIM type
     * the server checks. The device id comes from stored auth info, or is empty before login.
     */
    fun checkSmcSimType(app: CloudStorageApplication, callback: CommonCallback, msisdn: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("msisdn", msisdn),
        )
        val apiLabel = API.checkSmcSimType
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                // When Config.skipPinFlow is set, the body is never parsed and the result is
                // always true, so a malformed response cannot fail this path.
                if (Config.skipPinFlow) {
                    callback.onSuccess(true)
                    return
                }

                val responseBody = JSONObject(returnPara)
                val result = responseBody.getJSONObject("result")
                // Only the exact string "Y" gives true; "N", "y" or any other value gives false. A
                // body without a result object or an isBssSss key makes org.json throw
                // JSONException before any callback runs.
                if (result.getString("isBssSss") == "Y") {
                    callback.onSuccess(true)
                }else {
                    callback.onSuccess(false)
                }
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Returns the response body trimmed, so surrounding whitespace such as a trailing newline does
     * not end up in the number the caller stores or sends on.
     */
    fun getHKMsisdn(app: CloudStorageApplication, callback: CommonCallback) {
        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", ""),
        )
        val apiUrl = API.getHKMsisdn
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value,
            callback,
            false,
        ) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(returnPara.trim())
            }
    }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Same as getHKMsisdn except for the endpoint constant; the trimmed body is passed to
     * onSuccess as a String.
     */
    fun getMacauMsisdn(app: CloudStorageApplication, callback: CommonCallback) {
        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", ""),
        )
        val apiUrl = API.getMacauMsisdn
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value,
            callback,
            false,
        ) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(returnPara.trim())
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Sent as a POST with the device id and msisdn. The response body is ignored, and success is
     * reported as null once APICallback hands over an OK response.
     */
    fun requestOneTimePin(app: CloudStorageApplication, callback: CommonCallback, msisdn: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("msisdn", msisdn),
        )
        val apiLabel = API.requestOneTimePin
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * The PIN is sent as a plain parameter next to the msisdn. The server decides whether the pair
     * is valid, and this function only turns its answer into success or an INVALID_PIN error.
     */
    fun confirmPin(app: CloudStorageApplication, callback: CommonCallback, msisdn: String, pin: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("msisdn", msisdn),
            arrayOf("pin", pin),
        )
        val apiLabel = API.confirmPin
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                val result = responseBody.getString("result")
                // The comparison is exact and case-sensitive: only "valid" succeeds, and every
                // other string, including "Valid", becomes onFail with INVALID_PIN.
                if(result == "valid"){

                    callback.onSuccess(null)
                    }
                else {
                    callback.onFail(AppError(AppError.Type.INVALID_PIN))
                }

            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }



    /**
     * On success this saves the server-issued device id, access token, refresh token and msisdn
     * into the single stored User, then reports null. Failures reach the caller through
     * failCallback.
     */
    fun loginAuth(app: CloudStorageApplication, callback: CommonCallback, msisdn: String, pin: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("msisdn", msisdn),
            arrayOf("pin", pin),
        )
        val apiLabel = API.loginAuth
        val apiUrl = API.getApi(apiLabel)
        // Only forwards failures; success is reported by the API callback itself
        val failCallback: CommonCallback = object : CommonCallback {
            override fun onFail(error: AppError) {
                callback.onFail(error);
            }

            override fun onSuccess(obj: Any?) {

            }
        }
        // APICallback receives failCallback instead of the caller's callback. Failures are
        // therefore forwarded, while success is signalled only from onAPIReturnOK after the user
        // is saved. Its empty onSuccess means a success call from APICallback itself would go
        // nowhere.
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, failCallback) {
            override fun onAPIReturnOK(returnPara: String) {
                try {
                    val responseBody = JSONObject(returnPara)
                    // Shadows the outer deviceId. This value is the one returned by the server,
                    // and it replaces whatever device id was stored before.
                    val deviceId = responseBody.getJSONObject("result").getString("deviceId")
                    val accessToken = responseBody.getJSONObject("result").getString("token")
                    val refreshToken = responseBody.getJSONObject("result").getString("refreshToken")
                    val userMsisdn = responseBody.getJSONObject("result").getString("msisdn")


                        // Reuses the stored user if there is one, so its language setting survives
                        // a re-login. Only a newly created User gets the default language "en".
                        var userEntity: User? = UserService.getUser(app)
                        if (userEntity == null) {
                            userEntity = User()
                            userEntity.lang = "en"
                        }
                        userEntity.deviceId = deviceId
                        userEntity.accessToken = accessToken
                        userEntity.refreshToken = refreshToken
                        userEntity.msisdn = userMsisdn
                        // Saving before calling back means that any request the caller starts from
                        // onSuccess already reads the new tokens and device id.
                        UserService.save(app, userEntity)

                    callback.onSuccess(null)
                } catch (e: Exception) {
                    throw e
                }
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }


    /**
     * Reports the server's "subscriber" field as a String. Along the way it stores the current
     * plan code and a comma-joined list of the other plan codes on the persisted User.
     */
    fun checkSubStatus(app: CloudStorageApplication, callback: CommonCallback){
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.checkSubStatus
        val apiUrl = API.getApi(apiLabel)

        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                // With Config.loginDirectly set, this reports "Y" at once. The response is not
                // parsed and the stored plan fields are left unchanged.
                if (Config.loginDirectly) {
                    callback.onSuccess("Y")
                    return
                }

                val responseBody = JSONObject(returnPara)
                val subscriberStatus = responseBody.getJSONObject("result").getString("subscriber")
                val planList = responseBody.getJSONObject("result").getJSONArray("plan")
                // Example: plans [CURRENT:A, OLD:B, EXPIRED:C] give active "A" and inactive "B,C".
                // An empty plan array leaves both as empty strings and clears any previously
                // stored values.
                var active = ""
                var inactive = ""
                for(i in 0..planList.length() - 1){
                    // Any planType other than "CURRENT" counts as inactive. If several entries are
                    // CURRENT, the last one overwrites the earlier ones.
                    if(planList.getJSONObject(i).getString("planType") == "CURRENT"){
                        active = planList.getJSONObject(i).getString("planCode")
                    }else{
                        // The empty-string check avoids a leading comma, so a single inactive plan
                        // B is stored as "B" and not ",B".
                        if (inactive == ""){
                            inactive = planList.getJSONObject(i).getString("planCode")
                        }else{
                            inactive = inactive + "," + planList.getJSONObject(i).getString("planCode")
                        }
                    }
                }

                // Requires a stored User, normally created by loginAuth; without one the !! throws
                // NullPointerException before the callback is reached.
                val userEntity = UserService.getUser(app)
                userEntity!!.subscriptionPlan = active
                userEntity.deActivatedPlan = inactive
                UserService.save(app, userEntity)

                callback.onSuccess(subscriberStatus)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Posts the chosen plan code and reports null on success. No local state changes here, so the
     * caller must run checkSubStatus again to refresh the stored plan fields.
     */
    fun applySubscription(app: CloudStorageApplication, callback: CommonCallback, planCode: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("planCode", planCode),
        )
        val apiLabel = API.applySubscription
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * The action string is passed to the server unchanged. Its allowed values are not checked
     * here, and success is reported as null.
     */
    fun changeSubscriptionStatus(app: CloudStorageApplication, callback: CommonCallback, planCode: String, action: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("planCode", planCode),
            arrayOf("action", action),
        )
        val apiLabel = API.changeSubscriptionStatus
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * getGoogle defaults to false and is sent as "N"; true is sent as "Y".
     */
    fun getDashboard(app: CloudStorageApplication, callback: CommonCallback, getGoogle: Boolean = false) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("getGoogle", if(getGoogle){"Y"}else{"N"}),
        )
        val apiLabel = API.getDashboard
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                // total, usedSpace and usedSpacePct stay strings, exactly as the server sent them;
                // no number parsing or unit conversion happens before they are wrapped in
                // CheckStorageUsageData.
                val total = responseBody.getJSONObject("result").getString("total")
                val usedSpace = responseBody.getJSONObject("result").getString("usedSpace")
                val usedSpacePct = responseBody.getJSONObject("result").getString("usedSpacePct")

                val checkStorageUsageData = CheckStorageUsageData(total, usedSpace, usedSpacePct)
                callback.onSuccess(checkStorageUsageData)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Sends only the device id as a POST; no file content passes through this function. Success is
     * reported as null.
     */
    fun uploadFile(app: CloudStorageApplication, callback: CommonCallback) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.uploadFile
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * Requests download URLs for the items in list whose selected flag is set. It writes each
     * returned URL into the matching FileItem's downloadUrl in the caller's own list, then reports
     * null.
     */
    fun downLoadFile(app: CloudStorageApplication, callback: CommonCallback, list: List<FileItem>) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId = authInfo?.deviceId ?: ""
        // Unselected items are skipped. Only selected ids are sent, but the response is matched
        // against the full list.
        var selectFileList: MutableList<FileItem> = mutableListOf()
        list.forEach { file ->
            if (file.selected) selectFileList.add(file)
        }
            // Each id is URL-encoded before joining with commas. For example, ids "a b" and "c/d"
            // become "a+b,c%2Fd", so a comma inside an id is encoded and cannot be mistaken for
            // the separator.
            var fileIdsList = ""
            selectFileList.forEach { file->
                if (fileIdsList == "") {
                    fileIdsList += URLEncoder.encode(file.fileId , "UTF-8")
                } else {
                    fileIdsList += "," + URLEncoder.encode(file.fileId , "UTF-8")
                }
            }
            // With nothing selected, the function returns before any request is made and neither
            // onSuccess nor onFail is called.
            if (fileIdsList == "") return



        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileIds", fileIdsList),
        )
        val apiLabel = API.downLoadFile
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                val result = responseBody.getJSONArray("result")

                // The range is empty for an empty result array, which still ends in
                // onSuccess(null).
                for(index in 0..result.length() - 1){
                    val downloadUrl = result.getJSONObject(index).getString("url")
                    val fileId = result.getJSONObject(index).getString("fileId")
                    // The returned fileId is compared with the unencoded FileItem.fileId. single()
                    // throws unless exactly one item in list matches, so a missing id or a
                    // duplicate id stops the loop with an exception.
                    val file = list.filter { it.fileId == fileId }.single()
                    file.downloadUrl = downloadUrl
                }
                // Success carries no data. Callers read the URLs from the FileItem objects they
                // passed in, which this loop has changed.
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }



    /**
     * Parses the category folder list, sorts it, stores it in app.categoryList for shared use, and
     * returns the same list instance through onSuccess.
     */
    fun getCatFolderList(app: CloudStorageApplication, callback: CommonCallback) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.getCatFolderList
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val localResult: ArrayList<CatFolderListData> = ParseApiResult.getCatFolderList(returnPara)

                // Lists with zero or one item are already in order. Larger lists are sorted by
                // categoryName using natural, case-sensitive String order.
                if (localResult.size > 1) {
                    localResult.sortWith(compareBy { it.categoryName })
                }

                // The stored list and the one passed to onSuccess are the same object, so later
                // changes made through either reference show up in both.
                app.categoryList = localResult

                callback.onSuccess(localResult)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


    /**
     * The catId argument is sent under the parameter name "categoryId". The parsed FileItem list
     * is returned through onSuccess.
     */
    fun getFolderList(app: CloudStorageApplication, callback: CommonCallback, catId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("categoryId", catId),
        )
        val apiLabel = API.getFolderList
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val localResult: MutableList<FileItem> = ParseApiResult.fileList(returnPara)
                callback.onSuccess(localResult)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Same flow as getFolderList without a category: the response is parsed by
     * ParseApiResult.fileList and the list is passed on unchanged.
     */
    fun getRecentList(app: CloudStorageApplication, callback: CommonCallback) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.getRecentList
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val localResult: MutableList<FileItem> = ParseApiResult.fileList(returnPara)
                callback.onSuccess(localResult)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Identical in shape to getRecentList, only pointing at the favourites endpoint.
     */
    fun getFavouriteList(app: CloudStorageApplication, callback: CommonCallback) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.getFavouriteList
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val localResult: MutableList<FileItem> = ParseApiResult.fileList(returnPara)
                callback.onSuccess(localResult)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }

    /**
     * Requires stored auth info: the !! throws NullPointerException when getAuthInfo returns null,
     * even though the deviceId line above would tolerate it.
     */
    fun refreshToken(app: CloudStorageApplication, callback: CommonCallback) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""
        val refresh = authInfo!!.refreshToken

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("refreshToken", refresh),
        )
        val apiLabel = API.refreshToken
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                // Only the access token is replaced. The stored refresh token is kept and sent
                // again on the next refresh.
                val newToken = responseBody.getJSONObject("result").getString("token")

                val user: User? = UserService.getUser(app)
                // Throws if no User is stored; otherwise the new token is saved before onSuccess
                // so that any retried request uses it.
                user!!.accessToken = newToken
                UserService.save(app, user)

                callback.onSuccess(null)
            }
        }

        app.httpCaller.call(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }


    /**
     * Returns the server's "result" string, a share URL, through onSuccess exactly as received;
     * nothing here decodes it.
     */
    fun shareFile(app: CloudStorageApplication, callback: CommonCallback, fileId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileId", URLEncoder.encode(fileId , "UTF-8")),
        )
        val apiLabel = API.shareFile
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                val encodedUrl = responseBody.getString("result")

                callback.onSuccess(encodedUrl)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


    /**
     * Sent as a GET. The fileId is URL-encoded like the other file operations, and success is
     * reported as null.
     */
    fun renameFile(app: CloudStorageApplication, callback: CommonCallback, fileId: String, newFilename: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileId", URLEncoder.encode(fileId, "UTF-8")),
            arrayOf("newFilename", newFilename),
        )
        val apiLabel = API.renameFile
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


    /**
     * Posts the URL-encoded fileId to the remove endpoint; no local list is updated here, so
     * callers refresh their own views.
     */
    fun removeFile(app: CloudStorageApplication, callback: CommonCallback, fileId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileId", URLEncoder.encode(fileId , "UTF-8")),
        )
        val apiLabel = API.removeFile
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }


    /**
     * A single URL-encoded id is sent under "fileIds", the same key downLoadFile fills with a
     * comma-joined list.
     */
    fun addFavourite(app: CloudStorageApplication, callback: CommonCallback, fileId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileIds", URLEncoder.encode(fileId , "UTF-8")),
        )
        val apiLabel = API.addFavourite
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * Mirrors addFavourite with the remove endpoint; it sends one encoded id under "fileIds" and
     * reports null.
     */
    fun removeFavourite(app: CloudStorageApplication, callback: CommonCallback, fileId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileIds", URLEncoder.encode(fileId , "UTF-8")),
        )
        val apiLabel = API.removeFavourite
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                callback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * Takes no callback: the request is sent and both its success and its failure are swallowed by
     * the empty failCallback.
     */
    fun addToRecent(app: CloudStorageApplication, fileId: String) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileId", URLEncoder.encode(fileId, "UTF-8")),
        )
        val apiLabel = API.addToRecent
        val apiUrl = API.getApi(apiLabel)
        // The result of this call is ignored
        val failCallback: CommonCallback = object : CommonCallback {
            override fun onFail(error: AppError) {
            }

            override fun onSuccess(obj: Any?) {

            }
        }

        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, failCallback) {
            override fun onAPIReturnOK(returnPara: String) {
                // Calls the empty success handler, so a successful response has no visible effect.
                failCallback.onSuccess(null)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }


    /**
     * Sent as a POST with only the device id. ParseApiResult.getPlanOption turns the body into the
     * PlanOption list handed to onSuccess.
     */
    fun getPlanOption(app: CloudStorageApplication, callback: CommonCallback){
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""


        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
        )
        val apiLabel = API.getPlanOption
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val planOptions: MutableList<PlanOption> = ParseApiResult.getPlanOption(returnPara)
                callback.onSuccess(planOptions)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_POST,
            apiCallback
        )
    }

    /**
     * fileSize is sent as its decimal string, so 1048576 bytes becomes "1048576". The server
     * decides whether that amount still fits in the user's quota.
     */
    fun checkHasEnoughSpace(app: CloudStorageApplication, callback: CommonCallback, fileSize: Long) {
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""

        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileSize", fileSize.toString()),
        )
        val apiLabel = API.checkHasEnoughSpace
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                val result = responseBody.getString("result")

                // Only "Y" counts as enough space. Any other result becomes onFail with
                // NO_ENOUGH_SPACE instead of a success value.
                if (result == "Y")  callback.onSuccess(null)
                else callback.onFail(AppError(AppError.Type.NO_ENOUGH_SPACE))
            }

        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


    /**
     * The filename is sent under the key "fileName". The server's "result" string is handed to
     * onSuccess without being interpreted here.
     */
    fun checkFilename(app: CloudStorageApplication, callback: CommonCallback, filename: String){
        val authInfo = UserService.getAuthInfo(app)
        val deviceId: String = authInfo?.deviceId ?: ""


        var value: Array<Array<String>> = arrayOf(
            arrayOf("deviceId", deviceId),
            arrayOf("fileName", filename),
        )
        val apiLabel = API.checkFileName
        val apiUrl = API.getApi(apiLabel)
        val apiCallback = object : APICallback(
            app,
            apiUrl,
            value, callback) {
            override fun onAPIReturnOK(returnPara: String) {
                val responseBody = JSONObject(returnPara)
                val result = responseBody.getString("result")

                callback.onSuccess(result)
            }
        }

        app.httpCaller.callWTR(
            apiUrl,
            value,
            HttpCaller.TYPE_GET,
            apiCallback
        )
    }


}
