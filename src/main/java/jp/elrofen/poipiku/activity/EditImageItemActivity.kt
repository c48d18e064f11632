/*
 * Shows one image named in the launching intent with its existing rotation applied, lets the user
 * turn it further in 90-degree steps, and returns the combined angle to the caller. onCreate reads
 * the PATH_TYPE, PATH, ROTATE and POSITION extras and loads the image through Glide with a
 * RotateTransformation. A progress bar stays visible until either Glide listener hides it. The
 * rotate button only animates the view and counts degrees in fileRotate, and the OK button sends
 * ROTATE, POSITION and CHANGED back with RESULT_OK.
 */
package jp.elrofen.poipiku.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.elrofen.poipiku.R
import jp.elrofen.poipiku.util.RotateTransformation
import jp.elrofen.poipiku.view.RecyclerListAdapter

class EditImageItemActivity : AppCompatActivity() {

    /**
     * Angle from the ROTATE extra; RotateTransformation already applies it to the displayed
     * bitmap, and it is added to fileRotate only when the result is built.
     */
    private var originalRotate: Int = 0
    /**
     * Degrees added by the user on this screen; it grows by 90 per tap and is never wrapped, so
     * four taps leave it at 360.
     */
    private var fileRotate: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image_item)
        val pathType: Int? = intent?.getIntExtra("PATH_TYPE", 0)
        // getIntExtra falls back to 0 when ROTATE is absent, so without that extra the image loads
        // unrotated.
        val rotate: Int = intent?.getIntExtra("ROTATE", 0)!!
        originalRotate = rotate
        // PATH_URI sends PATH through Uri.parse; any other type, including the 0 default, hands
        // the raw string to Glide in the else branch.
        if (pathType == RecyclerListAdapter.PATH_URI) {
            val uri: Uri = Uri.parse(intent?.getStringExtra("PATH"))
            // Both caches are skipped in the load below, so every open decodes the source again
            // instead of reusing an earlier bitmap.
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            //画像のセット
            Glide
                .with(this)
                .asBitmap()
                .load(uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(RotateTransformation(rotate))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves failure handling to Glide. The progress bar is
                        // hidden here as in onResourceReady.
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        // Returning false lets Glide place the bitmap into img_item itself.
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.img_item))
        } else {
            val path: String? = intent?.getStringExtra("PATH")
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            //画像のセット
            Glide
                .with(this)
                .asBitmap()
                .load(path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(RotateTransformation(rotate))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.img_item))
        }

        // Returned untouched in the result so the caller can match it to the item it opened; it
        // defaults to 0.
        val position: Int? = intent?.getIntExtra("POSITION", 0)

        val imageView = findViewById<ImageView>(R.id.img_item)
        val button = findViewById<Button>(R.id.select_btn_rotate)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Animates from the current count to 90 more around the view's centre; fillAfter
                // keeps the view at the end angle, so after two taps the third runs from 180 to
                // 270.
                val animation = RotateAnimation(
                    fileRotate.toFloat(), (fileRotate + 90).toFloat(),
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f
                )
                animation.duration = 200
                animation.interpolator = LinearInterpolator()
                animation.fillAfter = true
                imageView.startAnimation(animation)
                // Incremented only after the animation is built, because the animation takes the
                // old value as its start.
                fileRotate += 90
            }
        })
        val cancelB = findViewById<AppCompatButton>(R.id.cancel_edit)
        cancelB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // No setResult call is made here, so the caller receives RESULT_CANCELED.
                finish()
            }
        })
        val editOKB = findViewById<AppCompatButton>(R.id.edit_OK)
        editOKB.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                // A net turn of whole circles counts as unchanged: four taps give 360, and 360 %
                // 360 is 0.
                val changed = (this@EditImageItemActivity.fileRotate % 360 != 0)
                // Whole-circle counts are reset to 0; other values stay unwrapped, so 450 stays
                // 450 and the modulo below normalises it.
                this@EditImageItemActivity.fileRotate =
                    if (this@EditImageItemActivity.fileRotate % 360 != 0) this@EditImageItemActivity.fileRotate else 0
                // Example: originalRotate 270 plus fileRotate 180 gives 450, sent as 90.
                intent.putExtra(
                    "ROTATE",
                    (this@EditImageItemActivity.fileRotate + this@EditImageItemActivity.originalRotate) % 360
                )
                intent.putExtra("POSITION", position)
                intent.putExtra("CHANGED", changed)
                this@EditImageItemActivity.setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

}
