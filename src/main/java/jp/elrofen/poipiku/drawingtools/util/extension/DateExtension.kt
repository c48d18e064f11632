package jp.elrofen.poipiku.drawingtools.util.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

//日付から文字列へ変換
fun Date.getNewDate() = SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.getDefault()).format(this)
