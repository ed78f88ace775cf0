/*
 * Reports an operation's outcome: a result of any type, or an AppError.
 */
package com.pelterel.cloudstorage.ApiManager

import com.pelterel.cloudstorage.Common.AppError

interface CommonCallback {
    fun onSuccess(obj: Any?)
    fun onFail(error: AppError)
}
