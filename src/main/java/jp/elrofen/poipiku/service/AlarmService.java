/*
 * Runs as a started service that polls the notification endpoint every five minutes and turns the
 * counts it returns into system notifications. onStartCommand keeps the latest start intent and
 * replaces any running Timer with a new one. On each tick the timer thread reads the COOKIE extra
 * from that kept intent. A tick does work only when the device is online and the cookie contains
 * Common.POIPIKU_LK; it then sends a GET, reads three counters from the JSON reply and posts a
 * notification for each counter above zero. onDestroy cancels the timer so polling stops with the
 * service.
 */
package jp.elrofen.poipiku.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import jp.elrofen.poipiku.Common;
import jp.elrofen.poipiku.MainActivity;
import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.util.DetectConnection;
import jp.elrofen.poipiku.util.ResourceBundleControl;

import org.json.JSONObject;

//------------------------------------------------------------------------------
/// <summary>
/// 通知サービス
/// </summary>
//------------------------------------------------------------------------------
public class AlarmService extends Service
{
	/**
	 * Turns string resource ids into text for the tickers and bodies; it is built in onCreate,
	 * which runs before any start command can schedule the timer that uses it.
	 */
	ResourceBundleControl _TEX;
	private static final String TAG = "AlarmService";

	/**
	 * Read again from the start intent on every tick, so a later start with a new cookie takes
	 * effect at the next poll.
	 */
	private String          mCookie                     = "";
	private Timer           mTimer                      = null;
	/**
	 * The TimerTask reads this field instead of capturing the intent argument, so each restart
	 * swaps the source of the cookie for the running timer.
	 */
	private Intent          intentParent                = null;

	@Override
	public void onCreate() {

		_TEX = new ResourceBundleControl( getApplicationContext().getResources() );
		// From API 26 a notification shows only on a channel; this is the one the push service uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("poipiku_channel", "poipiku", NotificationManager.IMPORTANCE_HIGH));
		}
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// このサービスに対して外部プロセスから
	/// startService()が呼び出された場合に実行される。
	/// </summary>
	/// <summary>
	//--------------------------------------------------------------------------
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		super.onStartCommand( intent, flags, startId );

		// Intentのnullチェック
		if( null == intent ) {
			// A null intent carries no cookie to poll with, so no timer is scheduled for this
			// start.
			return START_STICKY_COMPATIBILITY;
		}

		intentParent = intent;

		// 定期実行を開始 (the timer of an earlier start stops, so one thread polls)
		if( null != mTimer ) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The first run is at delay 0, then every 1000*60*5 = 300000 ms, which is five minutes, on
		// the Timer's own background thread.
		mTimer.schedule((new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "run()");

				try {
					// getStringExtra gives null when the extra is absent; indexOf then throws, the
					// catch below prints it, and that tick posts nothing.
					mCookie = intentParent.getStringExtra("COOKIE");

					// ネットワークに接続されている場合
					if( DetectConnection.checkInternetConnection(getApplicationContext()) )
					{
						// Polls only when the cookie holds the Common.POIPIKU_LK marker; indexOf
						// returns -1 when it is absent.
						if( 0 <= mCookie.indexOf(Common.POIPIKU_LK))
						{
							URL myFileUrl = new URL("https://poipiku.com/f/CheckNotifyF.jsp");
							HttpURLConnection con = (HttpURLConnection)myFileUrl.openConnection();
							con.setRequestMethod("GET");
							// The request identifies the user only through this Cookie header.
							con.addRequestProperty("Cookie", mCookie);

							con.connect();
							InputStream in = con.getInputStream();
							BufferedInputStream bin = new BufferedInputStream(in);
							ByteArrayOutputStream result = new ByteArrayOutputStream();
							int size = 0;
							byte[] buffer = new byte[1024];
							// read() returns -1 only at end of stream; everything before that is
							// collected. The stream and connection close even when a read fails.
							try {
								while ((size = bin.read(buffer)) != -1) {
									if (size > 0) {
										result.write(buffer, 0, size);
									}

								}
							} finally {
								bin.close();
								con.disconnect();
							}
							String strResponse = "";
							// new String without a charset uses the platform default, which is
							// UTF-8 on Android.
							strResponse = (new String(result.toByteArray()));
							// A reply that is not JSON, or lacks any of the three keys, throws
							// here and skips all notifications for this tick.
							JSONObject json = new JSONObject(strResponse);
							int nNotifyComment = json.getInt("notify_comment");
							int nNotifyFollow = json.getInt("notify_follow");
							int nNotifyHeart = json.getInt("notify_heart");

							Log.d(TAG, "strResponse:" + strResponse);
							Log.d(TAG, "nNotifyComment:" + String.valueOf(nNotifyComment));
							Log.d(TAG, "nNotifyFollow:" + String.valueOf(nNotifyFollow));
							Log.d(TAG, "nNotifyHeart:" + String.valueOf(nNotifyHeart));

							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							i.putExtra("NOTIFY",3);
							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
							// refreshes its extras; FLAG_IMMUTABLE keeps the intent from being
							// altered when it is sent, and Android 12 and later require either it
							// or FLAG_MUTABLE.
							PendingIntent p =
									PendingIntent.getActivity(getApplicationContext(), 0 , i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
							NotificationManager nm =
									(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				            Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);


							// Each counter above zero posts a notification, but all three use id
							// R.string.app_name, so a later one replaces an earlier one. For
							// example, with comment 2, follow 0 and heart 1, the comment
							// notification is posted and then replaced by the heart one.
							if( 0 < nNotifyComment )
							{
								Notification notification = new NotificationCompat.Builder(getApplicationContext(), "poipiku_channel")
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
										// デフォルトのサウンド・バイブ・ライト
										.setDefaults(Notification.DEFAULT_ALL)
										// タップされた時に起動するActivity
										.setContentIntent(p)
										// 生成
										.build();
								// 通知を出す。IDは中身のない固定値、ここでは"R.string.app_name"でタイトルのIDを使用。
								nm.notify(R.string.app_name, notification);
								Log.d(TAG, "notify:" + _TEX.T(R.string.notice_comment_new));
							}
							// Same steps as the comment case, with the notify_small_icon small
							// icon and the follow text.
							if( 0 < nNotifyFollow )
							{
								Notification notification = new NotificationCompat.Builder(getApplicationContext(), "poipiku_channel")
										//　アイコン
										.setSmallIcon(R.drawable.notify_small_icon)
										//　おおきいアイコン
										.setLargeIcon(largeIcon)
										// ステータスバーに出るバナー
										.setTicker(_TEX.T(R.string.notice_follow))
										// 通知が生成された時間
										.setWhen(System.currentTimeMillis())
										// タイトル
										.setContentTitle(_TEX.T(R.string.app_name))
										// 本文
										.setContentText(_TEX.T(R.string.notice_follow))
										// デフォルトのサウンド・バイブ・ライト
										.setDefaults(Notification.DEFAULT_ALL)
										// タップされた時に起動するActivity
										.setContentIntent(p)
										// 生成
										.build();
								// 通知を出す。IDは中身のない固定値、ここでは"R.string.app_name"でタイトルのIDを使用。
								nm.notify(R.string.app_name, notification);
								Log.d(TAG, "notify:" + _TEX.T(R.string.notice_follow));
							}

							// Posted last, so when it fires it is the one left showing.
							if( 0 < nNotifyHeart )
							{
								Notification notification = new NotificationCompat.Builder(getApplicationContext(), "poipiku_channel")
										//　アイコン
										.setSmallIcon(R.drawable.notify_small_icon)
										//　おおきいアイコン
										.setLargeIcon(largeIcon)
										// ステータスバーに出るバナー
										.setTicker(_TEX.T(R.string.notice_bookmark))
										// 通知が生成された時間
										.setWhen(System.currentTimeMillis())
										// タイトル
										.setContentTitle(_TEX.T(R.string.app_name))
										// 本文
										.setContentText(_TEX.T(R.string.notice_bookmark))
										// デフォルトのサウンド・バイブ・ライト
										.setDefaults(Notification.DEFAULT_ALL)
										// タップされた時に起動するActivity
										.setContentIntent(p)
										// 生成
										.build();
								// 通知を出す。IDは中身のない固定値、ここでは"R.string.app_name"でタイトルのIDを使用。
								nm.notify(R.string.app_name, notification);
								Log.d(TAG, "notify:" + _TEX.T(R.string.notice_bookmark));
							}
						}
					}
				}
				catch (Exception e )
				{
					e.printStackTrace();
				}
			}
		}), 0, 1000*60*5 );

		//　killされた場合は最後のIntentで再起動される
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means clients cannot bind; the service runs only through startService and
		// onStartCommand.
		return null;
	}

	@Override
	public void onDestroy() {

		Log.d(TAG, "onDestroy");
		super.onDestroy();

		if( null != mTimer )
		{
			// Cancelling stops future ticks while a run already in progress finishes; dropping the
			// reference lets a later start build a fresh Timer.
			mTimer.cancel();
			mTimer = null;
		}
		this.stopSelf();
	}

}
