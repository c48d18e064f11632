/*
 * Shows the user's notification list and refreshes it from the server. The first list comes from a
 * JSON object passed as the JSONDATA argument. A pull-to-refresh starts reload, which posts the
 * user id from ApplicationUtil and hands the reply to the same updateDataList. Both paths need a
 * JSON object whose "reaction_list" holds an array of entries, and each update builds a new list
 * adapter instead of changing the old one.
 */
package jp.elrofen.poipiku.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.HashMap

import jp.elrofen.poipiku.MainActivity
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.ApplicationUtil
import jp.elrofen.poipiku.util.AsyncHttpTask
import jp.elrofen.poipiku.view.NotificationAdapter

import org.json.JSONArray
import org.json.JSONObject

/**
 * フラグメント：通知
 */
class NotificationFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.notification_fragment, container, false)

        val pullRefresh = view.findViewById<SwipeRefreshLayout>(R.id.notification_layout)
        pullRefresh.setOnRefreshListener {
            reload()
            // The spinner is hidden right after reload returns, not when the reply arrives.
            pullRefresh.isRefreshing = false
        }

        // Expects the fragment to come from newInstance(json); the factory with no arguments
        // leaves no JSONDATA to parse.
        val updated = JSONObject(arguments?.getString(JSONDATA))
        updateDataList(view, updated)

        return view
    }

    fun reload()
    {
        val activity = getActivity() as MainActivity?
        val postData = HashMap<String, String>()
        postData["ID"] = (activity!!.application as ApplicationUtil).poipikuUserId.toString()
        val task = AsyncHttpTask(
            "https://app-server.example/api/ActivityListF.jsp",
            postData,
            activity,
            object : AsyncHttpTask.CallBackTask() {
                override fun CallBack(result: String?) {
                    super.CallBack(result)

                    try {
                        // A null or blank reply is turned into an exception so the catch below
                        // logs it and the list stays as it was; bad JSON or a missing
                        // reaction_list ends the same way.
                        if (result == null) {
                            throw Exception("result null")
                        }
                        if (result.trim().isEmpty()) {
                            throw Exception("result is empty")
                        }
                        val activity = JSONObject(result)

                        // If the view is gone when the reply comes, this throws and the catch
                        // swallows it.
                        val layout = getView()!!
                        updateDataList(layout, activity)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            },
            "GET"
        )
        task.execute()
    }

    // 通知一覧を更新
    private fun updateDataList(layout: View, activity: JSONObject)
    {
        // The field is read as text and parsed again as an array; an empty array hides the list
        // and shows the noneaction message.
        val updated = JSONArray(activity.getString("reaction_list"))
        if (updated.length() == 0)
        {
            layout.findViewById<RecyclerView>(R.id.notificationlist).visibility = View.GONE
            layout.findViewById<TextView>(R.id.noneaction).visibility = View.VISIBLE
        }
        else
        {
            layout.findViewById<RecyclerView>(R.id.notificationlist).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.noneaction).visibility = View.GONE
        }
        layout.findViewById<RecyclerView>(R.id.notificationlist).layoutManager = LinearLayoutManager(context)
        // Copies each entry into a new list for a new NotificationAdapter; context!! throws if the
        // fragment is detached.
        val personalArray : MutableList<JSONObject> = arrayListOf()
        for (i in 0 until updated.length()) {
            personalArray.add(updated.getJSONObject(i))
        }
        layout.findViewById<RecyclerView>(R.id.notificationlist).adapter = NotificationAdapter(personalArray, context!!)
    }

    companion object {

        const val JSONDATA = "json"

        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }

        fun newInstance(json: JSONObject): NotificationFragment {
            val fragment = NotificationFragment()
            val bundle = Bundle()
            bundle.putString(JSONDATA, json.toString())
            fragment.arguments = bundle
            return fragment
        }
    }
}
