/*
 * Binds each notification JSON object to a notification_item row. The title comes from a string
 * format chosen by info_type and filled with user_name, the description and date are shown as
 * given, and the thumbnail is loaded from file_url when one is present.
 */
package jp.elrofen.poipiku.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import jp.elrofen.poipiku.R
import org.json.JSONObject

/**
 * One row per reaction to the user's works: who, what, when, and the work's image.
 */
class NotificationAdapter(private val items: MutableList<JSONObject>, private val context: Context) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.notification_thumbnail)
        val title: TextView = view.findViewById(R.id.notification_title)
        val description: TextView = view.findViewById(R.id.notification_description)
        val date: TextView = view.findViewById(R.id.notification_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // info_type 1 picks the comment format and 2 the follow format; any other value, including
        // a missing one (optInt gives 0), picks the heart format.
        val format = when (item.optInt("info_type")) {
            1 -> R.string.notification_comment
            2 -> R.string.notification_follow
            else -> R.string.notification_heart
        }
        holder.title.text = context.getString(format, item.optString("user_name"))
        holder.description.text = item.optString("description")
        holder.date.text = item.optString("info_date")
        val url = item.optString("file_url")
        // Visibility is set both ways on each bind because rows are recycled; with no file_url the
        // image is hidden and no load starts.
        holder.thumbnail.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        if (url.isNotEmpty()) {
            Glide.with(context).load(url).into(holder.thumbnail)
        }
    }
}
