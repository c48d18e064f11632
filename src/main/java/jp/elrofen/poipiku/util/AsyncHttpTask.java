/*
 * Performs one HTTP request off the main thread and hands the response text to a CallBackTask on
 * the main thread. While the request runs it can overlay a LoadingProgressFragment and make the
 * window ignore touches; onPostExecute undoes both before calling back. The verb comes from
 * httpMethod: exactly "GET" uses HttpSender.get, and anything else, null included, posts, with
 * customHeader when one was given. Each constructor reads the cookie from the ApplicationUtil
 * application object when the task is built.
 */
package jp.elrofen.poipiku.util;

import android.os.AsyncTask;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.fragment.LoadingProgressFragment;

//------------------------------------------------------------------------------
/// <summary>
/// 非同期処理でHTTP通信を行う。GETまたはPOSTでデータを送信。
/// </summary>
//------------------------------------------------------------------------------
public class AsyncHttpTask extends AsyncTask<String, Integer, String>
{
	private String url;                        //【入力値】リクエストURL
	private String cookie;                     //【入力値】POIPIKUのCookie
	private Map<String, String> param;   //【入力値】リクエストURLのパラメータ
	private AppCompatActivity mainActivity;              //【入力値】呼び出し元アクティビティ
	private CallBackTask callbacktask;         //【入力値】コールバック
	/**
	 * One fragment instance per task, so the object doInBackground adds is the same one
	 * onPostExecute removes.
	 */
	private LoadingProgressFragment progressFragment = new LoadingProgressFragment();	//ローディング画面のフラグメント
	/**
	 * Stays null unless a constructor sets it, and null selects POST.
	 */
	private String httpMethod;
	private Map<String, String> customHeader;
	private boolean isDisplayProgress = true;		//Androidローディング

	//--------------------------------------------------------------------------
	/// <summary>
	/// コンストラクタ
	/// </summary>
	/// <param name="url">リクエストURL</param>
	/// <param name="param">リクエストURLのパラメータ</param>
	/// <param name="activity">呼び出し元アクティビティ</param>
	/// <param name="callbacktask">コールバック</param>
	//--------------------------------------------------------------------------
	public AsyncHttpTask(String url, Map<String, String> param, AppCompatActivity activity, CallBackTask callbacktask) {
		this.url = url;
		// The cookie is captured here, so a login or logout after construction does not change
		// what this task sends.
		this.cookie = ((ApplicationUtil)(activity).getApplication()).getPoipikuCookie();
		this.param = param;
		this.mainActivity = activity;
		this.callbacktask = callbacktask;
		this.customHeader = null;
		isDisplayProgress = true;
	}

	public AsyncHttpTask(String url, Map<String, String> param, AppCompatActivity activity, CallBackTask callbacktask, String httpMethod) {
		this.url = url;
		this.cookie = ((ApplicationUtil)(activity).getApplication()).getPoipikuCookie();
		this.param = param;
		this.mainActivity = activity;
		this.callbacktask = callbacktask;
		this.httpMethod = httpMethod;
		this.customHeader = null;
		isDisplayProgress = true;
	}

	public AsyncHttpTask(String url, Map<String, String> param, AppCompatActivity activity, CallBackTask callbacktask, String httpMethod, Map<String, String> customHeader) {
		this.url = url;
		this.cookie = ((ApplicationUtil)(activity).getApplication()).getPoipikuCookie();
		this.param = param;
		this.mainActivity = activity;
		this.callbacktask = callbacktask;
		this.httpMethod = httpMethod;
		this.customHeader = customHeader;
		isDisplayProgress = true;
	}

	/**
	 * Leaves httpMethod and customHeader null, so this form always posts without extra headers; a
	 * false flg skips the loading overlay.
	 */
	public AsyncHttpTask(String url, Map<String, String> param, AppCompatActivity activity, CallBackTask callbacktask, boolean flg) {
		this.url = url;
		this.cookie = ((ApplicationUtil)(activity).getApplication()).getPoipikuCookie();
		this.param = param;
		this.mainActivity = activity;
		this.callbacktask = callbacktask;
		isDisplayProgress = flg;
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// [非同期処理]
	/// HTTP通信を行う。
	/// </summary>
	/// <param name="params">固定値(使用なし)</param>
	/// <returns>戻り値はonPostExecuteで使用</returns>
	//--------------------------------------------------------------------------
	@Override
	protected String doInBackground(String... params) {
		//非同期処理中はローディング画面のフラグメントを表示させる
		if (isDisplayProgress) {
			// doInBackground runs on a worker thread, so the fragment and window changes are
			// queued to the UI thread, and the request below may start before they are applied.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// commitAllowingStateLoss lets the add go through even after the activity has
					// saved its state, where commit would throw.
					mainActivity.getSupportFragmentManager().beginTransaction()
							.add(R.id.content, progressFragment).commitAllowingStateLoss();
					// The window ignores all touches until onPostExecute clears this flag.
					mainActivity.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}
			});
		}
		// Calling equals on the literal keeps a null httpMethod from throwing; the match is
		// case-sensitive, so "get" posts.
		if ("GET".equals(httpMethod)) {
			//HTTP-GET通信を行う(共通部品)
			return HttpSender.get(url, cookie, param);
		}
		else if(customHeader != null){
			return HttpSender.post(url, cookie, param, customHeader);
		}
		else {
			//HTTP-POST通信を行う(共通部品)
			return HttpSender.post(url, cookie, param);
		}
	}

	/**
	 * The task reports no progress, so there is nothing to update.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// [非同期処理]
	/// 通信結果コールバック処理。
	/// メインスレッドで処理される。
	/// </summary>
	/// <param name="result">doInBackgroundから受け取った値(通信結果値)</param>
	//--------------------------------------------------------------------------
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		//ローディング画面のフラグメントが開いている場合は閉じる
		if(isDisplayProgress) {
			// onPostExecute already runs on the main thread, where runOnUiThread runs the block at
			// once, so the overlay is removed before the callback runs.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mainActivity.getSupportFragmentManager().beginTransaction()
							.remove(progressFragment).commitAllowingStateLoss();

					mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}
			});
		}
		// With a null callback the result is dropped.
		if (callbacktask != null) {
			callbacktask.CallBack(result);
		}
	}

	//--------------------------------------------------------------------------
	/// <summary>
	/// 非同期処理時のコールバックの定義を行う。
	/// メインスレッドで処理される。
	/// </summary>
	//--------------------------------------------------------------------------
	public static class CallBackTask {
		/**
		 * Callers subclass CallBackTask and override this method to receive the response text; the
		 * base method does nothing.
		 */
		public void CallBack(String result) {
		}
	}
}
