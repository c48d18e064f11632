/*
 * Shows one web page in a WebView and turns some of the page's navigation into app actions. The
 * URL comes from the fragment arguments and is either loaded directly or, when POST values are
 * given, fetched with AsyncHttpTask and injected as HTML. myWebViewClient routes links:
 * custom-scheme links call MainActivity, links on the app host open a new WebViewFragment on the
 * back stack, listed domains load in place, and anything else goes to an external app.
 * myWebChromeClient opens an image picker and stores the WebView's callback, which
 * onActivityResult completes. isClicked is a one-second debounce shared by link handling.
 */
package jp.elrofen.poipiku.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import jp.elrofen.poipiku.Common;
import jp.elrofen.poipiku.MainActivity;
import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.util.AsyncHttpTask;
import jp.elrofen.poipiku.util.DetectConnection;
import jp.elrofen.poipiku.view.CustomViewPager;
import jp.elrofen.poipiku.view.NestedWebView;

public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {
    private static final String TAG                 = "WebViewFragment";
    /**
     * Argument keys. The presence of ARGS_POST is what selects the POST path in onViewCreated.
     */
    private static final String ARGS_URL            = "url";
    private static final String ARGS_POST           = "webfragment_post";
    private static final String ARGS_HEADER         = "webfragment_header";

    /**
     * Upload callback for older WebViews, set by openFileChooser and answered once in
     * onActivityResult.
     */
    private ValueCallback<Uri>  mUploadMessage;
    /**
     * Only results with this code are handled here; other codes go to super.
     */
    private static final int    INPUT_FILE_REQUEST_CODE = 1001;
    /**
     * Upload callback for Lollipop and later, set by onShowFileChooser. It is cleared after
     * delivery, so at most one is pending.
     */
    private ValueCallback<Uri[]>    mFilePathCallback;
    private SwipeRefreshLayout  mSwipeRefreshLayout = null;
    /**
     * Set by isClicked and reset by a Handler one second later.
     */
    private boolean             mClicked = false;
    /**
     * Inflated once per instance and reused if the view is recreated.
     */
    View                        mContent = null;
    SearchView                  mSearchView = null;

    NestedWebView               mWebView = null;
    /**
     * Default value; onViewCreated overwrites it from the arguments. The menu callbacks compare it
     * with the profile page URL.
     */
    String                      m_strUrl = "https://app.example";
    private int                 mContainerWidth = -1;

    /**
     * Set only when the page lives in the tab pager. While it is null, setPagingEnabled does
     * nothing.
     */
    private CustomViewPager     mViewPager = null;

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The headers key is left out, so this page posts without extra headers.
     */
    public static WebViewFragment newInstance(String url, HashMap<String, String> postValues) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putSerializable(ARGS_POST, postValues);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Headers are read only on the POST path, so passing headers without POST values has no
     * effect.
     */
    public static WebViewFragment newInstance(String url, HashMap<String, String> postValues, HashMap<String, String> headerValues) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putSerializable(ARGS_POST, postValues);
        args.putSerializable(ARGS_HEADER, headerValues);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_profile_setting);
        mWebView.getOriginalUrl();
        // Hides the settings item on every page except the profile list page, the same page for
        // which onCreateOptionsMenu inflates menu_profile.
        if( item != null && !m_strUrl.equals("https://app.example/MyIllustListAppV.jsp") ) {
            item.setVisible(false);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if( m_strUrl.equals("https://app.example/MyIllustListAppV.jsp") ) {
            inflater.inflate(R.menu.menu_profile, menu);
        }
    }

    /**
     * The settings item opens MainActivity's settings screen. This assumes the host activity is a
     * MainActivity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.menu_profile_setting ) {
            ((MainActivity)getActivity()).changeSettingFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if( mContent == null ) {
            mContent = inflater.inflate(R.layout.fragment_web_view, container, false);
        }

        // Slide distance for onCreateAnimator, read once at view creation.
        mContainerWidth = container.getWidth();

        setHasOptionsMenu(true);
        return mContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("WebViewFrag", "onViewCreated");

        Bundle args = getArguments();
        // Read on every view creation, but the WebView below is configured and loaded only once
        // per instance.
        m_strUrl = args.getString(ARGS_URL);

        // When offline, this only shows a message; loading is still attempted.
        if( !DetectConnection.checkInternetConnection(getActivity()) ) {
            ((MainActivity)getActivity()).showSnack(R.string.error_network_disconnect);
        }

        // Skipped when the view is recreated from the back stack, so the existing WebView keeps
        // its page and history instead of reloading.
        if( mWebView == null ) {
            mWebView = view.findViewById(R.id.webview);
            String ua = mWebView.getSettings().getUserAgentString();
            // The marker is appended directly, with no separating space.
            mWebView.getSettings().setUserAgentString(ua + "PipaTegaki");
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            mWebView.setWebViewClient(new myWebViewClient());
            mWebView.setWebChromeClient(new myWebChromeClient());
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setTextZoom(100);
            // The listener consumes long presses, and together with setLongClickable(false) this
            // keeps the WebView's long-press menu from appearing.
            mWebView.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View arg0) {
                    // ロングタップ処理（何もしない）
                    return true;
                }
            });
            mWebView.setLongClickable(false);
            mWebView.setwebViewFragment(this);

            // Enable zoom on zoomable pages
            try {
                // Only the URL path is compared, exactly. For a URL ending in /A.jsp?x=1 the path
                // is /A.jsp, so the query does not matter. A malformed URL throws and leaves zoom
                // off.
                URL url = new URL(m_strUrl);
                String path = url.getPath();

                Log.d("WebViewFragment", "zoom1:"+path);
                if( path != null && Arrays.asList(Common.ZOOMABLE_PATH).contains(path) ) {
                    Log.d("WebViewFragment", "zoom2:"+path);
                    mWebView.getSettings().setBuiltInZoomControls(true);
                    mWebView.getSettings().setSupportZoom(true);
                }

            } catch (Exception e) {}

            if( args.containsKey(ARGS_POST) ) {
                HashMap<String, String> post = (HashMap<String, String>)args.getSerializable(
                        ARGS_POST);
                HashMap<String, String> header = null;
                if( args.containsKey(ARGS_HEADER) ) {
                    header = (HashMap<String, String>)args.getSerializable(
                            ARGS_HEADER);
                }
                MainActivity activity = (MainActivity)getActivity();
                // A null or blank response leaves the WebView as it is. Otherwise the HTML is
                // shown with m_strUrl as its base, so relative links and resources resolve against
                // the requested page.
                AsyncHttpTask task = new AsyncHttpTask(m_strUrl, post, activity, new AsyncHttpTask.CallBackTask() {
                    @Override
                    public void CallBack(String result) {
                        super.CallBack(result);
                        if ( result == null ) {
                            return;
                        }
                        try {
                            if( !result.trim().isEmpty() ) {
                                mWebView.loadDataWithBaseURL(m_strUrl, result, "text/html", "utf-8", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, "POST", header);
                task.execute();
            } else {
                // The GET path: the WebView fetches the URL itself.
                mWebView.loadUrl(m_strUrl);
            }


            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Used when the Content-Disposition header carries no filename= part.
                    String filename = "download.png";

                    // For a header of attachment; filename="a.png", element 1 is "a.png" with its
                    // quotes, and stripping them gives a.png.
                    String[] splittext1 = contentDisposition.split("filename=");
                    if (splittext1.length > 1) {
                        // Only the name's last segment: the file stays in the downloads folder.
                        filename = new File(splittext1[1].replaceAll("\"", "")).getName();
                    }

                    // クッキーがある場合には使う
                    String cookies = CookieManager.getInstance().getCookie(url);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    Log.d(TAG, "url="+url);
                    Log.d(TAG, "contentDisposition="+contentDisposition);
                    Log.d(TAG, "filename="+filename);
                    request.addRequestHeader("Cookie", cookies);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved under the shared public Downloads directory, with a completion
                    // notification and an entry in the system downloads list.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setVisibleInDownloadsUi(true);
                    DownloadManager dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                }
            });
            Log.d("WebViewFrag", toString());
            Log.d("WebViewFrag", m_strUrl);
        }


        // Set up once; the refresh spinner is stopped by finishRefresh when the page finishes
        // loading.
        if( mSwipeRefreshLayout == null ) {
            mSwipeRefreshLayout = view.findViewById(R.id.swipelayout);
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                    android.R.color.holo_blue_dark,
                    android.R.color.holo_purple,
                    android.R.color.holo_red_dark,
                    android.R.color.holo_red_light,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light,
                    android.R.color.holo_green_dark);
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    @Override
    public void onRefresh() {
        // The reload ends in onPageFinished, which clears the refresh spinner.
        if( mWebView != null ) {
            mWebView.reload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clients are detached before destroy so that no callbacks reach a fragment that is going
        // away. Nulling the field makes onRefresh skip the WebView afterwards.
        if( mWebView != null ) {
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Called from onPageFinished to stop the pull-to-refresh spinner.
     */
    void finishRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns false for the first call in a window and arms a one-second timer; calls made before
     * the timer fires return true. Taps at 0 ms and 400 ms let only the first through, and a tap
     * at 1200 ms passes again.
     */
    private boolean isClicked() {
        Log.d(TAG, "isClicked="+mClicked);
        if (mClicked) {
            return true;
        }
        mClicked = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mClicked = false;
            }
        }, 1000);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if( requestCode != INPUT_FILE_REQUEST_CODE ) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Lollipop and later use the array callback from onShowFileChooser; older versions use the
        // single-URI callback from openFileChooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null callback means this page did not open the chooser, since NaviPublicFragment
            // forwards every result to every page.
            if( mFilePathCallback == null ) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        // Only the single data URI is read; the result holds at most one file.
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // A cancelled or empty pick delivers null, which tells the WebView that the choice was
            // cancelled.
            mFilePathCallback.onReceiveValue(results);
            // Cleared so that a later chooser starts fresh and this result is not delivered twice.
            mFilePathCallback = null;
        } else {
            if( mUploadMessage == null ) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri result = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    result = intent.getData();
                }
            }

            // Send the file url to javascript.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Same slide as the tab host: with a width of 1080, an opening page enters from x=1080 to
        // 0 and the old one leaves to -1080.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ) {
            if( enter ) {
                return ObjectAnimator.ofFloat(getView(), "x", mContainerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -mContainerWidth);
            }
        } else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ) {
            if( enter ) {
                return ObjectAnimator.ofFloat(getView(), "x", -mContainerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, mContainerWidth);
            }
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public class myWebViewClient extends WebViewClient {
        /**
         * False until the first page finishes. Until then, ordinary navigations such as redirects
         * during the first load go ahead in the WebView.
         */
        boolean mLoaded = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoaded = true;
            finishRefresh();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads route to handleUri. Returning true means the app handled the link and
            // the WebView does not load it.
            return handleUri(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        private boolean handleUri(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String host   = uri.getHost();
            final String path   = uri.getPath();
            // A URI with no scheme or host is left to the WebView. Custom-scheme links need a host
            // because the host names the action.
            if (scheme == null) {
                return false;
            }
            if (host == null) {
                return false;
            }

            Log.d("WebViewFragment", "scheme:"+scheme);
            Log.d("WebViewFragment", "host:"+host);

            // Custom-scheme links are always consumed, even when debounced or when the host is
            // unknown, so the WebView never tries to load them.
            if( scheme.equals("myurlscheme") ) {
                if( isClicked() ) {
                    return true;
                }
                mWebView.stopLoading();
                MainActivity activity = (MainActivity)getActivity();
                // When the fragment is detached, the link is dropped.
                if (activity == null) {
                    return true;
                }

                switch (host) {
                    case "reEdit":
                        // Both the ID and TD query parameters are required; otherwise the link is
                        // ignored.
                        if (uri.getQueryParameter("ID") == null || uri.getQueryParameter("TD") == null) {
                            break;
                        }
                        activity.reEditImage(Integer.parseInt(uri.getQueryParameter("ID")), Integer.parseInt(uri.getQueryParameter("TD")));
                        break;
                    case "reloadAll":
                        activity.reloadAllViews();
                        break;
                    case "reloadParent":
                        activity.reloadLastView();
                        break;
                    case "back":
                        // Pops the back stack of the manager that holds this fragment.
                        getParentFragmentManager().popBackStack();
                        break;
                    case "moveTabNewArrival":
                        activity.switchTabBar(1);
                        break;
                    case "auth_data":
                        activity.saveCookie();
                        activity.restartAllViews();
                        break;
                    case "deleted":
                        activity.reloadLastView();
                        getParentFragmentManager().popBackStack();
                        break;
                    case "uploaded":
                        activity.switchTabBar(0);
                        activity.reloadAllViews();
                        break;
                    case "restart":
                        activity.restartAllViews();
                        break;
                    case "inquireBack":
                        getParentFragmentManager().popBackStack();
                        break;
                    case "openSetting":
                        activity.changeSettingFragment();
                        break;
                }
                return true;
            }

            // Before the first page finishes, every non-custom navigation loads in place, with no
            // debounce.
            if( !mLoaded ) {
                return false;
            }

            if( isClicked() ) {
                return true;
            }

            // Loading stops before the link is sorted. Paths in Common.DOWNLOAD_PATH are then
            // handed back to the WebView to load.
            mWebView.stopLoading();

            if (path != null) {
                Log.d("WebViewFragment", "path:"+path);
                if( Arrays.asList(Common.DOWNLOAD_PATH).contains(path) ) {
                    return false;
                }
            }

            // When the page is nested in the tab host, the parent's manager is used, so the new
            // page replaces the whole tab host in R.id.content rather than one pager page.
            if( host.equals("app.example") ) {
                FragmentTransaction transaction;

                if( getParentFragment() != null ) {
                    transaction = getParentFragment().getParentFragmentManager().beginTransaction();
                } else {
                    transaction = getParentFragmentManager().beginTransaction();
                }
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                Fragment fragment = WebViewFragment.newInstance(uri.toString());
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack(fragment.getTag());
                transaction.commit();
                Log.d("WebViewFragment", "addToBackStack");
                return true;
            }

            // Hosts in Common.SAFE_DOMAIN load inside the WebView.
            if (Arrays.asList(Common.SAFE_DOMAIN).contains(host)) {
                return false;
            }

            // Navigation between twitter domains stays in the webview
            try {
                // Both the current page's host and the target host must be in the list. A null or
                // malformed current URL throws and falls through to the external app.
                URL baseUrl = new URL(view.getUrl());
                String baseHost = baseUrl.getHost();
                if(Arrays.asList(Common.SAFE_DOMAIN_TWITTER).contains(baseHost) &&
                        Arrays.asList(Common.SAFE_DOMAIN_TWITTER).contains(host)){
                    return false;
                }
            } catch (Exception e) {
            }

            // Any other link opens in an external app. If no app handles it, the error is logged
            // and the link is still consumed.
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            try {
                startActivity( intent );
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public class myWebChromeClient extends WebChromeClient {
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            openFileChooser(valueCallback, "");
        }

        public void openFileChooser( ValueCallback<Uri> valueCallback, String acceptType) {
            openFileChooser(valueCallback, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // An earlier pending callback is answered with null so that the WebView is not left
            // waiting on it.
            if( mUploadMessage != null ) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = valueCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // When nested, the chooser is started from the parent, so the result reaches the
            // parent's onActivityResult, which forwards it back to the pages.
            Fragment fragment = getParentFragment();
            if( fragment != null ) {
                fragment.startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                if( getActivity() != null ) {
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                }
            } else {
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                if( getActivity() != null ) {
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // Same steps as openFileChooser, for the newer callback type.
            if( mFilePathCallback != null ) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            Fragment fragment = getParentFragment();
            if( fragment != null ) {
                fragment.startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                if( getActivity() != null ) {
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                }
            } else {
                startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                if( getActivity() != null ) {
                    getActivity().overridePendingTransition(R.anim.slide_up, R.anim.no_change);
                }
            }
            // Returning true tells the WebView that the app will answer through filePathCallback.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }
    }

    /**
     * Called by the tab host's adapter when it creates the page.
     */
    public void setViewPager(CustomViewPager pager) {
        mViewPager = pager;
    }

    /**
     * Passes the flag on to the pager that holds this page; it does nothing for a page outside the
     * pager.
     */
    public void setPagingEnabled(boolean bool) {
        if( mViewPager != null ) {
            mViewPager.setPagingEnabled(bool);
        }
    }
}
