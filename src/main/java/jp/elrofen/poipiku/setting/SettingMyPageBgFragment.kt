/*
 * Lets the user choose, upload or reset a profile background image and keeps the preview in step
 * with the server. onCreateView wires the preview button to a system image picker and the reset
 * button to a confirmation dialog. A picked image comes back through onActivityResult to
 * updateProfileFile, which reads it, Base64-encodes it and posts it. Both the upload and reset
 * callbacks show a snackbar and then call reloadSetting, which fetches fresh settings into the
 * activity-scoped MyEditSettingData, redraws the preview and asks MainActivity to reload its
 * views.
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
import java.net.URLEncoder
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingMyPageBgFragment : Fragment() {

    companion object {
        fun newInstance(): SettingMyPageBgFragment {
            return SettingMyPageBgFragment()
        }
    }

    /**
     * File name of the server's default background; updateImageSetting matches it as a URL suffix.
     */
    private val kDefaultProfileHeader = "default_transparency.gif"

    /**
     * Scoped to the activity, so other fragments of the same activity see the same instance; it
     * supplies userId and profileBgImageUrl.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val baseView = inflater.inflate(R.layout.setting_my_page_bg_image, container, false)
        Util.setTouchHideKeyboard(activity, baseView, true)

        baseView.findViewById<ImageButton>(R.id.button_setting_profile_bg_preview).setOnClickListener {
            // This request code must match the branch in onActivityResult, or the picked image is
            // never uploaded.
            showSelectImageView(1004)
        }

        baseView.findViewById<Button>(R.id.button_setting_profile_bg_reset).setOnClickListener {
            (requireActivity().application as ApplicationUtil).showAlertDialog(
                requireContext(),
                "",
                getString(R.string.reset_profile_header_image),
                {
                    // Runs only if the user confirms the dialog.
                    resetProfileFile()
                },
                true
            )
        }

        // Draws the preview from the view model's current values before any reload has happened.
        updateImageSetting(baseView)

        return baseView
    }

    private fun updateImageSetting(baseView: View) {
        val userHeaderImageUrl = mMyEditSettingData.profileBgImageUrl
        // The default image's URL means no custom background: the default label shows and the
        // preview image is cleared.
        if (userHeaderImageUrl.endsWith(kDefaultProfileHeader)) {
            baseView.findViewById<TextView>(R.id.text_setting_profile_bg_default).visibility = View.VISIBLE
            baseView.findViewById<ImageButton>(R.id.button_setting_profile_bg_preview).setImageDrawable(null)
        } else {
            baseView.findViewById<TextView>(R.id.text_setting_profile_bg_default).visibility = View.GONE
            Glide.with(this)
                .asBitmap()
                .load("https:$userHeaderImageUrl")
                .into(baseView.findViewById(R.id.button_setting_profile_bg_preview) as ImageButton)
        }
    }

    private fun showSelectImageView(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }

        // When nested, the parent fragment starts the picker, so the result goes to the parent's
        // onActivityResult rather than directly to this one.
        val parent = parentFragment
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode)
            // Slides the picker in from below while the current screen stays still.
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        } else {
            startActivityForResult(intent, requestCode)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_change)
        }
    }

    private fun updateProfileFile(imageUri: Uri, successMsg: Int, errorMsg: Int) {
        val stream = context?.contentResolver?.openInputStream(imageUri)

        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)

        var len = -1
        stream.use {
            // Copies the image in 1024-byte chunks until read returns 0 or -1; a 2500-byte image
            // is read as 1024, 1024 and 452 bytes.
            do {
                len = stream!!.read(buffer, 0, buffer.size)
                if (len <= 0) {
                    break
                }
                output.write(buffer, 0, len)
            } while (true)
        }

        // The image is sent as URL-encoded Base64 text
        val result = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)

        val params = HashMap<String, String>()
        params["UID"] = mMyEditSettingData.userId.toString()
        // Base64 output can contain '+', '/' and '=', which form encoding would otherwise change,
        // so the text is percent-encoded first.
        params["DATA"] = URLEncoder.encode(result, "UTF-8")

        val activity = activity as AppCompatActivity
        val task = object : AsyncHttpTask.CallBackTask() {
            // A null or blank response is treated like an error: it is thrown into the catch so
            // the error snackbar appears.
            override fun CallBack(result: String?) {
                super.CallBack(result)

                try {
                    if (result == null) {
                        throw Exception("result null")
                    }
                    // The predicate trims spaces and all control characters, so a response made
                    // only of whitespace or newlines counts as empty.
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        throw Exception("result is empty")
                    }

                    val resultJson = JSONObject(result)
                    // For this upload endpoint, a result of 0 means success.
                    if (resultJson.getInt("result") == 0) {
                        (activity as MainActivity).showSnack(successMsg)
                    } else {
                        (activity as MainActivity).showSnack(errorMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    (activity as MainActivity).showSnack(errorMsg)
                }

                // Runs whether the upload succeeded or failed, so the preview always reflects the
                // server's current state.
                reloadSetting(activity)
            }
        }
        val updateFileTask = AsyncHttpTask("https://api.example/api/UpdateProfileBgFileF.jsp", params, activity, task)
        updateFileTask.execute()
    }

    /**
     * Sends a GET with the user's ID and MD set to 3; there is no image data in this request.
     */
    fun resetProfileFile() {
        val params = HashMap<String, String>()
        params["ID"] = mMyEditSettingData.userId.toString()
        params["MD"] = 3.toString()

        val activity = activity as AppCompatActivity
        val task = object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)

                try {
                    if (result == null) {
                        throw Exception("result null")
                    }
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        throw Exception("result is empty")
                    }

                    val resultJson = JSONObject(result)
                    // The reset endpoint signals success differently from the upload one: any
                    // positive result counts as success.
                    if (resultJson.getInt("result") > 0) {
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
        }
        val updateFileTask = AsyncHttpTask("https://api.example/api/ResetProfileFileF.jsp", params, activity, task, "GET")
        updateFileTask.execute()
    }

    /**
     * Loads the full edit-settings JSON and passes it to settingJson on the shared view model, so
     * every fragment using MyEditSettingData sees the new URL.
     */
    fun reloadSetting(activity: AppCompatActivity) {
        val params = HashMap<String, String>()
        params["ID"] = mMyEditSettingData.userId.toString()

        val task = object : AsyncHttpTask.CallBackTask() {
            override fun CallBack(result: String?) {
                super.CallBack(result)

                try {
                    if (result == null) {
                        throw Exception("result null")
                    }
                    if (result.trim { it <= ' ' }.isEmpty()) {
                        throw Exception("result is empty")
                    }

                    val resultJson = JSONObject(result)
                    mMyEditSettingData.settingJson(resultJson)
                    // If the fragment's view no longer exists, view!! throws, the catch only logs
                    // the error, and reloadAllViews is not reached.
                    updateImageSetting(view!!)
                    (activity as MainActivity).reloadAllViews()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        val getEditSettingAccessUtil = AsyncHttpTask("https://api.example/api/MyEditSettingF.jsp", params, activity, task, "GET")
        getEditSettingAccessUtil.execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the background picker's code is handled; results with any other request code are
        // ignored.
        when (requestCode) {
            1004 -> {
                // A cancelled picker returns a code other than RESULT_OK and uploads nothing.
                if (resultCode == Activity.RESULT_OK) {
                    val uri: Uri? = data?.data
                    updateProfileFile(uri!!, R.string.SAVE_OK, R.string.update_profile_header_error)
                }
            }
        }
    }
}
