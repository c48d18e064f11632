/*
 * Fills one grid cell per work JSON object: the image at file_url goes into a thumbnail whose
 * height is a third of the given width, and the label is the category text looked up by
 * category_id. The thumbnail and the draw icon both hand the listener the same detail URL, built
 * from userId and content_id.
 */
package jp.elrofen.poipiku.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import jp.elrofen.poipiku.Common
import jp.elrofen.poipiku.R
import org.json.JSONObject

/**
 * The me page's grid: each work's first image, its category and a pen mark; a tap on either
 * opens the work's page.
 */
class IllustThumbnailAdapter(
    context: Context,
    private val layout: Int,
    items: ArrayList<JSONObject>,
    private val userId: Int,
    private val width: Int,
    private val categoryInfo: HashMap<String, String>,
    private val listener: ThumbnailIllustListener
) : ArrayAdapter<JSONObject>(context, layout, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        val item = getItem(position)!!
        // getInt throws if content_id is missing, unlike the opt reads below; userId 5 and
        // content_id 42 give a URL ending in ?ID=5&TD=42.
        val url = Common.URL_ILLUST_DETAIL + "?ID=" + userId + "&TD=" + item.getInt("content_id")

        val thumbnail = view.findViewById<ImageView>(R.id.thumbnail)
        thumbnail.layoutParams.height = width / 3
        Glide.with(context).load(item.optString("file_url")).into(thumbnail)
        thumbnail.setOnClickListener { listener.onClickThumbnailListener(url) }

        // An unknown or absent category id sets an empty label, so a recycled view keeps no old
        // text.
        view.findViewById<TextView>(R.id.category).text = categoryInfo[item.optString("category_id")] ?: ""

        view.findViewById<ImageView>(R.id.draw_icon).setOnClickListener { listener.onClickDrawIconListener(url) }
        return view
    }
}
