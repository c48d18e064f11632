/*
 * Hosts the upload editor: it checks the login with a server request, then either loads an
 * existing content for re-editing or has the user pick images, and finally shows an
 * UploadWorkFragment in R.id.content. Each path chains two GET requests through AsyncHttpTask, and
 * the fragment transaction is begun before the requests and committed in the innermost callback.
 * AuthData holds the login response as shared state: onCreate fills it and selectImage reads its
 * user id. Picker results come back through onActivityResult, which hands them to every fragment
 * and builds the editor after a first pick, while the editor reports back through the
 * SelectFileFragmentListener methods.
 */
package jp.elrofen.poipiku.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.snackbar.Snackbar
import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.fragment.NetErrorFragment
import jp.elrofen.poipiku.fragment.UploadWorkFragment
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.SelectFileFragmentListener
import org.json.JSONObject

class UploadViewActivity : AppCompatActivity(), SelectFileFragmentListener {

    /**
     * Holds the fields of the login check response; each field keeps its default until settingJson
     * runs.
     */
    class AuthData {
        var user_id: Int = -1
        var POIPIKU_LK: String = ""
        var lang_id = "ja"
        var passport_id: Int = 0
        var DESC_MAX_UPLOAD = 200
        var DESC_MAX_PASETE = 200
        var DESC_MAX_BASIC_PAINT = 200
        var DESC_MAX_TEXT = 200
        var TEXT_MAX_UPLOAD = 0
        var TEXT_MAX_PASETE = 0
        var TEXT_MAX_BASIC_PAINT = 0
        var TEXT_MAX_TEXT = 10000
        var UPLOAD_FILE_MAX = 200
        var UPLOAD_FILE_TOTAL_SIZE = 50

        /**
         * The whole last response as given; only settingJson writes it.
         */
        private var mSettingJson = JSONObject()

        /**
         * Stores the object first and then copies its keys into the fields, so once this returns
         * the fields reflect this object up to its first missing key.
         */
        fun settingJson(item: JSONObject) {
            this.mSettingJson = item
            this.initData(item)
        }

        /**
         * Reads the keys in the order written and stops at the first one that is missing or of the
         * wrong type, since getInt and getString then throw. Fields read before that point hold
         * the new values and later ones keep what they had. For example, a response with user_id 5
         * but no passport_id leaves user_id 5, lang_id as sent, and every limit at its default,
         * such as UPLOAD_FILE_MAX 200.
         */
        private fun initData(jsonData: JSONObject) {

            try {
                this.user_id = jsonData.getInt("user_id")
                this.POIPIKU_LK = jsonData.getString("POIPIKU_LK") ?: ""
                this.lang_id = jsonData.getString("lang_id") ?: "ja"
                this.passport_id = jsonData.getInt("passport_id")

                this.DESC_MAX_UPLOAD = jsonData.getInt("DESC_MAX_UPLOAD")
                this.DESC_MAX_PASETE = jsonData.getInt("DESC_MAX_PASETE")
                this.DESC_MAX_BASIC_PAINT = jsonData.getInt("DESC_MAX_BASIC_PAINT")
                this.DESC_MAX_TEXT = jsonData.getInt("DESC_MAX_TEXT")

                this.TEXT_MAX_UPLOAD = jsonData.getInt("TEXT_MAX_UPLOAD")
                this.TEXT_MAX_PASETE = jsonData.getInt("TEXT_MAX_PASETE")
                this.TEXT_MAX_BASIC_PAINT = jsonData.getInt("TEXT_MAX_BASIC_PAINT")
                this.TEXT_MAX_TEXT = jsonData.getInt("TEXT_MAX_TEXT")

                this.UPLOAD_FILE_MAX = jsonData.getInt("UPLOAD_FILE_MAX")
                this.UPLOAD_FILE_TOTAL_SIZE = jsonData.getInt("UPLOAD_FILE_TOTAL_SIZE")

            } catch (e: Exception) {
                e.stackTrace
            }
        }
    }

    val TAG: String = "UploadViewActivity"
    /**
     * Filled by the login check in onCreate; user_id stays -1 until a response with that key
     * arrives, and the checks against zero read -1 as not logged in.
     */
    var mAuthData: AuthData = AuthData()
    /**
     * Guards selectImage; see the comment there.
     */
    private var selectImageLocker = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_uploadview)

        supportActionBar?.hide()

        // Both extras default to 0, and the login callback takes the re-edit path only when both
        // are above zero.
        val userId:Int = intent?.getIntExtra("ID", 0)!!
        val contentId = intent?.getIntExtra("TD", 0)!!

        // Created here on the main thread, so the snacks posted to it from the callback run on the
        // main thread.
        val handler = android.os.Handler()

        // Check the login state before showing the editor
        AsyncHttpTask("https://poipiku.com/api/CheckLoginF.jsp", null, this, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                try {
                    // Empty response means a network error
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        handler.post { this@UploadViewActivity.showSnack(R.string.network_error) }
                        return
                    }

                    // A body that is not JSON throws here and ends in the catch, which shows the
                    // login error rather than the network one.
                    mAuthData.settingJson(JSONObject(result))

                    // A response without user_id keeps the default -1 and so ends here as well.
                    if (mAuthData.user_id <= 0) {
                        handler.post { this@UploadViewActivity.showSnack(R.string.error_login) }
                        return
                    }

                    val ApplicationUtil = this@UploadViewActivity.application as ApplicationUtil
                    // Kept in the application so later requests, such as the ones in newEditImage,
                    // can send it as ID.
                    ApplicationUtil.setPoipikuUserId(mAuthData.user_id)

                    // Re-edit an existing content, otherwise pick new images
                    if(userId > 0 && contentId > 0){
                        reEditImage(userId, contentId)
                    }else if(intent.hasExtra(Common.INTENT_KEY_UPLOAD_LIST)){
                        // A drawing arrives as file Uris and goes straight to the form
                        newEditImage(ArrayList(intent.getParcelableArrayListExtra<Uri>(Common.INTENT_KEY_UPLOAD_LIST)!!.map { Image(it) }))
                    }else{
                        // user_id was checked above zero just before, so the login exception in
                        // selectImage does not fire on this path.
                        selectImage(Common.RESULT_PICK_MULTI_IMAGEFILE)
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                    handler.post { this@UploadViewActivity.showSnack(R.string.error_login) }
                }
            }
        }).execute()
    }

    /**
     * Opens the editor for newly chosen images.
     */
    private fun newEditImage(imageList: ArrayList<com.esafirm.imagepicker.model.Image>) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val lastStackName: String? = null
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, removing
        // any error fragment that addFragment put there before the new editor goes in.
        fragmentManager.popBackStackImmediate(lastStackName, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val postData = HashMap<String, String>()
        val ApplicationUtil = this.application as ApplicationUtil
        postData.put("ID", ApplicationUtil.getPoipikuUserId().toString() )

        // Load the edit settings, then the linked Twitter lists
        AsyncHttpTask("https://poipiku.com/api/MyEditSettingF.jsp", postData, this, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                try {
                    // An empty or non-JSON settings response throws here, and the outer catch adds
                    // the network error fragment instead of the editor.
                    val resultJson = JSONObject(result)
                    val postData = HashMap<String, String>()
                    postData.put("ID", ApplicationUtil.getPoipikuUserId().toString() )

                    AsyncHttpTask("https://poipiku.com/api/TwitterMyListF.jsp", postData, this@UploadViewActivity, object : AsyncHttpTask.CallBackTask() {
                        override fun CallBack(resultTwitterList: String) {
                            super.CallBack(resultTwitterList)
                            try {
                                // Empty response means a network error
                                if (resultTwitterList.trim { it <= ' ' }.isEmpty()) {
                                    this@UploadViewActivity.addFragment(NetErrorFragment.newInstance())
                                    return
                                }

                                val resultTwitterListJson = JSONObject(resultTwitterList)

                                // The third argument is true when twitter_link_info holds anything
                                // other than JSON null, because getString turns a null value into
                                // the text "null". If the key is absent, getString throws and the
                                // catch below adds the network error fragment.
                                transaction.replace(R.id.content, UploadWorkFragment.newInstance(imageList,
                                        resultTwitterListJson,
                                        resultJson.getString("twitter_link_info") != "null" ,
                                        2,
                                        this@UploadViewActivity)
                                )
                                // Commits the transaction begun in newEditImage before either
                                // request; the error paths never reach it, so it is committed at
                                // most once.
                                transaction.commit()

                            } catch (e: Exception) {
                                e.printStackTrace()
                                this@UploadViewActivity.addFragment(NetErrorFragment.newInstance())
                            }
                        }
                    }, "GET").execute()

                } catch (e: Exception) {
                    e.printStackTrace()
                    this@UploadViewActivity.addFragment(NetErrorFragment.newInstance() )
                }
            }
        }, "GET").execute()

    }


    /**
     * Adds the fragment over R.id.content and records it on the back stack, so Back removes it and
     * shows what lay below.
     */
    fun addFragment(fragment:Fragment){
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.content, fragment)
        transaction.addToBackStack(fragment.tag)
        transaction.commit()
    }


    /**
     * Works like selectImage but with no lock and no login check, so it can open the picker each
     * time it is called; it opens nothing if the permission check returns false.
     */
    internal fun showSelectImageView(requestCode:Int){
        val handler = android.os.Handler()
        if( (this.application as ApplicationUtil).checkPermissionAtReadExternalStorage(this) ) {
            handler.post {
                val ApplicationUtil = application as ApplicationUtil
                ApplicationUtil.showUploadView( this@UploadViewActivity, requestCode )
            }
        }
    }


    /**
     * Opens the first picker for new images under the given request code.
     */
    fun selectImage(requestCode:Int){

        // The lock is set once and never cleared in this class, so the body runs at most once per
        // activity instance. Later calls return here without opening the picker.
        if (selectImageLocker) {
            return
        }
        // Set before the login check, so a call that throws still blocks every later call.
        selectImageLocker = true

        val handler = android.os.Handler()

        val userId: Int = mAuthData.user_id
        if (userId <= 0) {
            // In onCreate the caller's catch turns this into the login error snack.
            throw Exception("login error")
        }

        (application as ApplicationUtil).setPoipikuUserId(userId)


        // The picker opens here only if the permission check returns true. Otherwise
        // onRequestPermissionsResult opens it on a grant, or handles a denial.
        if ((application as ApplicationUtil).checkPermissionAtReadExternalStorage(this)) {
            handler.post {
                val ApplicationUtil = application as ApplicationUtil
                ApplicationUtil.showUploadView( this@UploadViewActivity, requestCode )
            }
        }
    }


    /**
     * Opens the editor on an existing content, given by its user and content ids.
     */
    internal fun reEditImage(userId:Int, contentId:Int){

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        // Load the file list of the content, then the linked Twitter lists
        var postData = HashMap<String, String>()
        postData.put("ID",userId.toString() )
        postData.put("TD",contentId.toString() )

        AsyncHttpTask("https://poipiku.com/api/GetIllustFileListF.jsp", postData, this, object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String) {
                super.CallBack(result)
                try {
                    // Empty response means a network error
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        this@UploadViewActivity.showSnack(R.string.network_error)
                        return
                    }

                    var postData = HashMap<String, String>()
                    postData.put("ID",userId.toString() )

                    AsyncHttpTask("https://poipiku.com/api/TwitterMyListF.jsp", postData, this@UploadViewActivity, object : AsyncHttpTask.CallBackTask() {
                        override fun CallBack(resultTwitterList: String) {
                            super.CallBack(resultTwitterList)
                            try {
                                // Empty response means a network error
                                if (resultTwitterList.trim { it <= ' ' }.isEmpty()) {
                                    this@UploadViewActivity.showSnack(R.string.network_error)
                                    return
                                }

                                val resultTwitterListJson = JSONObject(resultTwitterList)
                                // The file-list response goes to the editor as the raw string,
                                // unparsed, where newEditImage passes the picked images instead.
                                transaction.replace(R.id.content,
                                        UploadWorkFragment.newInstance(result, contentId,
                                                resultTwitterListJson,
                                                0,
                                                this@UploadViewActivity)
                                )
                                transaction.commit()

                            } catch (e: Exception) {
                                this@UploadViewActivity.showSnack(R.string.network_error)
                                e.printStackTrace()
                            }
                        }
                    }, "GET").execute()

                } catch (e: Exception) {
                    this@UploadViewActivity.showSnack(R.string.network_error)
                    e.printStackTrace()
                }
            }
        }, "GET").execute()
    }

    /**
     * Anchored on the content container, so setContentView in onCreate must have run first.
     */
    fun showSnack(redId: Int){
        val view = findViewById<View>(R.id.content)
        Snackbar.make(view, redId, Snackbar.LENGTH_SHORT).show()
    }

    // The editor's listener; an editor the system recreates takes it again in onAttach.
    // 2001 is not handled by this activity. Its result only reaches the fragments through the
    // loop in onActivityResult.
    override fun onClickAddImageListener() { showSelectImageView(Common.RESULT_ADD_IMAGE) }
    /**
     * A missing result key counts as -1 and so as failure, while 0 or more counts as success:
     * {"result":0} closes the screen, while {} keeps it. A body that is not JSON makes the
     * constructor throw, and this method does not catch it.
     */
    override fun onUpdatedImageListener(result: String) {
        // A finished update reports RESULT_OK to the caller and closes this screen; a failed one
        // keeps the form on screen and says so, so it can be sent again.
        if (JSONObject(result).optInt("result", -1) < 0) { showSnack(R.string.network_error); return }
        setResult(Activity.RESULT_OK); finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every attached fragment sees every result first, including codes this activity does not
        // handle, such as the editor's add request.
        for (fragment in supportFragmentManager.fragments ){
            fragment.onActivityResult(requestCode, resultCode, data)
        }

        if(requestCode == Common.RESULT_PICK_MULTI_IMAGEFILE){
            // A successful pick builds the editor; cancelling or returning no data closes the
            // activity, since this request code is only used while no editor is shown.
            if (resultCode == RESULT_OK && data != null) {
                newEditImage(ArrayList(ImagePicker.getImages(data)))
                return
            } else {
                this@UploadViewActivity.finish()
                return
            }

        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Read external storage permission request
            Common.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE->{
                // A dialog appears only on an explicit denial. An empty grantResults array, as
                // from a cancelled request, shows nothing. A grant opens the picker that was asked
                // for: the first pick while no editor is shown, else the editor's add.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ((this.application ) as ApplicationUtil).showAlertDialog( this@UploadViewActivity,
                            getString(R.string.permission_dialog_title),
                            getString(R.string.error_external_storage),
                            {},
                            false )
                } else if (grantResults.isNotEmpty()) {
                    // Goes through showSelectImageView rather than selectImage, because the call
                    // that asked for the permission has already set the lock.
                    showSelectImageView(if (supportFragmentManager.fragments.any { it is UploadWorkFragment }) Common.RESULT_ADD_IMAGE else Common.RESULT_PICK_MULTI_IMAGEFILE)
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
