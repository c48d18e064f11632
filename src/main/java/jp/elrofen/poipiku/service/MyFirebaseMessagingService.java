/*
 * Receives Firebase Cloud Messaging callbacks. onNewToken registers each new device token with the
 * server through AsyncHttpRegistToken. onMessageReceived turns any data message into a badge-count
 * broadcast plus one system notification. The broadcast and the notification do not depend on each
 * other, so a message without a usable badge_num still raises the notification.
 */
package jp.elrofen.poipiku.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.elrofen.poipiku.MainActivity;
import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.util.ApplicationUtil;
import jp.elrofen.poipiku.util.AsyncHttpRegistToken;
import jp.elrofen.poipiku.util.ResourceBundleControl;

import org.json.JSONObject;

//------------------------------------------------------------------------------
/// <summary>
/// プッシュ通知サービス
/// </summary>
//------------------------------------------------------------------------------
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Set in onCreate, which the service lifecycle runs before either callback below uses it for
	 * notification texts.
	 */
	ResourceBundleControl _TEX;

	private static final String TAG = FirebaseMessagingService.class.getSimpleName();

	/**
	 * The token is kept in this instance and registered with the server for the logged-in user.
	 */
	public String    m_strToken  = "";

	@Override
	public void onCreate()
	{
		_TEX = new ResourceBundleControl( getApplicationContext().getResources() );
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// 　Refresh時に呼ばれる
	/// </summary>
	/// <summary>
	//--------------------------------------------------------------------------
	@Override
	public void onNewToken(String token)
	{
		m_strToken = token;
		Log.d(TAG, "onNewToken token : " + m_strToken );
		// The cookie is taken from the Application object when the token arrives; when it is
		// empty, AsyncHttpRegistToken returns without sending anything.
		new AsyncHttpRegistToken(((ApplicationUtil) getApplication()).getPoipikuCookie(), token).execute();
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// 　データ受信時に呼ばれる
	/// </summary>
	/// <summary>
	//--------------------------------------------------------------------------
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		// data 部分を抽出
		Map<String, String> data = remoteMessage.getData();
		JSONObject object = new JSONObject(data);
		Log.e(TAG, "JSON_OBJECT : " + object.toString());
		try
		{
			// Data values arrive as strings; org.json getInt converts a numeric string such as "7"
			// to 7, and throws for a missing or non-numeric badge_num, which skips only the
			// broadcast.
			int nBadgeNum = object.getInt("badge_num");

			Intent i = new Intent();
			i.putExtra("Number",nBadgeNum);
			i.setAction("UpdageBadge");
			// Sent through LocalBroadcastManager, so only receivers registered in this app process
			// for action "UpdageBadge" get the count, in extra "Number".
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// バイブレーションの時間指定
		long vibration[] = {0, 1000, 500, 1000};

		NotificationManager manager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		// The pattern {0, 1000, 500, 1000} means no delay, vibrate 1 s, pause 0.5 s, vibrate 1 s.
		// Creating a channel whose id already exists, as AlarmService.onCreate also does, updates
		// only its name and description, so these light and vibration settings take hold only when
		// this call creates the channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel mChannel = new NotificationChannel("poipiku_channel", "poipiku", NotificationManager.IMPORTANCE_HIGH);

			// Configure the notification channel.
			mChannel.setDescription("");
			mChannel.enableLights(true);
			mChannel.setLightColor( Color.RED );
			mChannel.setVibrationPattern(vibration);
			mChannel.enableVibration(true);
			manager.createNotificationChannel(mChannel);
		}

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel channel1 = manager.getNotificationChannel("poipiku_channel");
			channel1.canBypassDnd();
		}

		// Tapping opens MainActivity with NOTIFY set to 3, the same extra AlarmService uses.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		i.putExtra("NOTIFY",3);
		PendingIntent p =
				PendingIntent.getActivity(getApplicationContext(), 0 , i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Every message shows the new-comment text whatever its payload, and setAutoCancel removes
		// the notification once it is tapped.
		Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);

		// setDefaults(DEFAULT_ALL) sets every default bit. The notification id
		// R.string.app_name is shared with AlarmService, so each one replaces the other.
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), "poipiku_channel")
				.setAutoCancel(true)
				//　アイコン
				.setSmallIcon(R.drawable.ic_poipiku_notify)
				//　おおきいアイコン
				.setLargeIcon(largeIcon)
				// ステータスバーに出るバナー
				.setTicker(_TEX.T(R.string.notice_comment_new))
				// 通知が生成された時間
				.setWhen(System.currentTimeMillis())
				// タイトル
				.setContentTitle(_TEX.T(R.string.app_name))
				// 本文
				.setContentText(_TEX.T(R.string.notice_comment_new))
				.setDefaults(Notification.DEFAULT_ALL)
				// タップされた時に起動するActivity
				.setContentIntent(p)
				.setWhen(System.currentTimeMillis())
				// 生成
				.build();
		// 通知を出す。
		manager.notify(R.string.app_name, notification);
	}

}
