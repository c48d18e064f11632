/*
 * Registers a Firebase token for the logged-in user with two POSTs on a background thread. First
 * it asks the login check API for the user id that belongs to the cookie. It then sends that id,
 * the token and Common.NOTIFICATION_TOKEN_TYPE_ANDROID to the registration API. Every path returns
 * an empty string, so outcomes reach only the log.
 */
package jp.elrofen.poipiku.util;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import jp.elrofen.poipiku.Common;

//------------------------------------------------------------------------------
/// <summary>
/// Firebase Token Regist to Poipiku Server
/// </summary>
//------------------------------------------------------------------------------
public class AsyncHttpRegistToken extends AsyncTask<String, Void, String>
{

	public static final String TAG = "AsyncHttpRegistToken";

	private String m_strCookie = "";
	private String m_strToken  = "";

	public AsyncHttpRegistToken(String strCookie, String strToken ) {
		super();
		this.m_strCookie = strCookie;
		this.m_strToken  = strToken;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Log.d( TAG, "doInBackground" );

			// With an empty cookie or token there is nothing to register, so no request is made.
			if( m_strCookie.isEmpty() || m_strToken.isEmpty() ){
				return "";
			}

			//　送信するデータ
			int     nUserId     = -1;
			String  strApi		= "https://poipiku.com/api/CheckLoginF.jsp";
			String  resPoipiku  = HttpSender.post( strApi, this.m_strCookie, null);
			JSONObject jsonPoipiku = new JSONObject(resPoipiku );
			nUserId = jsonPoipiku.getInt("user_id");
			Log.d(TAG, "nUserId : " + nUserId );

			// A user_id of zero or less is treated as not logged in and stops before registration.
			if( 0 >= nUserId )
			{
				return "";
			}

			HashMap<String, String> mapData = new HashMap<String, String>();
			mapData.put( "UID", Integer.toString( nUserId ) );
			mapData.put( "TKN", m_strToken  );
			mapData.put( "TYP", Common.NOTIFICATION_TOKEN_TYPE_ANDROID  ); 

			String result = HttpSender.post("https://poipiku.com/api/RegistNotificationTokenF.jsp", this.m_strCookie, mapData );
			Log.d(TAG, "result : " + result);
		} catch( Exception e ) {
			// Network failures and a reply without user_id both end here without retrying.
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute( String result ) {
		super.onPostExecute( result );
	}
}
