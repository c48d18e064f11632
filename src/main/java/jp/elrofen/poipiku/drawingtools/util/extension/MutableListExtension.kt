/*
 * Saves a string list as one JSON string under key in the udRoot shared preferences, written
 * synchronously through commit.
 */
package jp.elrofen.poipiku.drawingtools.util.extension

import android.content.Context

import com.google.gson.Gson

import jp.elrofen.poipiku.drawingtools.common.DrawingSettings

fun List<String>.saveToSharedPreference(context: Context, key: String) {
  (context.getSharedPreferences(DrawingSettings.udRoot, Context.MODE_PRIVATE).edit()).let {
    it.putString(key, Gson().toJson(this))
    it.commit()
  }
}
