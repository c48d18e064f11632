package jp.elrofen.poipiku.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.elrofen.poipiku.Common;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The application: holds the login cookie (POIPIKU_LK=...) and the user id for every request.
 */
public class ApplicationUtil extends Application {
	private String mPoipikuCookie = "";
	private int mPoipikuUserId = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// The cookie saved at the last login is used again from the start.
		mPoipikuCookie = getSharedPreferences(Common.PREF_KEY, Context.MODE_PRIVATE).getString(Common.POIPIKU_LK, "");
	}

	public String getPoipikuCookie() {
		return mPoipikuCookie;
	}

	public void setPoipikuCookie(String cookie) {
		mPoipikuCookie = cookie;
	}

	public int getPoipikuUserId() {
		return mPoipikuUserId;
	}

	public void setPoipikuUserId(int userId) {
		mPoipikuUserId = userId;
	}

	/**
	 * True when the permission is held; otherwise it is requested and the answer reaches the
	 * activity's onRequestPermissionsResult.
	 */
	public boolean checkPermissionAtReadExternalStorage(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				Common.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		return false;
	}

	/**
	 * Opens the image picker; ImagePicker.getImages reads the result.
	 */
	public void showUploadView(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(Common.TYPE_IMAGE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		activity.startActivityForResult(intent, requestCode);
	}

	public void showAlertDialog(Context context, String title, String message, final Function0<Unit> onOk, boolean withCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.invoke());
		if (withCancel) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}
}
