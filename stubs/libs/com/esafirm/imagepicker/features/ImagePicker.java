// Stand-in for the esafirm image picker library's ImagePicker (not served by any registry): reads
// the images that a picker (ApplicationUtil.showUploadView, ACTION_GET_CONTENT) returned.
package com.esafirm.imagepicker.features;

import android.content.ClipData;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    /**
     * The picked content Uris in order: every item of the clip data for a multiple pick, else the
     * single data Uri. Empty when the intent holds none.
     */
    public static List<Image> getImages(Intent intent) {
        List<Image> images = new ArrayList<>();
        if (intent == null) {
            return images;
        }
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    images.add(new Image(clip.getItemAt(i).getUri()));
                }
            }
        } else if (intent.getData() != null) {
            images.add(new Image(intent.getData()));
        }
        return images;
    }
}
