/*
 * Application subclass holding process-wide state: a lazily opened encrypted greenDAO session with
 * its DAOs, cached lists of file items, categories, plans and dashboard usage, and a lazily built
 * HTTP caller. Each cached list is paired with a NeedRefresh flag. onCreate points the upload
 * service at an OkHttp client built once by getHttpClient. openDB must run before the lateinit DAO
 * fields are read, and closeDB lets a later openDB set the database up again.
 */
package com.pelterel.cloudstorage

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.CheckStorageUsageData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.Tls12SocketFactory
import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.GreenDao.Model.DaoMaster
import com.pelterel.cloudstorage.GreenDao.Model.DaoSession
import com.pelterel.cloudstorage.GreenDao.Model.FileInfoDao
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatusDao
import com.pelterel.cloudstorage.GreenDao.Model.UserDao
import com.pelterel.cloudstorage.GreenDao.MyOpenHelper
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.okhttp.OkHttpStack
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import org.greenrobot.greendao.database.Database
import vaka.com.networking.caller.HttpCaller
import vaka.com.networking.caller.OkHttpCaller

class CloudStorageApplication : Application() {

    var helper: DaoMaster.OpenHelper? = null
    var db: Database? = null
    var daoSession: DaoSession? = null
    lateinit var userDao: UserDao
    lateinit var fileInfoDao: FileInfoDao
    lateinit var uploadStatusDao: UploadStatusDao
    /**
     * These start as null and are assigned elsewhere; each has a matching NeedRefresh flag
     * declared below.
     */
    var favouriteList: ArrayList<FileItem>? = null
    var recentList: ArrayList<FileItem>? = null
    var photoList: ArrayList<FileItem>? = null
    var videoList: ArrayList<FileItem>? = null
    var audioList: ArrayList<FileItem>? = null
      var otherList: ArrayList<FileItem>? = null
    var categoryList: ArrayList<CatFolderListData>? = null

    var favouriteListNeedRefresh = false
    var recentListNeedRefresh = false
    var photoListNeedRefresh =false
    var videoListNeedRefresh = false
    var audioListNeedRefresh = false
    var otherListNeedRefresh = false
    var catListNeedRefresh = false
    var dashboardDataNeedRefresh = false


    var dashboardData: CheckStorageUsageData? = null
    var planList: ArrayList<PlanOption>? = null
    var planListNeedRefresh = false
    var isUploading = false
    val spName = "cloudSp"
    val TNC = "https://docs.google.com/gview?embedded=true&url=https://files.example/policy/CloudStorageTC.pdf"
    val privacyPolicy = "https://docs.google.com/gview?embedded=true&url=https://files.example/policy/PrivacyPolicy.pdf"
    lateinit var lang:String

    var main = false
    var splash = false
    var plan = false
    var pin = false
    var redirect = false

    var mHttpCaller : HttpCaller? = null


    /**
     * Builds an OkHttpCaller on first access and sets its user agent from the OS release, the app
     * version name and the device model; later accesses return that same instance.
     */
    val httpCaller: HttpCaller get() {
        if (mHttpCaller == null){
            mHttpCaller = OkHttpCaller()
            // OS Release version
            val releaseVersion = Build.VERSION.RELEASE
            // App Build version
            val buildVersion = AppManager.getAppVersionName(this)
            // Product Model
            val productModel = Build.MODEL
            mHttpCaller!!.setUA(releaseVersion, buildVersion, productModel)
        }
        return mHttpCaller!!
    }

    override fun onCreate() {
        super.onCreate()

        // Both settings are assigned in onCreate, so they are in place before any upload can start
        // in this process.
        UploadService.NAMESPACE = "com.pelterel.cloudstorage"
        UploadService.HTTP_STACK = OkHttpStack(
            getHttpClient(this))

    }

    /**
     * Setup runs only while helper is null, so repeated calls reuse the existing session. The key
     * opens the encrypted database file, so every open of an existing file needs the same key.
     */
    fun openDB(key:String = "YOUR_DB_KEY"){
        if(helper==null){
            helper = MyOpenHelper(this,"cloudStorage-db")
            db = helper!!.getEncryptedWritableDb(key)
            daoSession = DaoMaster(db).newSession()
            userDao= daoSession!!.userDao
            fileInfoDao = daoSession!!.fileInfoDao
            uploadStatusDao = daoSession!!.uploadStatusDao
        }
    }


    /**
     * Setting helper back to null is what allows the next openDB call to run its setup again.
     */
    fun closeDB(){
        db?.close()
        helper?.close()
        helper=null

    }

    private fun getHttpClient(
        context: Context
    ): OkHttpClient {
        // In OkHttp a timeout of zero means no timeout, so connect, write and read never time out.
        // Pings every 5 seconds apply to HTTP/2 and web socket connections, and cache(null) turns
        // off response caching.
        val clientBuilder = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .connectTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(5, TimeUnit.SECONDS)
            .cache(null)

        return enableTls12OnPreLollipop(clientBuilder).build()
    }


     private fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // Runs only on API levels 16 through 21 inclusive. On other levels the builder is returned
        // unchanged.
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                sc.init(null, null, null)
                client.sslSocketFactory(
                    Tls12SocketFactory(
                        sc.socketFactory
                    )
                )

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()

                // The TLS 1.2-only spec comes first. COMPATIBLE_TLS and CLEARTEXT remain as
                // further specs for connections the first one cannot serve.
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                client.connectionSpecs(specs)
            } catch (exc: Throwable) {
                Log.e("OkHttp", "Error while setting TLS 1.2", exc)
            }

        }

        return client
    }



}
