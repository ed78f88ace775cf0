/*
 * Stores the User record and builds AuthInfo from it. getUser treats the first loaded row as the
 * user, and the delete and token-update methods act only on that row. getAuthInfo copies the
 * tokens and device id into an AuthInfo object for the networking caller.
 */
package com.pelterel.cloudstorage.GreenDao.Service

import com.pelterel.cloudstorage.CloudStorageApplication
import com.pelterel.cloudstorage.GreenDao.Model.User
import unnamed.API
import vaka.com.networking.caller.AuthInfo

object UserService {

    fun save(app: CloudStorageApplication, user: User) {
        app.openDB()
        app.userDao.save(user)
    }

    fun getUser(app: CloudStorageApplication) : User? {
        app.openDB()
        val list = app.userDao.loadAll()

        // If several rows exist, only the first is used; null is returned when the table is empty.
        return if (list.isNotEmpty()) list[0] else null
    }

    fun delete(app: CloudStorageApplication, user: User) {
        app.openDB()
        app.userDao.delete(user)
    }

    fun clearUserData(app: CloudStorageApplication) {
        app.openDB()
        val user = getUser(app)
        // Nothing is deleted when no user is stored.
        if (user is User) app.userDao.delete(user)
    }

    fun getAuthInfo(app: CloudStorageApplication) : AuthInfo? {
        val authInfo = AuthInfo()
        val user = getUser(app)

        authInfo.accessToken = user?.accessToken
        authInfo.refreshToken = user?.refreshToken
        authInfo.deviceId = user?.deviceId
        // The refresh endpoint is filled in only when an access token exists; otherwise it is an
        // empty string.
        authInfo.refreshTokenApi = if (authInfo.accessToken is String) API.getApi(API.refreshToken) else ""
        // With no user or no refresh token the result is null, so callers get no AuthInfo without
        // a token to refresh with.
        return if (authInfo.refreshToken == null) null else authInfo
    }

    fun updateAccessToken(app: CloudStorageApplication, accessToken: String) {
        app.openDB()
        val user = getUser(app)
        // Without a stored user the new token is dropped and nothing is saved.
        if (user is User) {
            user.accessToken = accessToken
            app.userDao.save(user)
        }
    }
}
