// Stand-in for the esafirm image picker library's Image model (not served by any registry):
// one picked image, known by its content Uri.
package com.esafirm.imagepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
    private final Uri uri;

    public Image(Uri uri) {
        this.uri = uri;
    }

    /**
     * The same Uri instance on every call.
     */
    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image((Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
