/*
 * Stand-in for the library pl.aprilapps:easyimage (EasyImage), which no registry serves: the
 * callback that EasyImage.handleActivityResult hands the picked image file to.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {
    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);
}
