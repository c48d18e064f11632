/*
 * Backs a RecyclerView of folder cells, each showing a name and a bitmap, and marks one position
 * as selected. A tap passes the position to onItemClicked, then stores it in currentIndex and
 * rebinds every row so the highlight moves. addItem, removeItem and sort change the shared files
 * list without notifying RecyclerView, so the caller has to. currentIndex is a plain position, so
 * it does not follow an item through a sort or a removal.
 */
package jp.elrofen.poipiku.drawingtools.editor.fileview

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.drawingtools.common.FileViewSettings
import jp.elrofen.poipiku.drawingtools.util.extension.px

class FileViewItemAdapter(context: Context, var files: MutableList<FileViewSettings.FileViewItem>,private val onItemClicked: (Int) -> Unit)
    :  RecyclerView.Adapter<FileViewItemAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    var currentIndex: Int = 0
    /**
     * Cell size goes through px when a holder is created. Changing these values only affects
     * holders created afterwards.
     */
    var cellWidth = 108
    var cellHeight = 128

    /**
     * Linear scan that returns the first matching name, or -1 if no name matches.
     */
    fun getIndex(folderName: String) : Int{
        files.forEachIndexed { index, folder ->
            if( folder.folderName == folderName) return index
        }
        return -1
    }

    fun getFolderName(index: Int) : String{
        return files[index].folderName
    }

    fun getCurrentFolderName() : String{
        return files[currentIndex].folderName
    }

    fun addItem(item: FileViewSettings.FileViewItem){
        files.add(item)
    }

    fun removeItem(index: Int){
        files.removeAt(index)
    }

    /**
     * Newest lastModified first.
     */
    fun sort(){
        if( files.size > 1)
            files.sortByDescending { it.lastModified }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // ViewHolder は inflate済みのviewを保持しておく格納庫だよ

        val view = inflater.inflate(R.layout.list_recyclerview, parent, false)
        val viewHolder = MyViewHolder(view)

        val cell = view.findViewById<ConstraintLayout>(R.id.fileViewCell)
        cell.layoutParams =  ConstraintLayout.LayoutParams(cellWidth.px, cellHeight.px)

        view.setOnClickListener {
            // Read at tap time rather than captured at creation, because holders are reused for
            // other positions.
            val pos = viewHolder.adapterPosition
            // A cell being removed has no position; a tap on it selects nothing.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            // The callback runs before currentIndex changes, so getCurrentFolderName inside it
            // still returns the previous selection.
            onItemClicked(pos)
            currentIndex = pos
            // A full rebind is needed because the previously highlighted row has to be reset as
            // well.
            notifyDataSetChanged()
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = files[position]
        holder.titleView.text = file.folderName
        holder.imageView.setImageBitmap(file.bitmap)
        // Defaults are restored on every bind because a recycled holder may still carry the
        // highlight from another position.
        holder.titleView.setTextColor(Color.BLACK)
        holder.titleView.setBackgroundColor(Color.WHITE)
        holder.selectedView.visibility = View.INVISIBLE

        if(currentIndex == position) {
            holder.titleView.setTextColor(Color.WHITE)
            holder.titleView.setBackgroundResource(R.color.colorPoipikuDark)
            holder.selectedView.visibility = View.VISIBLE
        }
    }

    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.titleView)
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val selectedView: View = view.findViewById(R.id.selectedView)
    }

}
