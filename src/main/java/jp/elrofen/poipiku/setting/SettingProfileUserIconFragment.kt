/*
 * Lets the user replace or reset their profile icon from a settings screen. Tapping the preview
 * opens the system content picker, and the chosen image comes back through onActivityResult, is
 * read fully into memory, Base64-encoded and posted to the server. The reset button asks for
 * confirmation before it asks the server to restore the default icon. After either request,
 * reloadSetting fetches the settings again, stores them in the activity-scoped MyEditSettingData,
 * and refreshes both the preview and the host's views. The callbacks cast the host to
 * MainActivity, so the fragment expects to run inside it.
 */
package jp.elrofen.poipiku.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.util.Util
import org.json.JSONObject

class SettingProfileUserIconFragment : Fragment() {
    /**
     * An icon URL ending with this name marks a user without a custom icon, which hides the reset
     * button.
     */
    private val kDefaultProfileIcon = "default_user.jpg"
    /**
     * Scoped to the activity, so other fragments of the same activity share this userId and icon
     * URL.
     */
    private val mMyEditSettingData: MyEditSettingData by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val baseView = inflater.inflate(R.layout.setting_profile_icon, container, false)

        Util.setTouchHideKeyboard(this.activity, baseView, true)

        baseView.findViewById<CircleImageView>(R.id.icon_setting_profile_preview)
            .setOnClickListener(View.OnClickListener { showSelectImageView(kProfileImageRequestCode) })

        baseView.findViewById<Button>(R.id.button_setting_profile_reset)
            .setOnClickListener {
                (requireActivity().application as ApplicationUtil).showAlertDialog(
                    requireContext(), "", getString(R.string.reset_profile_icon_image), {
                        // Runs only after the user confirms the dialog.
                        resetProfileFile()
                    }, true)
            }
        updateImageSetting(baseView)

        return baseView
    }

    private fun updateImageSetting(baseView: View) {
        val profileIconUrl = mMyEditSettingData.profileIconImageUrl

        // Example: a URL ending in "/default_user.jpg" hides the reset button, and any other URL
        // shows it. Both branches load the same preview. The stored URL has "https:" prepended, so
        // it is expected to start with "//".
        if (profileIconUrl.endsWith(kDefaultProfileIcon)) {
            baseView.findViewById<Button>(R.id.button_setting_profile_reset).visibility = View.GONE
            Glide.with(this).asBitmap().load("https:${profileIconUrl}")
                .into(baseView.findViewById<CircleImageView>(R.id.icon_setting_profile_preview))
        } else {
            baseView.findViewById<Button>(R.id.button_setting_profile_reset).visibility = View.VISIBLE
            Glide.with(this).asBitmap().load("https:${profileIconUrl}")
                .into(baseView.findViewById<CircleImageView>(R.id.icon_setting_profile_preview))
        }
    }

    /**
     * 画像選択ダイアログを表示
     */
    private fun showSelectImageView(requestCode: Int) {
        val intentGallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        // The request goes through the parent fragment when one exists and through this fragment
        // otherwise. Its result arrives at whichever fragment started it.
        parentFragment?.startActivityForResult(intentGallery, requestCode)
            ?: startActivityForResult(intentGallery, requestCode)
    }

    // プロフィールの画像ファイルを更新
    private fun updateProfileFile(imageUrl: Uri, okMsg : Int, errMsg : Int) {
        // Copies the picked content into memory in 1024-byte blocks, and use closes the stream
        // afterwards.
        val inputStream: InputStream = context?.contentResolver?.openInputStream(imageUrl)!!
        val byteArrayOutputStream = ByteArrayOutputStream()
        val buffer = ByteArray(kReadBlockSize)
        var bytesRead = -1
        inputStream.use {
            // also stores the count before the comparison. The loop ends when read returns -1 at
            // end of stream.
            while (inputStream.read(buffer, 0, kReadBlockSize).also { bytesRead = it } > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }
        }

        val userId = mMyEditSettingData.userId
        // NO_WRAP keeps the Base64 text on one line. URL-encoding then escapes its '+', '/' and
        // '=' characters, so for example '+' becomes %2B.
        val imageData = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)

        val params = HashMap<String, String>()
        params["UID"] = userId.toString()
        params["DATA"] = URLEncoder.encode(imageData, "UTF-8")

        val activity = activity as AppCompatActivity
        AsyncHttpTask("${kUrl}/api/UpdateProfileFileF.jsp", params,
            activity, object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) throw Exception("result null")
                        if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")

                        // For upload a result of 0 means success, whereas the reset call treats
                        // any positive value as success.
                        if (JSONObject(result).getInt("result") == 0) {
                            (activity as MainActivity).showSnack(okMsg)
                        } else {
                            (activity as MainActivity).showSnack(errMsg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (activity as MainActivity).showSnack(errMsg)
                    }
                    // Reloads whether the upload succeeded or not, so the preview follows what the
                    // server now holds.
                    reloadSetting(activity)
                }
            }).execute()
    }

    internal fun resetProfileFile() {
        val params = HashMap<String, String>()
        params["ID"] = mMyEditSettingData.userId.toString()
        params["MD"] = 1.toString()
        val activity = activity as AppCompatActivity
        AsyncHttpTask(
            "$kUrl/api/ResetProfileFileF.jsp",
            params,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) throw Exception("result null")
                        if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")

                        // Any positive result counts as success, and 0 or a negative value reports
                        // the reset error.
                        if (JSONObject(result).getInt("result") > 0) {
                            (activity as MainActivity).showSnack(R.string.SAVE_OK)
                        } else {
                            (activity as MainActivity).showSnack(R.string.reset_profile_icon_error)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        (activity as MainActivity).showSnack(R.string.reset_profile_icon_error)
                    }
                    // As with upload, the settings are refetched after every reset attempt.
                    reloadSetting(activity)
                }
            }, "GET")
            .execute()
    }

    /**
     * Refetches the user's settings with a GET request. On a usable response it replaces the
     * shared data, redraws the preview and has MainActivity reload all views. Failures are only
     * printed.
     */
    fun reloadSetting(activity: AppCompatActivity) {
        val userId = mMyEditSettingData.userId
        val params = HashMap<String, String>()
        params["ID"] = userId.toString()

        AsyncHttpTask("${kUrl}/api/MyEditSettingF.jsp", params,
            activity, object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)
                    try {
                        if (result == null) throw Exception("result null")
                        if (result.trim { it <= ' ' }.isEmpty()) throw Exception("result is empty")
                        mMyEditSettingData.settingJson(JSONObject(result))

                        // Needs the fragment's view to still exist when the response arrives. If
                        // it is gone, the thrown exception is caught and printed.
                        updateImageSetting(view!!)
                        (activity as MainActivity).reloadAllViews()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, "GET").execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful pick with this request code uploads anything, and a cancelled picker
        // is ignored.
        if (kProfileImageRequestCode == requestCode && resultCode == AppCompatActivity.RESULT_OK) {
            val imageUrl = data?.data!!
            updateProfileFile(imageUrl,R.string.SAVE_OK, R.string.update_profile_icon_error)
        }
    }

    companion object {
        /**
         * Must match the code passed by the preview's click listener, or onActivityResult ignores
         * the pick.
         */
        private const val kProfileImageRequestCode = 1003
        private const val kReadBlockSize = 1024
        private const val kUrl = "https://app-server.example"

        /**
         * Takes no arguments because all state comes from the shared activity view model.
         */
        fun newInstance(): SettingProfileUserIconFragment =
            SettingProfileUserIconFragment()
    }
}
