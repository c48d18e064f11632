/*
 * Shows one image, chosen by URI, for editing. newInstance stores the URI as text under PATH.
 * onCreateView parses it back, decodes a bitmap sampled down to the Common maximum width and
 * height, and shows it in img_item. The cancel button pops the fragment back stack.
 */
package jp.elrofen.poipiku.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ImageUtil

class EditImageItemFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_image_item, container, false)

        // Create the fragment through newInstance so that the PATH argument is set before the view
        // is built.
        val path = Uri.parse(arguments?.getString(PATH))
        val img: Bitmap? = ImageUtil.decodeSampledBitmapFromUri(context, path, Common.IMAGE_MAX_WIDTH, Common.IMAGE_MAX_HRIGHT)
        view.findViewById<ImageView>(R.id.img_item).setImageBitmap(img)


        view.findViewById<Button>(R.id.select_btn_rotate).setOnClickListener {

        }

        view.findViewById<Button>(R.id.cancel_edit).setOnClickListener {
            // Throws if the fragment is no longer attached to a fragment manager.
            fragmentManager!!.popBackStack()
        }

        return view
    }

    companion object {
        const val PATH = "PATH"

        fun newInstance(path: Uri): EditImageItemFragment {
            val fragment = EditImageItemFragment()
            var bundle = Bundle()
            bundle.putString(PATH, path.toString())
            fragment.arguments = bundle
            return fragment
        }
    }
}
