/*
 * Hosts the home screen. It shows one fragment at a time in fragmentContainer, along with the
 * navigation drawer, the top-bar tools and the upload sheet, and fragments call back into it
 * through FragmentCallback. At start, getAllList fires asynchronous list and dashboard requests,
 * each success sets a readiness flag, and hideLoading re-polls on the shared handler until every
 * flag is set or a failure clears canProceed. An upload starts when a picker or camera result
 * reaches onActivityResult, whose Uris go to prepareUpload; there each file is checked, and if all
 * pass the total size goes to a space check. uploadMultipart starts one multipart request and
 * records an UploadStatus row, and scanUploadProcessRunnable polls those rows to drive the bottom
 * progress bar. All delayed runnables share one handler, which onDestroy empties.
 */
package com.pelterel.cloudstorage.UI.Home

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.rensaren.Config
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.pelterel.cloudstorage.ApiManager.ApiModel.CatFolderListData
import com.pelterel.cloudstorage.ApiManager.ApiModel.FileItem
import com.pelterel.cloudstorage.ApiManager.ApiModel.PlanOption
import com.pelterel.cloudstorage.ApiManager.ApiRequest
import com.pelterel.cloudstorage.ApiManager.CommonCallback
import com.pelterel.cloudstorage.Common.AlertMessage
import com.pelterel.cloudstorage.Common.AppError
import com.pelterel.cloudstorage.Common.AppManager
import com.pelterel.cloudstorage.GreenDao.Model.UploadStatus
import com.pelterel.cloudstorage.GreenDao.Service.UploadStatusService
import com.pelterel.cloudstorage.GreenDao.Service.UserService
import com.pelterel.cloudstorage.LogManager.MyLog
import com.pelterel.cloudstorage.R
import com.pelterel.cloudstorage.UI.Category.AudioFragment
import com.pelterel.cloudstorage.UI.Category.CategoryFragment
import com.pelterel.cloudstorage.UI.Category.OthersFragment
import com.pelterel.cloudstorage.UI.Category.PhotoFragment
import com.pelterel.cloudstorage.UI.Category.VideoFragment
import com.pelterel.cloudstorage.UI.Category.ViewDetailFragment
import com.pelterel.cloudstorage.UI.Common.BaseActivity
import com.pelterel.cloudstorage.UI.Common.BaseFragment
import com.pelterel.cloudstorage.UI.Common.FragmentCallback
import com.pelterel.cloudstorage.UI.Common.PopUp
import com.pelterel.cloudstorage.UI.Common.SelectModeCallback
import com.pelterel.cloudstorage.UI.Favourite.FavouriteFragment
import com.pelterel.cloudstorage.UI.Login.RedirectActivity
import com.pelterel.cloudstorage.UI.Plan.ChoosePlanFragment
import com.pelterel.cloudstorage.UI.Plan.ConfirmPlanFragment
import com.pelterel.cloudstorage.UI.Recent.RecentFragment
import com.pelterel.cloudstorage.UI.Setting.SettingFragment

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import net.gotev.uploadservice.Logger
import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.UploadService

import unnamed.API

class MainActivity : BaseActivity(), FragmentCallback{

    /**
     * Cleared by any list or category request's onFail and never set back to true here, so
     * hideLoading stops waiting and removes the overlay on its next tick.
     */
    internal var canProceed = true
    /**
     * Starts true, so back presses and drawer navigation are ignored until the first
     * loading(false) runs on the UI thread.
     */
    internal var isLoading = true
    /**
     * True only while the upload sheet is slid in; onBackPressed closes the sheet first, and
     * drawer items refuse to switch screens while it is open.
     */
    internal var isShowingUploadChoice = false
    /**
     * Interval in milliseconds between hideLoading polls of the readiness flags.
     */
    private val WAIT_DELAY_TIME = 500L
    /**
     * Created with no looper argument while the activity is being constructed, so it binds to the
     * main looper and every runnable posted here runs on the UI thread.
     */
    internal val handler = Handler()
    /**
     * A single shared instance, so each re-post in hideLoading schedules the same object and
     * onDestroy's removeCallbacksAndMessages cancels it.
     */
    private val hideLoadingRunnable = object : Runnable {
        override fun run() {
            hideLoading()
        }
    }
    /**
     * Absolute path of the temp JPEG handed to the camera; non-null marks a capture in progress,
     * and it is saved in onSaveInstanceState so it survives recreation.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * FileProvider Uri passed as EXTRA_OUTPUT; onActivityResult uploads it and then sets it back
     * to null.
     */
    private var photoURI: Uri? = null
    /**
     * Request codes matched in onRequestPermissionsResult: 0 continues to the picker once read
     * permission is granted, and 1 re-prompts for write permission after a denial.
     */
    val PERMISSION_INTENT_GALLERY = 0
    val PERMISSION_INTENT_DOWNLOAD = 1
    /**
     * Request codes matched in onActivityResult to tell picker, photo-capture and video-capture
     * results apart.
     */
    private val GALLERY_REQUEST_CODE = 100
    private val CAPTURE_PHOTO_REQUEST_CODE = 200
    private val CAPTURE_VIDEO_REQUEST_CODE = 300
    /**
     * Set by whichever upload button was tapped and read by openGallery to choose the MIME filter;
     * it keeps its value for a picker that is opened after a permission prompt.
     */
    private var onlyPhotoAndVideo = true

    /**
     * Sum in bytes of the files accepted in the latest batch, sent to checkHasEnoughSpace; for
     * example, files of 314572800 and 209715200 bytes give 524288000.
     */
    private var totalUploadSize = 0L
    /**
     * Becomes false as soon as one file fails a check, and then no space check or upload is
     * started for the batch.
     */
    private var localNameCheckPass = true
    /**
     * Rebuilt on every prepareUpload call; if a check stops the loop early, it holds only the
     * files accepted before the failure.
     */
    var uploadList : ArrayList<UploadFileInfo>? = null

    /**
     * Category labels returned by guessContentType and stored as UploadStatus.fileType; they are
     * the same strings onFolderChoose compares folder names against.
     */
    val TYPE_PHOTO = "Photos"
    val TYPE_VIDEO = "Video"
    val TYPE_AUDIO = "Audio"
    val TYPE_OTHERS = "Others"

    //Upload Process
    private val JPEG_FILE_PREFIX = "IMG_"
    private val JPEG_FILE_SUFFIX = ".jpg"
    /**
     * One of the seven flags hideLoading waits for; unlike the other six it is not reset by
     * resetIsApiReadyFlag, and no method in this class sets it true.
     */
    internal var dashboard = false
    /**
     * Delay in milliseconds between upload-status scans (1.5 s) and how long the completion
     * message stays before the records are cleared (5 s).
     */
    val UPLOAD_SCAN_DELAY = 1500L
    val UPLOAD_COMPLETE_DELAY = 5000L
    /**
     * Public counters; scanUploadProcessRunnable computes its own counts in local variables of the
     * same names rather than in these fields.
     */
    var finishedItem = 0
    var failItem = 0
    var totalItem = 0

    //flags
    private var photo = false
    private var audio = false
    private var video = false
    private var other = false
    private var recent = false
    private var favourite = false

    //Fragment
    internal val viewDetailFragment = ViewDetailFragment()
    private val categoryFragment = CategoryFragment()
    /**
     * Created lazily by the show...Fragment methods with a folderId argument; later calls reuse
     * the instance, so only the folderId from the first call is ever passed in.
     */
    private var photoFragment : PhotoFragment? = null
    private var audioFragment : AudioFragment? = null
    private var videoFragment : VideoFragment? = null
    private var othersFragment : OthersFragment? = null
    private val favouriteFragment = FavouriteFragment()
    private val recentFragment = RecentFragment()
    internal val choosePlanFragment = ChoosePlanFragment()
    private val settingFragment = SettingFragment()
    /**
     * Replaced by a new instance on every onConfirmPlan; onBackPressed and the drawer read its
     * needToRefreshWholeApp to force a full restart instead of normal navigation.
     */
    internal var confirmPlanFragment : ConfirmPlanFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Logger.setLogLevel(Logger.LogLevel.DEBUG)
        // Restores a pending camera capture, so a photo result arriving after recreation can still
        // find its file and Uri.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath")
        photoURI = savedInstanceState?.getParcelable("photoURI")
        // A recreated activity takes over the upload scan that onDestroy stopped.
        if (savedInstanceState != null) scanUploadAgain()

        // Marks the main screen as live on the shared app object; onResume sets it again and
        // onDestroy clears it.
        app.main = true
        // Shows the loading overlay and starts all list requests before any view wiring, so the
        // overlay covers the screen while the data loads.
        getAllList()

        //NavigationDrawer Navigation Hamburger Button
        findViewById<RelativeLayout>(R.id.homeBtn)?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        }
        findViewById<ImageButton>(R.id.homeBtnImg)?.setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        }

        //TopBar Back Button
        findViewById<RelativeLayout>(R.id.backBtn)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.backBtnImg)?.setOnClickListener {
            onBackPressed()
        }

        //Setting bottom upload view
        findViewById<FloatingActionButton>(R.id.uploadBtn)?.setOnClickListener {
            isShowingUploadChoice = true
            findViewById<LinearLayout>(R.id.uploadFromView)?.animate()?.translationY(0F)
            findViewById<View>(R.id.uploadBg)?.animate()?.alpha(0.5f)
            findViewById<View>(R.id.uploadBgClick)?.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.uploadBgClick)?.setOnClickListener {
            closeUploadChoice()
        }
        // The sheet starts pushed down by its own height, which is taller when the video-capture
        // row is shown; it becomes visible only after that offset animation ends, so it never
        // flashes on screen.
        if(Config.enableUploadVideo) {
            findViewById<LinearLayout>(R.id.uploadFromView)?.animate()?.translationYBy(resources.getDimension(R.dimen.upload_view_height))?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<LinearLayout>(R.id.uploadFromView)?.visibility = View.VISIBLE
                }
            })
            findViewById<RelativeLayout>(R.id.captureVideoFromCameraBtn)!!.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.uploadFromView)?.animate()?.translationYBy(resources.getDimension(R.dimen.upload_view_height_no_video))?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<LinearLayout>(R.id.uploadFromView)?.visibility = View.VISIBLE
                }
            })
            findViewById<RelativeLayout>(R.id.captureVideoFromCameraBtn)!!.visibility = View.GONE
        }
        // Both picker buttons set the MIME scope first, because uploadCheck may defer to the
        // permission dialog and openGallery reads the flag later.
        findViewById<RelativeLayout>(R.id.uploadPhotoVideoBtn)?.setOnClickListener {
            onlyPhotoAndVideo = true
            uploadCheck()
        }
        findViewById<RelativeLayout>(R.id.uploadFilesBtn)?.setOnClickListener {
            onlyPhotoAndVideo = false
            uploadCheck()
        }
        findViewById<RelativeLayout>(R.id.capturePhotoFromCameraBtn)?.setOnClickListener {
            capturePhoto()
        }
        findViewById<RelativeLayout>(R.id.captureVideoFromCameraBtn)?.setOnClickListener {
            captureVideo()
        }

        //set up nav view
        setUpNavigationView()
        refreshUploadViewText()
        // Alpha 0 hides the container's foreground overlay, matching dimBackground(false), until a
        // fragment asks for dimming.
        findViewById<FrameLayout>(R.id.fragmentContainer)?.getForeground()?.setAlpha(0)
        findViewById<View>(R.id.topBarDim)?.visibility = View.GONE

        //select btn
        findViewById<ImageButton>(R.id.selectBtn)?.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment?
            currentFragment?.onChangeMode()
            findViewById<ImageButton>(R.id.selectAllBtn)?.visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.selectBtn)?.visibility = View.GONE
        }

        findViewById<ImageButton>(R.id.selectAllBtn)?.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment?
            currentFragment?.onSelectAll()
        }

        //more btn
        findViewById<ImageButton>(R.id.moreBtn)?.setOnClickListener {
            // The fragment in the container is passed as the popup's SelectModeCallback, so any
            // fragment that shows moreBtn must implement that interface.
            PopUp.show(this, it, PopUp.Type.SelectModeChoice, null, null, supportFragmentManager.findFragmentById(R.id.fragmentContainer) as SelectModeCallback?)
        }

        //search bar
        findViewById<ImageButton>(R.id.searchBtn)?.setOnClickListener {
            // Opens search mode with an empty query; the cancel icon calls onSearch(false, "") to
            // leave it.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment?
            currentFragment?.onSearch(true, "")
        }
        findViewById<ImageView>(R.id.searchCancelBtn)?.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment?
            currentFragment?.onSearch(false, "")
        }
        findViewById<EditText>(R.id.searchEditText)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Refilters on every keystroke with lowercased text; clearing the field passes ""
            // while keeping search mode on, so the full list shows again rather than search
            // closing.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment?
                currentFragment?.let {
                    if (s.isEmpty()) {
                        it.onSearch(true, "")
                    } else {
                        it.onSearch(true, s.toString().toLowerCase())
                    }

                }
            }
        })
        // swallow clicks while the loading view is shown
        findViewById<View>(R.id.loadingView)?.setOnClickListener { }

        // The category screen is added as the root entry with pop disabled, so it is always
        // committed; onBackPressed finishes the activity when only this entry remains.
        replaceFragment(categoryFragment, false)

        // Asks for write permission at start-up so downloads are possible later; the return value
        // is not needed here.
        downloadCheck()
    }

    /**
     * Slides the sheet down by its measured height and fades the backdrop to 0; the height is only
     * non-zero once the sheet has been laid out.
     */
    fun closeUploadChoice() {
        isShowingUploadChoice = false
        findViewById<LinearLayout>(R.id.uploadFromView).animate().translationY(findViewById<LinearLayout>(R.id.uploadFromView)!!.height.toFloat())
        findViewById<View>(R.id.uploadBg).animate().alpha(0f)
        findViewById<View>(R.id.uploadBgClick)!!.visibility = View.GONE
    }

    /**
     * When read permission is missing, only the request is sent; the picker opens later from
     * onRequestPermissionsResult if the user grants it, and nothing happens on denial.
     */
    fun uploadCheck() {
        if(ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                PERMISSION_INTENT_GALLERY)
        }else{
            openGallery()
        }
    }

    /**
     * Returns true only when write permission is already held; false means a request has just been
     * started and its answer will arrive in onRequestPermissionsResult.
     */
    fun downloadCheck() : Boolean {
        if(ContextCompat.checkSelfPermission(
                app,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_INTENT_DOWNLOAD)
            return false

        }else{
            return true
        }
    }

    fun openGallery() {
        var i : Intent
        //compare the version
        if(Build.VERSION.SDK_INT < 19){    //lower than 4.4
            i = Intent(Intent.ACTION_GET_CONTENT)
            if(onlyPhotoAndVideo){
                if(Config.enableUploadVideo) {
                    i.setType("image/* video/*")
                }else{
                    i.setType("image/*")
                }
            }else{
                if(Config.enableUploadVideo) {
                    i.setType("*/*")
                }else{
                    i.setType("image/* application/* audio/* message/* model/* font/* example/* multipart/* text/*")
                }
            }
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        }else{      //4.4 or higher
            i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            if(onlyPhotoAndVideo){
                if(Config.enableUploadVideo) {
                    i.setType("image/* video/*")
                    i.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                }else{
                    i.setType("image/*")
                    i.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))

                }
            }else{
                if(Config.enableUploadVideo) {
                    i.setType("*/*")
                }else{
                    i.setType("image/* application/* audio/* message/* model/* font/* example/* multipart/* text/*")
                    i.putExtra(
                        Intent.EXTRA_MIME_TYPES, arrayOf(
                            "image/*",
                            "application/*",
                            "audio/*",
                            "message/*",
                            "model/*",
                            "font/*",
                            "example/*",
                            "multipart/*",
                            "text/*"))
                }

            }
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true)

        }
        // The chooser result comes back to onActivityResult under GALLERY_REQUEST_CODE, either as
        // one Uri in data or several in ClipData.
        startActivityForResult(Intent.createChooser(i, "Choose file(s)"), GALLERY_REQUEST_CODE)
    }

    /**
     * The camera writes to a file created in advance and exposed through FileProvider; the
     * authority string has to match a provider declared for this app. If creating the file throws
     * IOException, the path is cleared and the camera is not launched.
     */
    fun capturePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoFile: File? = null
        try {
            photoFile = createImageFile()
            mCurrentPhotoPath = photoFile.absolutePath
        } catch (ex: IOException) {
            // Error occurred while creating the File
            ex.printStackTrace()
            mCurrentPhotoPath = null
        }

        photoFile?.let {
            photoURI = FileProvider.getUriForFile(
                this,
                "com.pelterel.cloudstorage",
                it
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(intent, CAPTURE_PHOTO_REQUEST_CODE)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The name is "IMG_" plus the capture time in yyyyMMdd_HHmmss form and an underscore;
        // createTempFile appends a unique part before ".jpg", so two captures in the same second
        // do not collide.
        val imageFileName = JPEG_FILE_PREFIX + timeStamp + "_"
        // Uses the app-specific external pictures directory, which needs no storage permission to
        // write.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        MyLog.print(MyLog.CAPTURE_PHOTO, "storageDir = " + storageDir)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            JPEG_FILE_SUFFIX,  /* suffix */
            storageDir /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Starts the camera only if some activity can handle the intent; the recorded video's Uri
     * comes back in the result's data.
     */
    fun captureVideo() {
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
            takeVideoIntent.resolveActivity(packageManager)?.also {
                startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_REQUEST_CODE)
            }
        }
    }

    /**
     * For each of the three request codes, a RESULT_OK closes the upload sheet and passes the
     * collected Uris to prepareUpload; a cancelled result leaves the sheet open and does nothing
     * else.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                closeUploadChoice()
                data?.let {
                    val returnUri = data.data
                    val mArrayUri = ArrayList<Uri>()
                    if (returnUri is Uri) {
                        mArrayUri.add(returnUri)
                    }

                    // Multi-select results arrive in ClipData, which can be non-null even when
                    // data.data is also set.
                    val mClipData = data.getClipData();
                    if (mClipData != null) {
                        for (i in 0..mClipData.itemCount - 1) {
                            val item = mClipData.getItemAt(i);
                            val uri = item.getUri();
                            // A single pick may come in both places; it is uploaded once.
                            if (!mArrayUri.contains(uri)) mArrayUri.add(uri);
                        }
                    }
                    if (!mArrayUri.isEmpty()) {
                        prepareUpload(mArrayUri)
                    }
                }
            }
        }else if(requestCode == CAPTURE_PHOTO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                closeUploadChoice()
                // Works whether the path and Uri were set just before launching the camera or
                // restored after recreation; without a path the result is ignored.
                if(mCurrentPhotoPath != null) {
                    var mArrayUri = ArrayList<Uri>()
                    photoURI?.let {
                        mArrayUri.add(it)
                        // Runs the media scan before mCurrentPhotoPath is cleared below, because
                        // galleryAddPic reads that path.
                        galleryAddPic()
                        // Cleared so a later camera result cannot upload the same Uri again.
                        photoURI = null
                        if (!mArrayUri.isEmpty()) {
                            prepareUpload(mArrayUri)
                        }
                    }
                    mCurrentPhotoPath = null
                }
            }
        }else if(requestCode == CAPTURE_VIDEO_REQUEST_CODE){
            if (resultCode == Activity.RESULT_OK) {
                closeUploadChoice()
                data?.let {
                    val returnUri = data.data
                    val mArrayUri = ArrayList<Uri>()
                    returnUri?.let {
                        mArrayUri.add(it)
                        if (!mArrayUri.isEmpty()) {
                            prepareUpload(mArrayUri)
                        }
                    }

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Broadcasts a media-scanner request for the captured JPEG so the device gallery indexes it;
     * the caller guarantees mCurrentPhotoPath is not null.
     */
    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(mCurrentPhotoPath!!)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Opens and immediately closes a stream to prove the provider still serves the Uri;
     * FileNotFoundException or IOException returns false.
     */
    private fun isUriValid(uri: Uri) : Boolean {
        try {
            contentResolver.openInputStream(uri)!!.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        MyLog.print(MyLog.UPLOAD_FLOW, "file at $uri exist")
        return true
    }

    /**
     * Checks each Uri in order (readable, has a name and a non-zero size, name not repeated in
     * this batch or among uploads still in progress, at most 1 GiB) and stops at the first failure
     * with one alert. Example: picking a.jpg, a.jpg and b.mp4 accepts the first a.jpg, rejects the
     * second as a local duplicate, never looks at b.mp4, and sends no space check.
     */
    fun prepareUpload(multipleUri : ArrayList<Uri>){

        uploadList = ArrayList()
        totalUploadSize = 0
        localNameCheckPass = true

        for(uri : Uri in multipleUri){
            MyLog.print(MyLog.UPLOAD_FLOW, "uri = " + uri)
            //local check file exist
            if(!isUriValid(uri)) {
                // unexpected error
                AlertMessage.show(
                    this,
                    AppError(AppError.Type.UNEXPECTED_ERROR_FILENAME),
                    DialogInterface.OnClickListener { _, _ -> }
                )
                MyLog.print(MyLog.UPLOAD_FLOW, "Error file not exist")
                localNameCheckPass = false
                break
            }
            var fileInfo = getFileMetaData(uri)

            //local Check filemetadata
            if(fileInfo.filename == "" || fileInfo.size == "" || fileInfo.size.toLong() == 0L){
                // unexpected error
                AlertMessage.show(
                    this,
                    AppError(AppError.Type.UNEXPECTED_ERROR_FILENAME),
                    DialogInterface.OnClickListener { _, _ -> }
                )
                MyLog.print(MyLog.UPLOAD_FLOW, "Error in getting file name, size or file size = 0")
                localNameCheckPass = false
                break
            }

            //local check duplicate file
            var localDuplicateCheck = uploadList?.filter { s -> s.filename == fileInfo.filename}
            var uploadingList = UploadStatusService.getAll(app).filter { s -> s.uploading && s.filename == fileInfo.filename }
            if(!localDuplicateCheck!!.isEmpty() || !uploadingList.isEmpty()) {
                // duplicate local file name
                if (!localDuplicateCheck.isEmpty()) {
                    AlertMessage.show(
                        this,
                        AppError(AppError.Type.DUPLICATE_LOCAL_FILENAME),
                        DialogInterface.OnClickListener { _, _ -> }
                    )
                    MyLog.print(MyLog.UPLOAD_FLOW, "Duplicate local file name")
                } else {
                    AlertMessage.show(
                        this,
                        AppError(AppError.Type.DUPLICATE_UPLOAD_FILENAME),
                        DialogInterface.OnClickListener { _, _ -> }
                    )
                    MyLog.print(MyLog.UPLOAD_FLOW, "Duplicate upload file name")
                }

                localNameCheckPass = false
                break
            }

            //local check file size exceed 1GB
            val fileSize = fileInfo.size.toLong()
            // 1024 * 1024 * 1024 is 1073741824 bytes, which fits in an Int before being compared
            // with the Long; a file of exactly that size is still accepted.
            if(fileSize > 1024 * 1024 * 1024 /*1GB*/){
                AlertMessage.show(this, AppError(AppError.Type.FILE_SIZE_TOO_LARGE), DialogInterface.OnClickListener { _, _ -> })
                MyLog.print(MyLog.UPLOAD_FLOW, "File size too large")
                localNameCheckPass = false
                break
            }

            uploadList!!.add(fileInfo)
            totalUploadSize += fileSize
        }
        //local Check
        if(localNameCheckPass) {
            loading(true)
            //call check space local
            ApiRequest.checkHasEnoughSpace(app, UploadCheckSpaceCallback(this), totalUploadSize)
        }
    }

    /**
     * Builds a notification config titled with the file name, then starts a multipart request that
     * sends the file under field "file" with up to 2 retries and the stored user's bearer token.
     * The id returned by startUpload is saved as a new UploadStatus at 0 percent with uploading =
     * true, which the scan and the duplicate check later read. Any exception, including a missing
     * user, is only logged, and no status row is written.
     */
    fun uploadMultipart(context: Context, info: UploadFileInfo) {

        try {
            var user = UserService.getUser(app)
            val config = UploadNotificationConfig()
            config.setTitleForAllStatuses(info.filename)
            config.cancelled.title = getTextByLang(R.array.cloud_upload_cancel)
            // From Android O a notification needs a channel; the id stays "Upload" while the
            // visible name is this file's name, and re-creating an existing channel id only
            // updates its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val NOTIFICATION_CHANNEL_ID = "Upload"
                val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, info.filename, NotificationManager.IMPORTANCE_LOW)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                config.setNotificationChannelId(NOTIFICATION_CHANNEL_ID)
            }
            val uploadId =
                MultipartUploadRequest(context, API.getApi(API.uploadFile))
                    .addFileToUpload(info.uri.toString(), "file")
                    .setNotificationConfig(config)
                    .setMaxRetries(2)
                    .addHeader("user-agent", "ANDROID_CLOUD_STORAGE")
                    .addHeader("Authorization", "Bearer ${user!!.accessToken}")
                    .setUtf8Charset()
                    .startUpload()

            var uploadStatus = UploadStatus()
            uploadStatus.uploadId = uploadId
            uploadStatus.filename = info.filename
            uploadStatus.percentage = 0
            uploadStatus.uploading = true
            uploadStatus.fileType = guessContentType(info.filename)
            UploadStatusService.save(app, uploadStatus)

        } catch (exc: Exception) {
            Log.e("AndroidUploadService", exc.message, exc)
        }
    }

    /**
     * Maps a file name to one of the four category labels. If the platform's name-to-MIME table
     * knows the name, the image/, video/ or audio/ prefix decides; if not, a short list of
     * extensions decides; anything else is Others. Example: report.pdf ends as Others either way,
     * while an unknown .m4a name falls through to the extension list and becomes Audio.
     */
    fun guessContentType(filename: String): String {
        Log.d("debug", "filename = $filename")
        var mimeType = URLConnection.guessContentTypeFromName(filename)
        var fileType = TYPE_OTHERS
        Log.d("debug", "mimeType = $mimeType")
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                fileType = TYPE_PHOTO
            } else if (mimeType.startsWith("video/")) {
                fileType = TYPE_VIDEO
            } else if (mimeType.startsWith("audio/")) {
                fileType = TYPE_AUDIO
                Log.d("debug", "audio")
            }
        } else {
            Log.d("debug", "here")

            // The name is lowercased before each extension test, so CLIP.MP4 and clip.mp4 both map
            // to Video.
            if(filename.toLowerCase().endsWith(".mp4")){
                fileType = TYPE_VIDEO
            }else if(filename.toLowerCase().endsWith(".mp3")){
                Log.d("debug", "here mp3")
                fileType = TYPE_AUDIO
            }else if(filename.toLowerCase().endsWith(".wma")){
                fileType = TYPE_AUDIO
            }else if(filename.toLowerCase().endsWith(".3gp")){
                fileType = TYPE_VIDEO
            }else if(filename.toLowerCase().endsWith(".aac")){
                fileType = TYPE_AUDIO
            }else if(filename.toLowerCase().endsWith(".flac")){
                fileType = TYPE_AUDIO
            }else if(filename.toLowerCase().endsWith(".m4a")){
                fileType = TYPE_AUDIO
            }
        }
        return fileType
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty result array means the dialog was cancelled; both branches then do nothing.
        if (requestCode == PERMISSION_INTENT_GALLERY) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ) {
                openGallery()
            }
        }else if (requestCode == PERMISSION_INTENT_DOWNLOAD) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.isNotEmpty() &&
                        grantResults[0] != PackageManager.PERMISSION_GRANTED)
            ) {
                AlertMessage.show(this,
                    AppError(AppError.Type.DOWNLOAD_PERMISSION),
                    DialogInterface.OnClickListener { _, _ ->
                        downloadCheck()
                    },
                    R.array.permission_title,
                    true,
                    getTextByLang(R.array.btn_setting))
            }
        }
    }

    /**
     * The back-stack entry is named after the fragment's class. With pop true, the stack is first
     * popped back to an existing entry of that class (flag 0 keeps that entry), and if one is
     * found the begun transaction is simply never committed. Example: with Category, Recent and
     * Favourite stacked, opening Recent pops Favourite and leaves Category and Recent. Otherwise
     * the fragment replaces the container and a new entry is pushed.
     */
    fun replaceFragment(fragment : Fragment, pop : Boolean = true) {
        val backStateName = fragment.javaClass.getName()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)

        if(!pop || !fragmentManager.popBackStackImmediate(backStateName, 0)){
            // fragment not in back stack, create it.
            transaction.replace(R.id.fragmentContainer, fragment)
            transaction.addToBackStack(backStateName)
            transaction.commit()
        }
    }

    /**
     * Does nothing while loading. Otherwise the first matching case wins, in this order: close the
     * drawer, close the upload sheet, restart for a plan change, close the settings web view,
     * leave search, leave select mode, finish at the root, and finally pop the back stack.
     */
    override fun onBackPressed() {
        if(!isLoading) {
            if (findViewById<DrawerLayout>(R.id.drawer).isDrawerVisible(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            } else if (isShowingUploadChoice) {
                closeUploadChoice()
            } else if(confirmPlanFragment != null && confirmPlanFragment!!.isVisible && confirmPlanFragment!!.needToRefreshWholeApp){
                // A confirmed plan change that needs a full refresh replaces normal back
                // navigation with a restart through RedirectActivity.
                onRefreshSubscriptionStatus()
            } else if(settingFragment.isVisible && settingFragment.isShowingWebView){
                settingFragment.closeWebView()
            } else if ((photoFragment != null && photoFragment!!.isVisible && photoFragment!!.isSearchMode
                        || videoFragment != null && videoFragment!!.isVisible && videoFragment!!.isSearchMode
                        || audioFragment != null && audioFragment!!.isVisible && audioFragment!!.isSearchMode
                        || othersFragment != null && othersFragment!!.isVisible && othersFragment!!.isSearchMode
                        || recentFragment.isVisible && recentFragment.isSearchMode
                        || favouriteFragment.isVisible && favouriteFragment.isSearchMode)) {
                (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment).onSearch(
                    false,
                    ""
                )
            } else if ((photoFragment != null && photoFragment!!.isVisible && photoFragment!!.isSelectMode
                        || videoFragment != null && videoFragment!!.isVisible && videoFragment!!.isSelectMode
                        || audioFragment != null && audioFragment!!.isVisible && audioFragment!!.isSelectMode
                        || othersFragment != null && othersFragment!!.isVisible && othersFragment!!.isSelectMode
                        || recentFragment.isVisible && recentFragment.isSelectMode
                        || favouriteFragment.isVisible && favouriteFragment.isSelectMode)) {
                (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BaseFragment).onChangeMode()
                findViewById<ImageButton>(R.id.selectAllBtn)!!.visibility = View.GONE
                findViewById<ImageButton>(R.id.selectBtn)!!.visibility = View.VISIBLE
            } else if (supportFragmentManager.backStackEntryCount == 1){
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onRefreshDrawer() {
        refreshDrawerCheckedItem()
    }

    /**
     * Menu positions 0 to 3 are files, recent, favourite and settings, the same order
     * refreshDrawerText titles them; the plan and detail screens belong to no menu item, so all
     * four are unchecked.
     */
    fun refreshDrawerCheckedItem() {
        if(categoryFragment.isVisible){
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(0).isChecked = true
        }else if(recentFragment.isVisible){
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(1).isChecked = true
        }else if(favouriteFragment.isVisible){
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(2).isChecked = true
        }else if(settingFragment.isVisible){
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(3).isChecked = true
        }else if(choosePlanFragment.isVisible || viewDetailFragment.isVisible){
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(0).isChecked = false
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(1).isChecked = false
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(2).isChecked = false
            findViewById<NavigationView>(R.id.navView)!!.menu.getItem(3).isChecked = false
        }
    }

    /**
     * The requests run asynchronously and finish in any order; only the delayed hideLoading poll
     * decides when the overlay goes away.
     */
    fun getAllList(){
        loading(true)
        resetIsApiReadyFlag()
        getCatList()
        getRecentList()
        getFavouriteList()
        getDashboard(true)
        handler.postDelayed(hideLoadingRunnable, WAIT_DELAY_TIME)
    }

    fun resetIsApiReadyFlag(){
        photo = false
        audio = false
        video = false
        other = false
        recent = false
        favourite = false
    }

    fun getCatList(){
        var catFolderCallback = object : CommonCallback {
            // The four folder requests start only after the category list arrives, because each
            // needs its category id.
            override fun onSuccess(result: Any?) {
                var list =  result as ArrayList<CatFolderListData>
                // The category list is read by position, so it must arrive as audio at index 0,
                // others at 1, photos at 2 and video at 3; fewer than four entries throws here.
                val photoCatId = list.get(2).categoryId
                getPhotoList(photoCatId)
                val audioCatId = list.get(0).categoryId
                getAudioList(audioCatId)
                val videoCatId = list.get(3).categoryId
                getVideoList(videoCatId)
                val otherCatId = list.get(1).categoryId
                getOtherList(otherCatId)
            }
            // Setting canProceed to false stops the loading poll from waiting for lists that will
            // never arrive; the alert's button does nothing.
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getCatFolderList(app, catFolderCallback)
    }

    fun getPhotoList(catId : String){
        var photoFolderCallback = object : CommonCallback {
            // Publishes the list on the shared app object for the photo screen, then sets the flag
            // hideLoading waits for; the audio, video, other, recent and favourite requests below
            // follow the same pattern.
            override fun onSuccess(result: Any?) {
                app.photoList = result as ArrayList<FileItem>
                photo = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getFolderList(app, photoFolderCallback, catId)
    }

    fun getAudioList(catId : String){
        var audioFolderCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.audioList = result as ArrayList<FileItem>
                audio = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getFolderList(app, audioFolderCallback, catId)
    }

    fun getVideoList(catId : String){
        var videoFolderCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.videoList = result as ArrayList<FileItem>
                video = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getFolderList(app, videoFolderCallback, catId)
    }

    fun getOtherList(catId: String){
        var otherFolderCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.otherList = result as ArrayList<FileItem>
                other = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getFolderList(app, otherFolderCallback, catId)
    }

    fun getRecentList(){
        var recentCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.recentList = result as ArrayList<FileItem>
                recent = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getRecentList(app, recentCallback)
    }

    fun getFavouriteList(){
        var favouriteCallback = object : CommonCallback {
            override fun onSuccess(result: Any?) {
                app.favouriteList = result as ArrayList<FileItem>
                favourite = true
            }
            override fun onFail(result: AppError) {
                canProceed = false
                AlertMessage.show(this@MainActivity, result, DialogInterface.OnClickListener { _, _ -> })
            }

        }
        ApiRequest.getFavouriteList(app, favouriteCallback)
    }

    /**
     * The getGoogle flag is passed straight to the request: true on the initial load, and the
     * default false when refreshing after uploads finish.
     */
    fun getDashboard(getGoogle : Boolean = false){
        ApiRequest.getDashboard(app, DashboardCallback(this), getGoogle)

    }

    fun hideLoading(){
        // Re-posts itself every 500 ms until all seven flags are set, or until a failure has
        // cleared canProceed. Example: if the recent request fails, the next tick hides the
        // overlay even though other flags are still false.
        if(!((photo && audio && video && other && recent && favourite && dashboard)) && canProceed){
            handler.postDelayed(hideLoadingRunnable, WAIT_DELAY_TIME)
        }else{
            runOnUiThread (HideLoadingRunnable(this))
            loading(false)
        }
    }

    /**
     * Reapplies the keep-screen-on preference on every resume, so a change made in settings takes
     * effect when the user returns.
     */
    override fun onResume() {
        super.onResume()
        app.main = true
        setScreenLock()
    }

    override fun refreshDrawerText() {
        findViewById<TextView>(R.id.usedSpaceText)?.setText(getTextByLang(R.array.drawer_used_space))
        if(app.dashboardData != null) {
            // "##1" in the localized text is replaced with the dashboard's totalData; before any
            // dashboard data exists the previous text is left in place.
            findViewById<TextView>(R.id.usedPercentDesc)?.setText(getTextByLang(R.array.drawer_used_text).replace("##1", app.dashboardData!!.totalData, false))
        }
        findViewById<NavigationView>(R.id.navView)?.menu?.getItem(0)?.setTitle(getTextByLang(R.array.drawer_menu_file))
        findViewById<NavigationView>(R.id.navView)?.menu?.getItem(1)?.setTitle(getTextByLang(R.array.drawer_menu_recent))
        findViewById<NavigationView>(R.id.navView)?.menu?.getItem(2)?.setTitle(getTextByLang(R.array.drawer_menu_favourite))
        findViewById<NavigationView>(R.id.navView)?.menu?.getItem(3)?.setTitle(getTextByLang(R.array.drawer_menu_setting))
        findViewById<TextView>(R.id.changePlanText)?.setText(getTextByLang(R.array.drawer_change_plan))
        findViewById<TextView>(R.id.viewDetailsText)?.setText(getTextByLang(R.array.drawer_view_details))
    }

    /**
     * The video-capture label is set only when video upload is enabled, matching the row's
     * visibility chosen in onCreate.
     */
    override fun refreshUploadViewText() {
        if(Config.enableUploadVideo) {
            findViewById<TextView>(R.id.uploadPhotoVideoText)?.setText(getTextByLang(R.array.upload_view_photo_video))
            findViewById<TextView>(R.id.uploadFilesText)?.setText(getTextByLang(R.array.upload_view_all_files))
            findViewById<TextView>(R.id.capturePhotoFromCameraBtnText)?.setText(getTextByLang(R.array.upload_view_photo_from_camera))
            findViewById<TextView>(R.id.captureVideoFromCameraBtnText)?.setText(getTextByLang(R.array.upload_view_video_from_camera))
        }else{
            findViewById<TextView>(R.id.uploadPhotoVideoText)?.setText(getTextByLang(R.array.upload_view_photo_no_video))
            findViewById<TextView>(R.id.uploadFilesText)?.setText(getTextByLang(R.array.upload_view_all_files))
            findViewById<TextView>(R.id.capturePhotoFromCameraBtnText)?.setText(getTextByLang(R.array.upload_view_photo_from_camera))
        }
    }

    override fun isShowUploadButton(show: Boolean) {
        if(show){
            findViewById<FloatingActionButton>(R.id.uploadBtn)!!.show()
        }else{
            findViewById<FloatingActionButton>(R.id.uploadBtn)!!.hide()
        }
    }

    /**
     * Folder names are matched against the same literal strings as the TYPE_ constants; any other
     * name is ignored.
     */
    override fun onFolderChoose(folderName: String, folderId: String) {

        if("Photos" == folderName) {
            showPhotoFragment(folderId)
        }else if("Audio" == folderName) {
            showAudioFragment(folderId)
        }else if("Video" == folderName) {
            showVideoFragment(folderId)
        }else if("Others" == folderName) {
            showOthersFragment(folderId)
        }
    }

    override fun onReturnToChoosePlan() {
        replaceFragment(choosePlanFragment)
    }

    /**
     * Resets the shared flags, then restarts through RedirectActivity and finishes this activity,
     * so every list is loaded again from scratch.
     */
    override fun onRefreshSubscriptionStatus() {
        AppManager.resetAllFlag(app)
        startActivity(Intent(this, RedirectActivity::class.java))
        finish()
    }

    override fun onConfirmPlan(plan: PlanOption, isUnSubscribe : Boolean) {
        // A new instance is made on each call, carrying the plan's name, code, price and the
        // unsubscribe choice as arguments.
        confirmPlanFragment = ConfirmPlanFragment()
        var bundle = Bundle()
        bundle.putString("planName", plan.planName)
        bundle.putString("planCode", plan.planCode)
        bundle.putString("price", plan.price)
        bundle.putBoolean("isUnSubscribe", isUnSubscribe)
        confirmPlanFragment!!.setArguments(bundle)
        replaceFragment(confirmPlanFragment!!)
    }

    override fun onCategoryClick() {
        replaceFragment(categoryFragment)
    }

    override fun onSettingClick() {
        replaceFragment(settingFragment)
    }

    override fun onPlanClick() {
        replaceFragment(choosePlanFragment)
    }

    /**
     * The folderId argument is only set when the fragment is first created; later calls just bring
     * back the existing instance.
     */
    fun showPhotoFragment(folderId : String){

        if(photoFragment == null){
            photoFragment = PhotoFragment()
            var bundle = Bundle()
            bundle.putString("folderId", folderId)
            photoFragment!!.setArguments(bundle)
            replaceFragment(photoFragment!!)
        }else{
            replaceFragment(photoFragment!!)
        }
    }

    fun showAudioFragment(folderId: String){
        if(audioFragment == null){
            audioFragment = AudioFragment()
            var bundle = Bundle()
            bundle.putString("folderId", folderId)
            audioFragment!!.setArguments(bundle)
            replaceFragment(audioFragment!!)
        }else{
            replaceFragment(audioFragment!!)
        }
    }

    fun showVideoFragment(folderId: String) {
        if(videoFragment == null){
            videoFragment = VideoFragment()
            var bundle = Bundle()
            bundle.putString("folderId", folderId)
            videoFragment!!.setArguments(bundle)
            replaceFragment(videoFragment!!)
        }else{
            replaceFragment(videoFragment!!)
        }
    }

    fun showOthersFragment(folderId: String) {
        if(othersFragment == null){
            othersFragment = OthersFragment()
            var bundle = Bundle()
            bundle.putString("folderId", folderId)
            othersFragment!!.setArguments(bundle)
            replaceFragment(othersFragment!!)
        }else{
            replaceFragment(othersFragment!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept for a camera result that arrives after the activity was recreated.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
        outState.putParcelable("photoURI", photoURI)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending loading, upload scan and refresh runnables go with this activity.
        handler.removeCallbacksAndMessages(null)
        app.main = false
        app.closeDB()
    }

    /**
     * Reads the provider's display name and size columns from the first row. If there is no row or
     * the size is null, the matching value stays "", which prepareUpload rejects. The size is kept
     * as the provider's string of bytes.
     */
    fun getFileMetaData(uri : Uri) : UploadFileInfo{
        var displayName = ""
        var size = ""
        contentResolver.query(uri, null, null, null, null, null).use { cursor ->
            // moveToFirst() returns false if the cursor has 0 rows.  Very handy for
            // "if there's anything to look at, look at it" conditionals.
            if (cursor != null && cursor.moveToFirst()) {

                // Note it's called "Display Name".  This is
                // provider-specific, and might not necessarily be the file name.
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                MyLog.print(MyLog.UPLOAD_FLOW, "Display Name: " + displayName)

                val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (!cursor.isNull(columnIndex)) {
                    // If the size is unknown, the value stored is null.  But since an
                    // int can't be null in Java, the behavior is implementation-specific,
                    // which is just a fancy term for "unpredictable".  So as
                    // a rule, check if it's null before assigning to an int.  This will
                    // happen often:  The storage API allows for remote files, whose
                    // size might not be locally known.
                    size = cursor.getString(columnIndex)
                }
                MyLog.print(MyLog.UPLOAD_FLOW, "Size: " + size)

            }
        }

        return UploadFileInfo(displayName, size, uri)
    }

    /**
     * One file of an upload batch: its display name, its size in bytes as a string, and the
     * content Uri that uploadMultipart sends.
     */
    data class UploadFileInfo(val filename : String, val size : String, val uri : Uri)

    /**
     * Posts the change to the UI thread so API callbacks on any thread can call it; because of
     * that, isLoading changes only when the post runs, not before this method returns.
     */
    fun loading(show : Boolean){
        runOnUiThread (object : Runnable {
            override fun run() {
                if(show) {
                    isLoading = true
                    findViewById<View>(R.id.loadingView).visibility = View.VISIBLE
                }else{
                    isLoading = false
                    findViewById<View>(R.id.loadingView).visibility = View.GONE
                }
            }
        })
    }

    override fun fragmentLoading(show: Boolean) {
        loading(show)
    }

    /**
     * Fires the drawer's all-files action, so the same not-loading and no-upload-sheet guards
     * apply.
     */
    override fun onHomeClick() {
        findViewById<NavigationView>(R.id.navView)!!.menu.performIdentifierAction(R.id.drawerAllFile, 0)
    }

    fun setUpNavigationView(){
        findViewById<NavigationView>(R.id.navView)!!.menu.getItem(0).isChecked = true
        findViewById<NavigationView>(R.id.navView)!!.setNavigationItemSelectedListener{
            // While a confirmed plan change awaits a restart, drawer taps are refused and the
            // drawer stays open.
            if(confirmPlanFragment != null && confirmPlanFragment!!.isVisible && confirmPlanFragment!!.needToRefreshWholeApp){
                return@setNavigationItemSelectedListener false
            }else {
                when (it.itemId) {
                    R.id.drawerAllFile -> {
                        // Switches only if the target is not already shown, nothing is loading and
                        // the upload sheet is closed; in every case the drawer closes and the tap
                        // is consumed. The other three items follow the same rule.
                        if (!categoryFragment.isVisible && !isLoading && !isShowingUploadChoice) {
                            replaceFragment(categoryFragment)
                            it.isChecked = true
                            invalidateOptionsMenu()
                        }
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                        return@setNavigationItemSelectedListener true
                    }
                    R.id.drawerFavourite -> {
                        if (!favouriteFragment.isVisible && !isLoading && !isShowingUploadChoice) {
                            replaceFragment(favouriteFragment)
                            it.isChecked = true
                            invalidateOptionsMenu()
                        }
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                        return@setNavigationItemSelectedListener true
                    }
                    R.id.drawerRecent -> {
                        if (!recentFragment.isVisible && !isLoading && !isShowingUploadChoice) {
                            replaceFragment(recentFragment)
                            it.isChecked = true
                            invalidateOptionsMenu()
                        }
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                        return@setNavigationItemSelectedListener true
                    }
                    R.id.drawerSetting -> {
                        if (!settingFragment.isVisible && !isLoading && !isShowingUploadChoice) {
                            replaceFragment(settingFragment)
                            it.isChecked = true
                            invalidateOptionsMenu()
                        }
                        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                        return@setNavigationItemSelectedListener true
                    }
                }
            }
            return@setNavigationItemSelectedListener false
        }
    }

    /**
     * An explicit title takes precedence; only a null title falls back to the localized text for
     * resId.
     */
    override fun refreshTopBar(resId : Int, title: String?) {
        if (title is String) {
            findViewById<TextView>(R.id.topBarDesc)?.setText(title)
        } else {
            findViewById<TextView>(R.id.topBarDesc)?.setText(getTextByLang(resId))
        }
    }

    /**
     * The back button and the hamburger are mutually exclusive, so exactly one of them is visible
     * at a time.
     */
    override fun isShowBackBtn(show: Boolean) {
        if(show){
            findViewById<RelativeLayout>(R.id.backBtn)?.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.homeBtn)?.visibility = View.GONE
        }else{
            findViewById<RelativeLayout>(R.id.backBtn)?.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.homeBtn)?.visibility = View.VISIBLE
        }
    }

    fun setScreenLock() {
        // Reads the "lockScreen" preference, default false; true keeps the screen on while this
        // window is showing.
        var isScreenLock = app.getSharedPreferences(app.spName, Context.MODE_PRIVATE).getBoolean("lockScreen", false)
        if(isScreenLock){
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun dimBackground(dim: Boolean) {
        if(dim){
            // Alpha 255 shows the container's foreground drawable fully, and the top-bar dim view
            // is toggled with it.
            findViewById<FrameLayout>(R.id.fragmentContainer)?.getForeground()?.setAlpha(255)
            findViewById<View>(R.id.topBarDim)?.visibility = View.VISIBLE
        }else{
            findViewById<FrameLayout>(R.id.fragmentContainer)?.getForeground()?.setAlpha(0)
            findViewById<View>(R.id.topBarDim)?.visibility = View.GONE
        }
    }

    /**
     * Select mode takes precedence over search mode; show = false hides every tool and the search
     * field.
     */
    override fun showTopBarTools(show: Boolean, isSelectMode: Boolean, isSearchMode: Boolean) {
        if(show){
            if(isSelectMode) {
                findViewById<ImageButton>(R.id.selectBtn)!!.visibility = View.GONE
                findViewById<ImageButton>(R.id.selectAllBtn)!!.visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.moreBtn)!!.visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.searchBtn)!!.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.searchLayout)!!.visibility = View.GONE
            }else{
                if(isSearchMode){
                    findViewById<ImageButton>(R.id.selectBtn)!!.visibility = View.GONE
                    findViewById<ImageButton>(R.id.selectAllBtn)!!.visibility = View.GONE
                    findViewById<ImageButton>(R.id.moreBtn)!!.visibility = View.GONE
                    findViewById<ImageButton>(R.id.searchBtn)!!.visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.searchLayout)!!.visibility = View.VISIBLE
                }else{
                    findViewById<ImageButton>(R.id.selectBtn)!!.visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.selectAllBtn)!!.visibility = View.GONE
                    findViewById<ImageButton>(R.id.moreBtn)!!.visibility = View.GONE
                    findViewById<ImageButton>(R.id.searchBtn)!!.visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.searchLayout)!!.visibility = View.GONE
                }
            }
        }else{
            findViewById<ImageButton>(R.id.selectBtn)!!.visibility = View.GONE
            findViewById<ImageButton>(R.id.selectAllBtn)!!.visibility = View.GONE
            findViewById<ImageButton>(R.id.moreBtn)!!.visibility = View.GONE
            findViewById<ImageButton>(R.id.searchBtn)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.searchLayout)!!.visibility = View.GONE
        }

    }

    /**
     * Starts the upload-status scan after the usual 1.5 s delay.
     */
    fun showBottomBar() {

        scanUploadAgain()
    }

    /**
     * Reads every stored UploadStatus; with none it stops without posting again. The total counts
     * the rows that have not failed, and the finished count is the rows with finishUpload set. The
     * bar text shows finished + 1 (the upload in progress) out of the total.
     */
    val scanUploadProcessRunnable : Runnable = object : Runnable {
        override fun run() {
            var uploadStatusList = UploadStatusService.getAll(app)
            if (uploadStatusList.size != 0) {
                // count the uploads that have not failed
                var totalItem = UploadStatusService.getAll(app).filter { s -> s.uploadFail == false }.size
                app.isUploading = true

                var finishedItem = 0
                for (eachItem: UploadStatus in uploadStatusList) {
                    if (eachItem.finishUpload) {
                        finishedItem++
                    } else if(eachItem.uploadFail) {

                    }
                }

                // While the upload service still has tasks, the scan repeats until the count
                // passes the total. Example: 3 rows, none failed, 1 finished shows 2 of 3 and
                // scans again; once all 3 are finished, 3 < 4 switches to the completion text.
                if(UploadService.getTaskList().size > 0) {
                    findViewById<RelativeLayout>(R.id.bottomBar)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bottomBarText)
                        ?.setText(getTextByLang(R.array.upload_scan_text)
                            .replace("##1", (finishedItem+1).toString(), false)
                            .replace("##2", totalItem.toString(), false))
                    if(totalItem < finishedItem + 1){ //all counted uploads finished

                        findViewById<RelativeLayout>(R.id.bottomBar)?.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.bottomBarText)?.setText(getTextByLang(R.array.upload_scan_complete))
                        handler.postDelayed(scanUploadFinishRunnable, UPLOAD_COMPLETE_DELAY)
                    }else {

                        scanUploadAgain()
                    }
                }else{
                    //no scan again
                    //show upload complete
                    findViewById<RelativeLayout>(R.id.bottomBar)?.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bottomBarText)?.setText(getTextByLang(R.array.upload_scan_complete))
                    handler.postDelayed(scanUploadFinishRunnable, UPLOAD_COMPLETE_DELAY)
                }
            }
        }
    }

    /**
     * Runs 5 s after completion: deletes every UploadStatus row, hides the bar, resets the shared
     * flags and refreshes the dashboard.
     */
    val scanUploadFinishRunnable : Runnable = object : Runnable {

        override fun run() {
            UploadStatusService.removeAll(app)
            findViewById<RelativeLayout>(R.id.bottomBar)?.visibility = View.GONE
            AppManager.resetAllFlag(app)
            getDashboard()
        }
    }

    /**
     * Posts one scan after 1.5 s; the scan runnable itself calls this again while uploads are
     * still running.
     */
    fun scanUploadAgain() {
        handler.postDelayed(scanUploadProcessRunnable, UPLOAD_SCAN_DELAY)
    }

    /**
     * Asks the fragment in the container to reload its list; it must be a BaseFragment, or the
     * cast throws.
     */
    val refreshCurrentFragment : Runnable = object : Runnable {
        override fun run() {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!! as BaseFragment
            fragment.onFragmentListNeedFresh(true)
        }
    }
}
