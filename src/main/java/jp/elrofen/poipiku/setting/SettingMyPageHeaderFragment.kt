/*
 * Lets the user view, replace or reset their profile header image from a settings screen. The
 * preview comes from the header URL in the shared MyEditSettingData view model: it is either
 * loaded with Glide or replaced by a default label. Tapping the preview opens the system content
 * picker. The picked file comes back through onActivityResult, is read fully into memory and is
 * uploaded Base64-encoded. The reset button goes through a confirmation dialog to a reset request.
 * Both requests finish in reloadSetting, which refetches the settings into the view model and then
 * redraws this preview and the main activity's views.
 */
package jp.elrofen.poipiku.setting

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingMyPageHeaderFragment : Fragment() {

    /**
     * Suffix that updateImageSetting checks the header URL against to detect that no custom header
     * is set.
     */
    private val kDefaultProfileHeader = "default_transparency.gif"
    /**
     * Scoped to the host activity, so other fragments of that activity share this instance.
     * reloadSetting writes server data back into it.
     */
    private val mMyEditSettingData by activityViewModels<MyEditSettingData>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val baseView = inflater.inflate(R.layout.setting_my_page_header_image, container, false)

        // Set the view
        baseView.also { view ->
            // Touch hide keyboard
            Util.setTouchHideKeyboard(activity, view, true)

            // Click preview
            view.findViewById<ImageButton>(R.id.button_setting_profile_header_preview)
                .setOnClickListener{
                    // The same request code is matched in onActivityResult to start the upload.
                    showSelectImageView(Common.RESULT_SELECT_HEADER_IMAGEFILE)
                }

            // Click reset
            view.findViewById<Button>(R.id.button_setting_profile_header_reset).setOnClickListener{
                (requireActivity().application as ApplicationUtil).showAlertDialog(
                    requireContext(),
                    "",
                    getString(R.string.reset_profile_header_image),
                    { resetProfileFile() },
                    true
                )
            }

            // Fills the preview from the view model's current state when the view is first
            // inflated.
            updateImageSetting(view)
        }
        return baseView
    }

    private fun updateImageSetting(baseView: View) {
        val url = mMyEditSettingData.profileHeaderImageUrl
        // The default image's URL means no header is set, so the default label is shown and the
        // old preview bitmap is cleared.
        if( url.endsWith(kDefaultProfileHeader) ){
            // Default image
            baseView.findViewById<TextView>(R.id.text_setting_profile_header_default).visibility = View.VISIBLE
            baseView.findViewById<ImageButton>(R.id.button_setting_profile_header_preview).setImageDrawable(null)
        }
        else{
            // Current image
            baseView.findViewById<TextView>(R.id.text_setting_profile_header_default).visibility = View.GONE
            Glide.with(this@SettingMyPageHeaderFragment)
                .asBitmap()
                .load("https:"+url)
                .into(baseView.findViewById<ImageButton>(R.id.button_setting_profile_header_preview))
        }
    }

    private fun showSelectImageView(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        // When nested, the parent fragment starts the picker, so Android delivers the result to
        // the parent's onActivityResult. This fragment's handler sees it only if the parent
        // forwards it.
        val parentFragment = parentFragment
        if( parentFragment != null) {
            parentFragment.startActivityForResult(intent, requestCode)
            // The slide-up transition is applied in both branches so the picker opens the same
            // way.
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        } else {
            startActivityForResult(intent, requestCode)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        }
    }

    @Throws(Exception::class)
    private fun updateProfileFile(
        imageUri: Uri,
        successMsg: Int,
        errorMsg: Int
    ) {
        // The whole image is copied into memory in 1024-byte chunks until read returns -1. For
        // example, a 2500-byte file reads 1024, 1024 and 452 bytes, then ends. The use block
        // closes the stream.
        val iStream: InputStream = context?.contentResolver?.openInputStream(imageUri)!!
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        iStream.use {
            while (true) {
                val length: Int = iStream.read(buffer, 0, buffer.size)
                if (length <= 0) break
                output.write(buffer, 0, length)
            }
        }
        // NO_WRAP keeps the encoding on one line. The URL encoding on the next lines escapes '+',
        // '/' and '=' so they survive form transport.
        val base64 =
            Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        val params = HashMap<String, String>()
        params["UID"] = mMyEditSettingData.userId.toString()
        params["DATA"] = URLEncoder.encode( base64, "UTF-8" )
        // The activity is captured once here and used by both the callback and reloadSetting.
        val activity = activity as AppCompatActivity
        AsyncHttpTask(
            "https://app.example/api/UpdateProfileHeaderFileF.jsp",
            params,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) {
                            throw Exception("result null")
                        } else if (result.isBlank()) {
                            throw Exception("result is empty")
                        }
                        // Check result
                        val json = JSONObject(result)
                        val ret = json.getInt("result")
                        // The upload endpoint reports success as exactly 0. Any other value, or an
                        // unparsable body, shows errorMsg.
                        if (ret == 0) {
                            (activity as MainActivity).showSnack(successMsg)
                        } else {
                            (activity as MainActivity).showSnack(errorMsg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (activity as MainActivity).showSnack(errorMsg)
                    }
                    // Runs after both success and failure, so the preview always reflects what the
                    // server holds.
                    reloadSetting(activity)
                }
            }
        ).execute()
    }

    @Throws(Exception::class)
    internal fun resetProfileFile() {
        val params = HashMap<String, String>()
        params["ID"] = mMyEditSettingData.userId.toString()
        params["MD"] = 2.toString()
        val activity = activity as AppCompatActivity
        AsyncHttpTask(
            "https://app.example/api/ResetProfileFileF.jsp",
            params,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) {
                            throw Exception("result null")
                        } else if (result.isBlank()) {
                            throw Exception("result is empty")
                        }
                        // Check result
                        val json = JSONObject(result)
                        val ret = json.getInt("result")
                        // Unlike the upload, this endpoint counts only a positive result as
                        // success. Zero or a negative value shows the reset error.
                        if (ret > 0) {
                            (activity as MainActivity).showSnack(R.string.SAVE_OK)
                        } else {
                            (activity as MainActivity).showSnack(R.string.reset_profile_header_error)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (activity as MainActivity).showSnack(R.string.reset_profile_header_error)
                    }
                    reloadSetting(activity)
                }
            },
            "GET"
        ).execute()
    }

    /**
     * Fetches the full settings with a GET request. The response must be parsed into the view
     * model before the preview is redrawn, because updateImageSetting reads profileHeaderImageUrl
     * from it.
     */
    fun reloadSetting(activity: AppCompatActivity) {
        val params = HashMap<String, String>()
        params["ID"] = mMyEditSettingData.userId.toString()
        // 設定情報一覧の取得
        AsyncHttpTask(
            "https://app.example/api/MyEditSettingF.jsp",
            params,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) {
                            throw Exception("result null")
                        } else if (result.isBlank()) {
                            throw Exception("result is empty")
                        }
                        // Reload setting
                        mMyEditSettingData.settingJson(JSONObject(result))
                        // Reload view
                        updateImageSetting(view!!)
                        (activity as MainActivity).reloadAllViews()
                    } catch (e: Exception) {
                        // Failures are only logged. No message is shown, and the view model keeps
                        // whatever state it had.
                        e.printStackTrace()
                    }
                }
            },
            "GET"
        ).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Common.RESULT_SELECT_HEADER_IMAGEFILE -> {
                // 画像選択画面からの結果
                if (resultCode == Activity.RESULT_OK) {
                    // 選択された画像のURLを取得
                    val uri = data?.data
                    // Only RESULT_OK is handled, so a cancelled pick does nothing. The picked URI
                    // is passed on together with its success and error message ids.
                    updateProfileFile(uri!!, R.string.SAVE_OK, R.string.update_profile_header_error)
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments. All state comes from the activity-scoped view model.
         */
        fun newInstance() =
            SettingMyPageHeaderFragment()
    }
}
