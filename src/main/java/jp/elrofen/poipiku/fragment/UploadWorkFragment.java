/*
 * Builds the screen for posting a new set of images or editing an existing post, then sends the
 * images and chosen settings through AsyncHttpUpload. onCreateView inflates the layout and shows a
 * loading fragment. onViewCreated fetches the category list, and only when that succeeds does init
 * build the image grid through createImageList. The first layout pass of that grid removes the
 * loading fragment. The adapter is given this fragment as its footer, drag and file listeners, so
 * InitRecyclerViewFooter binds the option widgets to mSetting and mFooterTempData, and the upload
 * button reads the widgets back. Last-used tweet and category choices are shared with later
 * sessions through the "poipiku_pref" shared preferences, and the upload result goes to
 * mSelectFileListener.
 */
package jp.elrofen.poipiku.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.elrofen.poipiku.Common;
import jp.elrofen.poipiku.R;
import jp.elrofen.poipiku.activity.UploadViewActivity;
import jp.elrofen.poipiku.util.AsyncHttpTask;
import jp.elrofen.poipiku.util.AsyncHttpUpload;
import jp.elrofen.poipiku.util.CustomDateTimePicker;
import jp.elrofen.poipiku.util.CustomItemTouchHelperCallback;
import jp.elrofen.poipiku.util.FileUpdateListener;
import jp.elrofen.poipiku.util.OnStartDragListener;
import jp.elrofen.poipiku.util.RecyclerViewFooterInitListener;
import jp.elrofen.poipiku.util.RecyclerViewReadyCallback;
import jp.elrofen.poipiku.util.SelectFileFragmentListener;
import jp.elrofen.poipiku.util.Util;
import jp.elrofen.poipiku.view.GridSpacingItemDecoration;
import jp.elrofen.poipiku.view.GridWithFooterLayoutManager;
import jp.elrofen.poipiku.view.RecyclerListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drag-start, footer-init and file-update listener: createImageList passes this
 * instance three times to the RecyclerListAdapter constructor, so the grid calls back here to
 * start drags, bind the footer and report added or removed files.
 */
public class UploadWorkFragment extends Fragment implements OnStartDragListener,
        RecyclerViewFooterInitListener, FileUpdateListener {

    private static final String TAG = "UploadWork";
    /**
     * Argument keys written by the two newInstance factories and read back in createImageList and
     * setTwitterList; each key must be spelled the same on both sides or the read silently returns
     * the Bundle default (0, -1 where given, or null).
     */
    private static final String ARGS_FILE_NAME          = "ARGS_FILE_NAME";
    private static final String URL_FILE_NAME           = "URL_FILE_NAME";
    private static final String CONTEND_ID              = "CONTEND_ID";
    private static final String IS_TWITTER              = "IS_TWITTER";
    private static final String TWITTER_PUBLISH         = "TWITTER_PUBLISH";
    private static final String SELECTED_TWITTER_LIST_ID = "SELECTED_TWITTER_LIST_ID";
    private static final String EDITOR_ID               = "EDITOR_ID";
    private static final String TWITTER_LIST             = "TWITTER_LIST";
    private static final String FILE_TYPE               = "FILE_TYPE";
    /**
     * Values stored under FILE_TYPE: FILE_URI selects the new-upload branch with picked images,
     * and FILE_URL selects the edit branch that rebuilds the grid from the setting JSON.
     */
    private static final int FILE_URI = 0;
    private static final int FILE_URL = 1;
    /**
     * Null until createImageList runs after the category list arrives; the upload button takes the
     * final ordered image list from here rather than from m_vFileName.
     */
    private RecyclerListAdapter adapter;

    /**
     * Name and id of one Twitter list; entries are added in response order, and setTwitterList
     * adds names in that same order, so a spinner position is also an index into mTwitterList.
     */
    private class TwitterData {
        public String twitterName;
        public long twitterId;
        public TwitterData(String twitterName, long twitterId) {
            this.twitterName = twitterName;
            this.twitterId = twitterId;
        }
    }

    /**
     * Display format for the start and end text views; the upload handler parses those texts again
     * in the device time zone, so the shown text, not mStartDate or mEndDate, is what gets sent.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Current bounds of the limited-publish window; the picker callbacks compare and correct these
     * two before writing the text views.
     */
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Picked images; in edit mode it starts as an empty list so addImageList can still append to
     * it.
     */
    private ArrayList<Image> mImagePaths;
    /**
     * Pairs each added image URI with the grid position it was given; edit mode replaces it with
     * an empty list, and FileDeleteUpdate removes entries from it.
     */
    private ArrayList<RecyclerListAdapter.FileIndex> m_vFileName = new ArrayList<RecyclerListAdapter.FileIndex>();
    /**
     * One rotation per image in grid order, 0 when added; onActivityResult overwrites the entry at
     * the edited position, so it must stay as long as the image list.
     */
    private ArrayList<Integer> m_vFileRotate = new ArrayList<Integer>();
    private ArrayList<Integer> appendIds = new ArrayList<Integer>();
    /**
     * Added over the activity content in onCreateView and removed by recyclerViewReadyCallback
     * after the grid's first layout.
     */
    private LoadingProgressFragment progressFragment;
    private Spinner mSpinnerPublishId;
    private Spinner mSpinnerPublishId2;
    private NumberPicker mPickerCategory;
    private EditText mEditText;
    private EditText mEditTextTag;
    private EditText mEditPassword;
    private Spinner mSpinnerTwitterList;
    private Switch mSwitchRecent;
    private Switch mSwitchTweet;
    private Switch mSwitchTweetImage;
    private Switch mTimeLimit;
    private TextView mStartTime;
    private TextView mEndTime;
    private View mLimitTimeLayout;
    private View mTwitterListView;
    private View mTweetPublishLayout;
    private LinearLayout mWrapper;
    private LinearLayout rootLayout;
    HorizontalScrollView mViewScrollerFrame;
    private TextView imagePosition;
    private RecyclerView mRecyclerView;

    /**
     * Receives add-image clicks and the upload result; set by newInstance or, for a recreated
     * fragment, by onAttach from the host.
     */
    private SelectFileFragmentListener mSelectFileListener;

    private UploadWorkFragment mFragment = this;
    private ArrayList<TwitterData> mTwitterList = new ArrayList<TwitterData>();
    /**
     * Stays -1 until onCreateView reads the container width; onCreateAnimator uses it as the slide
     * distance.
     */
    private int mContainerWidth = -1;
    private int mViewScrollerFrameWidth = -1;
    /**
     * Either "NEW_UPLOAD" or "EDIT_UPDATE", chosen by the argument file type and passed to
     * AsyncHttpUpload to pick the request kind.
     */
    private String method;
    /**
     * Filled from "user_id" in the category-list response and sent with the upload.
     */
    private int m_nUserId = -1;
    /**
     * Read from the arguments; the new-upload factory stores no CONTEND_ID, so Bundle.getInt
     * yields 0 there.
     */
    private int mContendId = -1;
    /**
     * Parallel lists from the category response: the picker shows CATEGORY_NAME and its value
     * indexes CATEGORY_ID, so the two arrays must have the same length and order.
     */
    private ArrayList<String> CATEGORY_ID = new ArrayList<>();
    private ArrayList<String> CATEGORY_NAME = new ArrayList<>();
    private int mCurrentBitmapPos = 0;
    /**
     * Guards the one-time read of shared preferences into mFooterTempData, so rebinding the footer
     * keeps switch changes made during this session.
     */
    private boolean isRecyclerFooterInit = false;
    private RecyclerListFooterTempData mFooterTempData;

    /**
     * Defaults for a new upload, replaced from JSON in edit mode; footer listeners write user
     * changes into it so a rebound footer shows them again.
     */
    private SettingParameter mSetting = new SettingParameter();
    private CustomDateTimePicker startDateTimePicker;
    private CustomDateTimePicker endDateTimePicker;
    /**
     * Enables the tweet switches and the follower, follow and mutual audience entries of the
     * publish spinner.
     */
    private boolean isTwitterConfirmed = false;
    /**
     * -1 for new uploads, so saveTwitterPublishOption leaves stored preferences untouched; in edit
     * mode it holds the post's tweet-on-publish code.
     */
    private int mTwitterPublish = -1;
    private RecyclerViewReadyCallback recyclerViewReadyCallback;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private LinearLayout mListLayout;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Read from the arguments with -1 as default and passed unchanged to AsyncHttpUpload.
     */
    private int mEditorId = -1;
    private Runnable funcWait;

    /**
     * Must be created through a newInstance factory: createImageList and setTwitterList read
     * getArguments() without a null check.
     */
    public UploadWorkFragment() {
        super();
    }

    /**
     * Factory for a new upload: stores the picked images with FILE_URI, -1 for both the publish
     * code and the selected list id, and the Twitter list JSON as text, so twitterListObj must not
     * be null.
     */
    public static UploadWorkFragment newInstance(ArrayList<Image> photoUri, JSONObject twitterListObj, boolean isTwitterAuth, int editorId, SelectFileFragmentListener listener) {
        UploadWorkFragment fragment = new UploadWorkFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ARGS_FILE_NAME, photoUri);
        bundle.putInt(FILE_TYPE, FILE_URI);
        bundle.putBoolean(IS_TWITTER, isTwitterAuth);
        bundle.putInt(TWITTER_PUBLISH, -1);
        bundle.putLong(SELECTED_TWITTER_LIST_ID, -1);
        bundle.putInt(EDITOR_ID, editorId);
        bundle.putString(TWITTER_LIST, twitterListObj.toString());
        // The listener is held in a field, not in the bundle. A fragment the system recreates
        // through the no-arg constructor has it as null and takes its host's in onAttach.
        fragment.mSelectFileListener = listener;

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Factory for editing a post: settingJSON is stored whole for createImageList, and three
     * Twitter fields are copied out of it into the bundle.
     */
    public static UploadWorkFragment newInstance(String settingJSON, int contend_id, JSONObject twitterListObj, int editorId, SelectFileFragmentListener listener) {
        UploadWorkFragment fragment = new UploadWorkFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL_FILE_NAME, settingJSON);
        bundle.putInt(FILE_TYPE, FILE_URL);
        bundle.putInt(CONTEND_ID, contend_id);
        bundle.putInt(EDITOR_ID, editorId);

        try {
            JSONObject obj = new JSONObject(settingJSON);
            // On a JSONException every key after the failing one is left unset; for example, with
            // "tweet_flag" missing, TWITTER_PUBLISH is later read as 0, which
            // saveTwitterPublishOption treats as tweeting off.
            bundle.putBoolean(IS_TWITTER, obj.getBoolean("tweet_flag"));

            String id = obj.getString("twitter_list_id");
            // An empty list id is stored as -1, which matches no list, so setTwitterList falls
            // back to position 0; a numeric string is stored as its long value.
            if(!id.isEmpty()) {
                bundle.putLong(SELECTED_TWITTER_LIST_ID, Long.parseLong(obj.getString("twitter_list_id")));
            } else {
                bundle.putLong(SELECTED_TWITTER_LIST_ID, -1);
            }
            bundle.putInt(TWITTER_PUBLISH, obj.getInt("tweet_when_published"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString(TWITTER_LIST, twitterListObj.toString());
        fragment.mSelectFileListener = listener;

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Takes the host activity as listener only when the factory did not set one, so a listener
     * passed to newInstance wins.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(mSelectFileListener == null && context instanceof SelectFileFragmentListener) {
            mSelectFileListener = (SelectFileFragmentListener) context;
        }
    }

    /**
     * Appends newly picked images to an already built grid; requires createImageList to have run,
     * since both adapter and mImagePaths must exist.
     */
    private void addImageList(ArrayList<Image> photoUri){
        mImagePaths.addAll(photoUri);
        // The adapter's item count minus two is taken as the position of the first new image: with
        // a count of 5, three images added get positions 3, 4 and 5.
        int basePosition = adapter.getItemCount() - 2;
        List<Integer> m_vFileRot = new ArrayList<Integer>();
        List<Uri> m_vFileUri = new ArrayList<Uri>();

        for(int i = 0 ; i < photoUri.size() ; i++){
            m_vFileRot.add(0);
            m_vFileUri.add(photoUri.get(i).getUri());
            m_vFileName.add(new RecyclerListAdapter.FileIndex(photoUri.get(i).getUri(), (basePosition + i)));
        }
        // Each new image gets rotation 0 at the end of m_vFileRotate, keeping it aligned with grid
        // positions for later edits.
        m_vFileRotate.addAll(m_vFileRot);
        adapter.AddAdapter(m_vFileUri, m_vFileRot);
    }

    /**
     * Forwards a changed rotation to the adapter; onActivityResult updates m_vFileRotate first.
     */
    private void updateImage(int position, int rotate){
        adapter.UpdateAdapter(position, rotate);
    }

    /**
     * Called from init once categories are loaded; reads the arguments, builds the adapter for
     * either mode, parses the Twitter lists and attaches everything to the RecyclerView.
     */
    private void createImageList(){
        Bundle bundle = getArguments();
        mContendId = bundle.getInt(CONTEND_ID);
        isTwitterConfirmed = bundle.getBoolean(IS_TWITTER);
        mTwitterPublish = bundle.getInt(TWITTER_PUBLISH);
        mEditorId = bundle.getInt(EDITOR_ID, -1);

        // Runs before the adapter exists, so the footer's later preference read in
        // saveRecyclerListFooterTempData sees the edited post's tweet choices rather than the last
        // session's.
        saveTwitterPublishOption();

        int type = bundle.getInt(FILE_TYPE);
        // New-upload path: image i gets rotation 0 and position i, so three picks produce
        // positions 0, 1 and 2.
        if(type == FILE_URI) {
            method = "NEW_UPLOAD";
            mImagePaths = bundle.getParcelableArrayList(ARGS_FILE_NAME);
            List<Uri> m_vFileUri = new ArrayList<Uri>();
            int i = 0;
            for (i = 0; i < mImagePaths.size(); i++) {
                m_vFileRotate.add(0);
                m_vFileUri.add(mImagePaths.get(i).getUri());
                m_vFileName.add(new RecyclerListAdapter.FileIndex(mImagePaths.get(i).getUri(), i));
            }
            // Casts the host to UploadViewActivity for the upload limit; the grid is built only in
            // that host.
            int max_file = ((UploadViewActivity)getActivity()).getMAuthData().getUPLOAD_FILE_MAX();
            adapter = new RecyclerListAdapter(getActivity(), mListLayout, m_vFileUri, m_vFileRotate, this, this, this, max_file);
        } else {
            method = "EDIT_UPDATE";
            try {
                JSONObject obj = new JSONObject(bundle.getString(URL_FILE_NAME));

                mSetting = new SettingParameter(obj);
                JSONArray json_array = new JSONArray(mSetting.files);
                List<JSONObject> fileList = new ArrayList<>();
                int i = 0;
                for (i = 0; i < json_array.length(); i++) {
                    fileList.add(json_array.getJSONObject(i));
                    m_vFileRotate.add(0);
                }
                mImagePaths = new ArrayList<>();
                // Starts empty in edit mode; entries appear only for images added later through
                // addImageList.
                m_vFileName = new ArrayList<RecyclerListAdapter.FileIndex>();
                int max_file = ((UploadViewActivity)getActivity()).getMAuthData().getUPLOAD_FILE_MAX();
                adapter = new RecyclerListAdapter(getActivity(), mListLayout, fileList, this, this, this, max_file);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Twitterリスト
        try {
            // "twitter_open_list" is read as text and parsed again as an array; a failure part way
            // keeps the lists parsed so far.
            JSONObject jsonTwitterList= new JSONObject(bundle.getString(TWITTER_LIST));
            JSONArray json_array = new JSONArray(jsonTwitterList.getString("twitter_open_list"));
            for (int i = 0; i < json_array.length(); ++i) {
                mTwitterList.add(new TwitterData(json_array.getJSONObject(i).getString("name"), json_array.getJSONObject(i).getLong("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Removes the loading overlay once the grid has been laid out.
        recyclerViewReadyCallback = new RecyclerViewReadyCallback() {
            @Override
            public void onLayoutReady() {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(progressFragment)
                        .commit();
            }
        };

        mRecyclerView = getView().findViewById(R.id.select_img_scroller);
        // Fires on the first global layout only, because it unregisters itself after calling the
        // ready callback.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(recyclerViewReadyCallback != null) {
                    recyclerViewReadyCallback.onLayoutReady();
                }
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        mRecyclerView.setAdapter(adapter);
        // Three columns, matched by the spacing decoration's span count below, so the gaps line up
        // with the grid.
        GridWithFooterLayoutManager gridLayoutManager = new GridWithFooterLayoutManager(requireContext(), 3, adapter, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        //仕切りの追加
        mRecyclerView.addItemDecoration(
                new GridSpacingItemDecoration(3, 30, true, 0));
        mRecyclerView.setHasFixedSize(false);

        // ドラッグによる並び替え
        ItemTouchHelper.Callback callback =
                new CustomItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mFragment = this;
    }


    // フラグメントのレイアウトを定義しているXMLファイルからViewを作成する
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView:");
        if(mContent == null) {
            mContent = inflater.inflate(R.layout.fragment_upload_work, container, false);
        }

        AppCompatButton btn = (AppCompatButton)mContent.findViewById(R.id.button_upload_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // ファイル追加ボタン
        AppCompatButton btn2 = (AppCompatButton)mContent.findViewById(R.id.button_add_file);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileAddUpdate();
            }
        });

        // The container must not be null here, as its width becomes the slide distance for
        // onCreateAnimator.
        mContainerWidth = container.getWidth();
        mListLayout = (LinearLayout)mContent.findViewById(R.id.drawlistLayout);
        // Collapses the app bar without animation; onDestroy expands it again.
        AppBarLayout abl = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
        if (abl != null) {
            abl.setExpanded(false, false);
        }

        // プログレスバー
        progressFragment = new LoadingProgressFragment();
        // The loading overlay goes into the activity's content container, not this fragment's
        // view, and stays until the grid's first layout.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.content, progressFragment)
                .commit();

        return mContent;
    }

    /**
     * Hides the keyboard and restores the app bar expanded.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        Util.Companion.forceHideKeybord(getActivity());

        AppBarLayout abl = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
        if (abl != null) {
            abl.setExpanded(true, false);
        }
    }

    @Override
    public void onDestroyView() {

        // Clears the animator and adapter from the list view before the view is dropped, then
        // nulls the field so this instance holds no reference to the old list.
        if(mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        super.onDestroyView();
    }

    /**
     * Everything beyond the static layout waits on the category request; the grid and the footer
     * are built only from its success callback.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onCreateView:");
        final AppCompatActivity activity = (AppCompatActivity)getActivity();

        // カテゴリ一覧取得
        AsyncHttpTask asyncHttpTask = new AsyncHttpTask("https://poipiku.com/api/GetCategoryListF.jsp", null, activity, new AsyncHttpTask.CallBackTask(){
            @Override
            public void CallBack(String result){
                super.CallBack(result);

                Log.d(TAG, "AsyncHttpTask.CallBack:");

                try{
                    // A null or blank response is thrown as an exception so it reaches the same
                    // catch as bad JSON, which shows a network-error snack.
                    if(result == null){
                        throw new Exception("result null");
                    }
                    if(result.trim().isEmpty()){
                        throw new Exception("result is empty");
                    }
                    Log.d(TAG, "result:" + result);

                    JSONObject jObj =   new JSONObject(result);
                    m_nUserId = jObj.getInt("user_id");

                    JSONArray category_id =   jObj.getJSONArray("category_id");
                    JSONArray category_name = jObj.getJSONArray("category_name");

                    // Ids are kept as strings and parsed to int where they are compared or sent.
                    for(int i = 0 ; i < category_id.length() ; i++){
                        CATEGORY_ID.add(category_id.getString(i));
                        Log.d(TAG, category_id.getString(i));
                    }
                    for(int i = 0 ; i < category_name.length() ; i++){
                        CATEGORY_NAME.add(category_name.getString(i));
                        Log.d(TAG, category_name.getString(i));
                    }

                    // Runs only after both category lists are filled, so the footer picker gets
                    // its full range.
                    init();

                } catch(Exception e){
                    e.printStackTrace();
                    // Compares exact classes, so only an UploadViewActivity instance itself, not a
                    // subclass, shows the snack.
                    if(activity != null && activity.getClass() == UploadViewActivity.class ){
                        ((UploadViewActivity)activity).showSnack(R.string.error_network_disconnect);
                    }
                }
            }
        });
        asyncHttpTask.execute();

        // どこをタッチしたらキーボードを隠すようにするか指定する
        Util.Companion.setTouchHideKeyboard(getActivity(), view);

    }

    private void init(){
        createImageList();
    }

    /**
     * Called to bind the grid's footer view, possibly more than once; widget values come from
     * mSetting and mFooterTempData, so a rebind restores the user's current choices.
     */
    @Override
    public void InitRecyclerViewFooter(View view){

        if(!isRecyclerFooterInit) {
            saveRecyclerListFooterTempData();
        }
        isRecyclerFooterInit = true;

        mPickerCategory = (NumberPicker)view.findViewById(R.id.picker_category);
        mPickerCategory.setMinValue(0);
        // The picker value indexes CATEGORY_NAME and CATEGORY_ID directly, from 0 to size minus
        // one.
        mPickerCategory.setMaxValue(CATEGORY_NAME.size() - 1);
        String[] CategoryName = new String[CATEGORY_NAME.size()];
        CategoryName = CATEGORY_NAME.toArray(CategoryName);
        mPickerCategory.setDisplayedValues(CategoryName);

        // 設定中のカテゴリを選択状態にする
        for(int i = 0; i < CATEGORY_ID.size(); i++) {
            if(Integer.parseInt(CATEGORY_ID.get(i)) == mSetting.categoryId) {
                mPickerCategory.setValue(i);
                break;
            }
        }

        mPickerCategory.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
            @Override
            public void onValueChange(NumberPicker picker, int i, int j) {
                // Keeps mSetting in step so a rebind shows the same category; the upload reads the
                // picker value directly.
                mSetting.categoryId = Integer.parseInt(CATEGORY_ID.get(picker.getValue()));
            }
        });

        Util.Companion.setTouchHideKeyboard(getActivity(), mPickerCategory);

        // The limit is both shown in the hint and enforced by a length filter, which drops
        // characters typed past it.
        final int UPLOAD_DESC_MAX = ((UploadViewActivity) getActivity()).getMAuthData().getDESC_MAX_UPLOAD();
        TextInputLayout et_text_layout = (TextInputLayout)view.findViewById(R.id.select_text_layout);
        et_text_layout.setHint(String.format(getString(R.string.UPLOAD_CAPTION), UPLOAD_DESC_MAX));
        mEditText = (TextInputEditText)view.findViewById(R.id.select_text);
        mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(UPLOAD_DESC_MAX) } );

        // Text is restored before the watcher is attached, so the watcher records only edits made
        // from here on.
        mEditText.setText(mSetting.description);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSetting.description = s.toString();
            }
        });

        Util.Companion.setUnForcusHideKeyboard(getActivity(), mEditText);

        mEditTextTag = (TextInputEditText)view.findViewById(R.id.select_text_tag);
        mEditTextTag.setText(mSetting.tag_list);
        mEditTextTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSetting.tag_list = s.toString();
            }
        });

        Util.Companion.setUnForcusHideKeyboard(getActivity(), mEditTextTag);

        // Toggles the options panel between visible and gone on each tap.
        final View optionList = view.findViewById(R.id.select_option_wrapper);
        AppCompatButton button = (AppCompatButton) view.findViewById(R.id.select_btn_option);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(optionList.getVisibility() == View.VISIBLE) {
                    optionList.setVisibility(View.GONE);
                } else {
                    optionList.setVisibility(View.VISIBLE);
                }
            }
        });
        Util.Companion.setTouchHideKeyboard(getActivity(), optionList);

        List<String> publishArray;
        mSpinnerPublishId = (Spinner) view.findViewById(R.id.select_publish);
        mSpinnerTwitterList = (Spinner)view.findViewById(R.id.select_twitterlist);
        // publishArray feeds the spinner, while publish_array, from the same resource, is used for
        // name lookups by position in the adapter and listener.
        publishArray = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.UPLOAD_OPTION_PUBLISH_SPINNER)));

        final String[] publish_array = getResources().getStringArray(R.array.UPLOAD_OPTION_PUBLISH_SPINNER);
        // Position-based enabling: the follower, follow and mutual entries need a confirmed
        // Twitter account, the list entry needs at least one list, and every other entry is always
        // enabled.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, publishArray){
            @Override
            public boolean isEnabled(int position){
                if(publish_array[position].equals(Common.PUBLISH.ID_T_FOLLOWER.getName()) ||
                        publish_array[position].equals(Common.PUBLISH.ID_T_FOLLOW.getName()) ||
                        publish_array[position].equals(Common.PUBLISH.ID_T_EACH.getName()) ){
                    return isTwitterConfirmed;
                } else if(publish_array[position].equals(Common.PUBLISH.ID_T_LIST.getName()) ){
                    if(mTwitterList.size() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
            // Drop-down colours mirror isEnabled, black for selectable entries and gray for the
            // others.
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;

                if(publish_array[position].equals(Common.PUBLISH.ID_T_FOLLOWER.getName()) ||
                        publish_array[position].equals(Common.PUBLISH.ID_T_FOLLOW.getName()) ||
                        publish_array[position].equals(Common.PUBLISH.ID_T_EACH.getName()) ){

                    tv.setTextColor(isTwitterConfirmed? Color.BLACK: Color.GRAY);

                } else if(publish_array[position].equals(Common.PUBLISH.ID_T_LIST.getName()) ){

                    if(mTwitterList.size() > 0) {
                        tv.setTextColor(Color.BLACK);
                    } else {
                        tv.setTextColor(Color.GRAY);
                    }
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPublishId.setAdapter(adapter);

        // Finds the enum entry whose id equals mSetting.publishId, then selects the spinner row
        // with that entry's name; with no matching id or name the spinner keeps position 0.
        for (Common.PUBLISH publish: Common.PUBLISH.values()) {
            if (mSetting.publishId == Integer.parseInt(publish.getId())) {
                int pos = 0;
                for(String name : publishArray) {
                    if(name.equals(publish.getName())) {
                        mSpinnerPublishId.setSelection(pos);
                        break;
                    }
                    pos++;
                }
                break;
            }
        }

        Util.Companion.setTouchHideKeyboard(getActivity(), mSpinnerPublishId);

        mTwitterListView =view.findViewById(R.id.twitter_list);

        // Fills the list spinner before the publish listener can show or hide it.
        setTwitterList();

        mLimitTimeLayout = view.findViewById(R.id.time_limit_layout);
        mTweetPublishLayout = view.findViewById(R.id.tweet_publish_layout);

        mSpinnerPublishId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView adapterView, View selectedView, int i, long l) {
                        // Positions past the enum's length are ignored, since the enum and the
                        // string array are matched by name and index.
                        if(i >= Common.PUBLISH.values().length) {
                            return;
                        }
                        final View viewPassword = view.findViewById(R.id.select_text_password_wrapper);
                        // The password row shows only for the password option; the other views
                        // below hide the time limit and tweet-on-publish rows for the hidden
                        // option, and show the list spinner only for the list option.
                        viewPassword.setVisibility(publish_array[i].equals(Common.PUBLISH.ID_PASS.getName())? View.VISIBLE : View.GONE );
                        for (Common.PUBLISH publish: Common.PUBLISH.values()) {
                            if(publish_array[i].equals(publish.getName())) {
                                mSetting.publishId = Integer.parseInt(publish.getId());
                                break;
                            }
                        }

                        mLimitTimeLayout.setVisibility(publish_array[i].equals(Common.PUBLISH.ID_HIDDEN.getName())? View.GONE : View.VISIBLE );
                        mTweetPublishLayout.setVisibility(publish_array[i].equals(Common.PUBLISH.ID_HIDDEN.getName())? View.GONE : View.VISIBLE );
                        mTwitterListView.setVisibility(publish_array[i].equals(Common.PUBLISH.ID_T_LIST.getName())? View.VISIBLE : View.GONE );
                    }

                    @Override
                    public void onNothingSelected(AdapterView adapterView) {
                    }
                });
        Util.Companion.setTouchHideKeyboard(getActivity(), mTwitterListView);

        mEditPassword = (EditText) view.findViewById(R.id.select_text_password);
        // The password is restored here but not written back to mSetting; the upload reads the
        // field directly.
        mEditPassword.setText(mSetting.password);
        Util.Companion.setUnForcusHideKeyboard(getActivity(), mTwitterListView);

        mSpinnerTwitterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The start and end views act as buttons only while this switch is on, as their click
        // handlers return early otherwise.
        mTimeLimit = (Switch) view.findViewById(R.id.switch_time_limit);
        Util.Companion.setTouchHideKeyboard(getActivity(), mTimeLimit);

        mStartTime = (TextView)view.findViewById(R.id.edit_time_start);
        Util.Companion.setTouchHideKeyboard(getActivity(), mStartTime);

        mEndTime = (TextView)view.findViewById(R.id.edit_time_end);
        Util.Companion.setTouchHideKeyboard(getActivity(), mEndTime);

        mTimeLimit.setChecked(mSetting.limited_time_publish);
        // Colours signal whether the time fields can be changed, updated on each toggle.
        mTimeLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mStartTime.setTextColor(b? getResources().getColor(R.color.colorTextDefault) : getResources().getColor(R.color.colorLine));
                mEndTime.setTextColor(b? getResources().getColor(R.color.colorTextDefault) : getResources().getColor(R.color.colorLine));
            }
        });
        // Before any toggle, the colour follows whether an end time was loaded; a new upload has
        // none, so both start in the line colour.
        mStartTime.setTextColor(!mSetting.limit_end_time.isEmpty()? getResources().getColor(R.color.colorTextDefault) : getResources().getColor(R.color.colorLine));
        mEndTime.setTextColor(!mSetting.limit_end_time.isEmpty()? getResources().getColor(R.color.colorTextDefault) : getResources().getColor(R.color.colorLine));

        // 公開日時切り替え処理
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date currentDate = Calendar.getInstance().getTime();
        // Stored bounds arrive as UTC text such as "…T01:00:00Z" and are parsed with a UTC
        // formatter, then shown in the device zone.
        if(!mSetting.limit_start_time.isEmpty() && !mSetting.limit_end_time.isEmpty()) {
            //  UTCでパースする
            SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                mStartDate = utcFormatter.parse(mSetting.limit_start_time);
                mEndDate = utcFormatter.parse(mSetting.limit_end_time);

            } catch (ParseException e) {
                // A parse failure falls back to the same window as a new upload: start now, end
                // one minute later.
                e.printStackTrace();
                mStartDate = Calendar.getInstance().getTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mStartDate);
                calendar.add(Calendar.MINUTE, 1);
                mEndDate = calendar.getTime();
            }
        } else {
            mStartDate = currentDate;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mStartDate);
            calendar.add(Calendar.MINUTE, 1);
            mEndDate = calendar.getTime();
        }

        mStartTime.setText(mDateFormat.format(mStartDate));
        mEndTime.setText(mDateFormat.format(mEndDate));
        // Accepting a start time later than the current end pushes the end to 24 hours after the
        // start: start 10:00 with end 09:00 on the same day gives an end of 10:00 the next day,
        // and a snack.
        startDateTimePicker = new CustomDateTimePicker(getContext(),
                new CustomDateTimePicker.ICustomDateTimeListener() {

                    @Override
                    public void onSet(Dialog dialog, Calendar calendarSelected,
                                      Date dateSelected, int year, String monthFullName,
                                      String monthShortName, int monthNumber, int date,
                                      String weekDayFullName, String weekDayShortName,
                                      int hour24, int hour12, int min, int sec,
                                      String AM_PM) {
                        mStartTime.setText(mDateFormat.format(dateSelected));
                        mStartDate = dateSelected;

                        if((mStartDate.getTime() > mEndDate.getTime())) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(mStartDate);
                            calendar.add(Calendar.HOUR, 24);
                            String dateStr = mDateFormat.format(calendar.getTime());
                            mEndTime.setText(mDateFormat.format(calendar.getTime()));
                            mEndDate = calendar.getTime();
                            ((UploadViewActivity) getActivity()).showSnack(R.string.ERROR_TIME_LIMIT_REVERSE);
                        }
                    }

                    // On cancel, a start already in the past is moved to now, and an end that is
                    // then earlier than the start is set 24 hours after it.
                    @Override
                    public void onCancel() {

                        if(System.currentTimeMillis() > mStartDate.getTime()) {
                            Date currentDate = Calendar.getInstance().getTime();
                            String dateStr = mDateFormat.format(currentDate);
                            mStartTime.setText(dateStr);
                            mStartDate = currentDate;
                        }

                        if((mStartDate.getTime() > mEndDate.getTime())) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(mStartDate);
                            calendar.add(Calendar.HOUR, 24);
                            String dateStr = mDateFormat.format(calendar.getTime());
                            mEndTime.setText(mDateFormat.format(calendar.getTime()));
                            mEndDate = calendar.getTime();
                        }

                    }

                });


        startDateTimePicker.set24HourFormat(true);
        //Set Selected Date (Default = Current Date)
        startDateTimePicker.setDate(Calendar.getInstance());

        // The dialog opens at the current start rather than at the date set on the picker above.
        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mTimeLimit.isChecked()) {
                    return;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(mStartDate);
                startDateTimePicker.showDialog(cal);
            }
        });

        // End selection has three cases: a past time sets the end to now plus 24 hours, a time
        // before the start sets it to the start plus one minute, and anything else is taken as
        // chosen; start 10:00 with 09:30 chosen gives 10:01.
        endDateTimePicker = new CustomDateTimePicker(getContext(),
                new CustomDateTimePicker.ICustomDateTimeListener() {

                    @Override
                    public void onSet(Dialog dialog, Calendar calendarSelected,
                                      Date dateSelected, int year, String monthFullName,
                                      String monthShortName, int monthNumber, int date,
                                      String weekDayFullName, String weekDayShortName,
                                      int hour24, int hour12, int min, int sec,
                                      String AM_PM) {

                        if(System.currentTimeMillis() > dateSelected.getTime()) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(calendar.getTime());
                            calendar.add(Calendar.HOUR, 24);
                            String dateStr = mDateFormat.format(calendar.getTime());
                            mEndTime.setText(dateStr);
                            mEndDate = calendar.getTime();
                            ((UploadViewActivity) getActivity()).showSnack(R.string.ERROR_TIME_LIMIT_PAST);
                        } else if ((dateSelected.getTime() < mStartDate.getTime())) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(mStartDate);
                            calendar.add(Calendar.MINUTE, 1);
                            String dateStr = mDateFormat.format(calendar.getTime());
                            mEndTime.setText(dateStr);
                            mEndDate = calendar.getTime();
                            ((UploadViewActivity) getActivity()).showSnack(R.string.ERROR_TIME_LIMIT_REVERSE);
                        } else {
                            String dateStr = mDateFormat.format(dateSelected);
                            mEndTime.setText(dateStr);
                            mEndDate = dateSelected;
                        }
                    }

                    // Same correction as the start picker's cancel, except a reversed end is set
                    // one minute, not 24 hours, after the start.
                    @Override
                    public void onCancel() {

                        if(System.currentTimeMillis() > mStartDate.getTime()) {
                            Date currentDate = Calendar.getInstance().getTime();
                            String dateStr = mDateFormat.format(currentDate);
                            mStartTime.setText(dateStr);
                            mStartDate = currentDate;
                        }

                        if((mStartDate.getTime() > mEndDate.getTime())) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(mStartDate);
                            calendar.add(Calendar.MINUTE, 1);
                            String dateStr = mDateFormat.format(calendar.getTime());
                            mEndTime.setText(dateStr);
                            mEndDate = calendar.getTime();
                        }
                    }

                });

        endDateTimePicker.set24HourFormat(true);
        endDateTimePicker.setDate(Calendar.getInstance());
        mEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mTimeLimit.isChecked()) {
                    return;
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(mEndDate);
                endDateTimePicker.showDialog(cal);
            }
        });

        // Recent表示
        mSwitchRecent = (Switch) view.findViewById(R.id.select_switch_recent);
        mSwitchRecent.setChecked(mSetting.openId == 1? true : false);
        mSwitchRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSetting.openId = b? 1: 0;
            }
        });
        Util.Companion.setTouchHideKeyboard(getActivity(), mSwitchRecent);

        // Twitter投稿オプション
        mSwitchTweet = (Switch) view.findViewById(R.id.select_switch_twitter);
        mSwitchTweet.setEnabled(isTwitterConfirmed);
        // Both inputs are booleans, so & gives the same result as &&: the saved choice applies
        // only with a confirmed Twitter account.
        mSwitchTweet.setChecked(mFooterTempData.tweetOpen & isTwitterConfirmed);
        Util.Companion.setTouchHideKeyboard(getActivity(), mSwitchTweet);

        // Tweetの画像添付オプション
        mSwitchTweetImage = (Switch) view.findViewById(R.id.select_switch_twitter_image);
        mSwitchTweetImage.setEnabled(isTwitterConfirmed);
        // The image switch's own change is kept in mFooterTempData so a rebound footer restores
        // it.
        mSwitchTweetImage.setChecked(mFooterTempData.tweetImageOpen & isTwitterConfirmed);
        mSwitchTweetImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mFooterTempData.tweetImageOpen = b;
            }
        });
        Util.Companion.setTouchHideKeyboard(getActivity(), mSwitchTweetImage);

        // Overrides the enabled state set just above: the image switch is enabled exactly when the
        // tweet switch is checked, which requires a confirmed account.
        updateOptionState();

        // Attached after the initial setChecked, so restoring the state does not write back to
        // mSetting or mFooterTempData.
        mSwitchTweet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateOptionState();
                mSetting.tweetFlag = b;
                mFooterTempData.tweetOpen = b;
            }
        });

        // Reads every footer widget, saves the tweet and category choices, and starts the upload;
        // the button hides itself so it cannot be tapped again, and is shown again only when there
        // are no images.
        Button btnUpload = (Button)view.findViewById(R.id.select_btn_upload);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.Companion.forceHideKeybord(getActivity());
                view.setVisibility(View.INVISIBLE);
                // 1.カテゴリ
                int cate_pos = mPickerCategory.getValue();
                String category = CATEGORY_ID.get(cate_pos);
                Log.d(TAG, "mPickerCategory:" + category);
                // 2.説明
                String description = mEditText.getText().toString() != null ? mEditText.getText().toString() : "";
                // タグ
                String tag_list = mEditTextTag.getText().toString() != null ? mEditTextTag.getText().toString() : "";
                // 3.公開設定
                int pos = mSpinnerPublishId.getSelectedItemPosition();
                // The spinner position indexes Common.PUBLISH.values() directly, so the order of
                // the publish string array must match the enum's order.
                String publish = Common.PUBLISH.values()[pos].getId();
                // 4.ツイッターリスト公開
                String twitter_list_id = "";
                // The list spinner's position indexes mTwitterList, because setTwitterList adds
                // names in that list's order.
                if(publish.equals(Common.PUBLISH.ID_T_LIST.getId())) {
                    int twitter_pos = mSpinnerTwitterList.getSelectedItemPosition();
                    twitter_list_id = Long.toString(mTwitterList.get(twitter_pos).twitterId);
                }
                // 5.日時制限
                String use_time_limit = mTimeLimit.isChecked()? "true" : "false";
                String publish_start_date = "";
                String publish_end_date = "";
                // Times are sent only when the work is not hidden and the switch is on: the shown
                // local text is parsed in the device zone and formatted as UTC, so 10:00 shown at
                // UTC+9 becomes 01:00 in the sent string.
                if(!publish.equals(Common.PUBLISH.ID_HIDDEN.getId()) && mTimeLimit.isChecked()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    String startDateStr;
                    String endDateStr;

                    // 取得した日次データの文字列パースをする。
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        startDateStr = mStartTime.getText().toString();
                        endDateStr = mEndTime.getText().toString();
                        publish_start_date = utcFormat.format(dateFormat.parse(startDateStr));
                        publish_end_date = utcFormat.format(dateFormat.parse(endDateStr));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    publish_start_date = "";
                    publish_end_date = "";
                }
                // 6.パスワード
                TextInputEditText et = (TextInputEditText) getView().findViewById(R.id.select_text_password);
                String passwd = et == null? "" : et.getText().toString() != null? et.getText().toString() : "";
                // Any typed password is dropped unless the password option is selected.
                if(!publish.equals(Common.PUBLISH.ID_PASS.getId())) {
                    passwd = "";
                }
                // 7.Recent表示
                String mycapi_upload = mSwitchRecent.isChecked()? "1" : "0";
                // 8.ツイートオプション
                boolean tweet_upload = mSwitchTweet.isChecked();
                // 9.ツイート画像オプション
                boolean tweet_image_upload = mSwitchTweetImage.isChecked();

                // Twitter画像オプションを使いまわせるようにSharedPreferenceを設定する
                SharedPreferences pref = getActivity().getSharedPreferences("poipiku_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("TWITTER", tweet_upload);
                editor.putBoolean("TWITTER_IMAGE", tweet_image_upload);
                editor.putString("LAST_CATEGORY_ID", category);
                editor.commit();

                // The hidden option sends no tweet and uses "2" for the recent-list flag instead
                // of "0" or "1".
                if(publish.equals(Common.PUBLISH.ID_HIDDEN.getId())) {
                   tweet_upload = false;
                   mycapi_upload = "2";
                }

                // 画像確認
                final Activity activity = getActivity();
                // The adapter's current list is used because it reflects reordering and deletions
                // made in the grid.
                ArrayList<RecyclerListAdapter.FileIndex> m_vFiles = UploadWorkFragment.this.adapter.GetImageList();

                if(m_vFiles.size() == 0){
                    showNoImageDialog();
                    view.setVisibility(View.VISIBLE);
                } else {
                    // アップロードダイアログ
                    mProgressDialog = new ProgressDialog(activity);
                    mProgressDialog.setTitle("");
                    mProgressDialog.setMessage("uploading...");
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setCancelable(false);
                    // The bar's maximum is the file count plus three, so two files give a maximum
                    // of 5.
                    mProgressDialog.setMax(3 + m_vFiles.size());
                    mProgressDialog.setProgress(0);
                    mProgressDialog.show();

                    // Created on the click's thread, the main thread, so the upload callback's
                    // posted Runnable dismisses the dialog and calls the listener there.
                    final Handler handler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                        }
                    };

                    AsyncHttpUpload asyncHttpUpload = new AsyncHttpUpload(activity, handler, mProgressDialog, m_nUserId, category, description, tag_list, publish,
                            twitter_list_id, use_time_limit, publish_start_date, publish_end_date, passwd, mycapi_upload,
                            tweet_upload, tweet_image_upload, mEditorId, m_vFiles, mContendId, getActivity(), method, new AsyncHttpTask.CallBackTask(){
                        @Override
                        public void CallBack(final String result){
                            handler.post(new Runnable() {
                                public void run() {
                                    mProgressDialog.dismiss();
                                    // The activity was captured at click time; when non-null, the
                                    // result text goes to mSelectFileListener.
                                    if(activity != null) {
                                        mSelectFileListener.onUpdatedImageListener(result);
                                    }
                                }
                            });

                        }
                    });

                    asyncHttpUpload.execute();


                    // Hides the keyboard again with the button's window token, after the upload
                    // has started.
                    final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputMethodManager != null ) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

    }

    /**
     * Removes the first entry whose filePath is the same object as the given one; with no match
     * the list is unchanged.
     */
    @Override
    public void FileDeleteUpdate(RecyclerListAdapter.FileIndex fi){
        int i = 0;
        for(i = 0 ; i < m_vFileName.size() ; i++){
            if(m_vFileName.get(i).filePath == fi.filePath){
                m_vFileName.remove(i);
                break;
            }
        }
    }

    /**
     * Also wired to the add-file button; with no listener set, the tap does nothing.
     */
    @Override
    public void FileAddUpdate(){
        if(mSelectFileListener != null) {
            mSelectFileListener.onClickAddImageListener();
        }
    }

    /**
     * Fills the list spinner in mTwitterList order and selects the stored list id; the last
     * matching entry wins, and an id of -1 matches none, so position 0 is used.
     */
    private void setTwitterList() {
        List<String> twitterName = new ArrayList<>();

        // Twitterリストを用意。
        long selected_twitter_list_id = getArguments().getLong(SELECTED_TWITTER_LIST_ID);
        int selected_pos = 0;
        for(int i = 0; i < mTwitterList.size(); ++i) {
            TwitterData data = mTwitterList.get(i);
            twitterName.add(data.twitterName);
            if(selected_twitter_list_id == data.twitterId) {
                selected_pos = i;
            }
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, twitterName);
        mSpinnerTwitterList.setAdapter(adapter);
        mSpinnerTwitterList.setSelection(selected_pos);
    }

    /**
     * Reads, rather than writes, the last-used choices from shared preferences; categoryId becomes
     * the index of the saved id in CATEGORY_ID, or -1 when it is absent or unset.
     */
    private void saveRecyclerListFooterTempData() {
        SharedPreferences pref = getActivity().getSharedPreferences("poipiku_pref", Context.MODE_PRIVATE);
        int categoryId = CATEGORY_ID.indexOf(pref.getString("LAST_CATEGORY_ID", ""));
        boolean tweetOpen = pref.getBoolean("TWITTER", false);
        boolean tweetImageOpen = pref.getBoolean("TWITTER_IMAGE", false);
        mFooterTempData = new RecyclerListFooterTempData(categoryId, tweetOpen, tweetImageOpen);
    }

    /**
     * Session copy of the tweet switch states, so rebinding the footer does not reset them to the
     * stored preferences.
     */
    private static class RecyclerListFooterTempData {
        public int categoryId;
        public boolean tweetOpen;
        public boolean tweetImageOpen;

        public RecyclerListFooterTempData(int categoryId, boolean tweetOpen, boolean tweetImageOpen) {
            this.categoryId = categoryId;
            this.tweetOpen = tweetOpen;
            this.tweetImageOpen = tweetImageOpen;
        }
    }

    /**
     * Maps the post's tweet-on-publish code to the two preference flags read later by the footer:
     * 0 turns both off, 1 tweets text only, and 3 tweets with the image; any other code, including
     * -1 for new uploads, returns without writing, so the last-used values remain.
     */
    private void saveTwitterPublishOption() {
         SharedPreferences pref = getActivity().getSharedPreferences("poipiku_pref", Context.MODE_PRIVATE);
         final SharedPreferences.Editor editor = pref.edit();
         switch (mTwitterPublish) {
             case 0:
                 editor.putBoolean("TWITTER", false);
                 editor.putBoolean("TWITTER_IMAGE", false);
                 break;

             case 1:
                 // デフォルトでテキストのみになる
                 editor.putBoolean("TWITTER", true);
                 editor.putBoolean("TWITTER_IMAGE", false);
                 break;
             case 3:
                 // デフォルトで画像付きになる
                 editor.putBoolean("TWITTER", true);
                 editor.putBoolean("TWITTER_IMAGE", true);
                 break;
             default:
                 return;
         }
        editor.commit();
    }

    /**
     * Slides the view horizontally by the container width; with a width of 1080, opening moves the
     * entering view from x 1080 to 0 and the leaving one from 0 to -1080, and closing runs the
     * reverse.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter){
                return ObjectAnimator.ofFloat(getView(), "x", mContainerWidth, 0);
            }else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -mContainerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter){
                return ObjectAnimator.ofFloat(getView(), "x", -mContainerWidth, 0);
            }else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, mContainerWidth);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * Called by the adapter when a drag begins, which needs mItemTouchHelper to have been set in
     * createImageList.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    /**
     * Created per upload in the upload click handler and dismissed from the upload callback.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Inflated once in onCreateView and reused while this instance lives.
     */
    View mContent = null;
    /**
     * Shown when the upload is attempted with an empty image list.
     */
    private void showNoImageDialog() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(R.string.dialog_error);
            dialog.setMessage(R.string.dialog_no_selected);
            dialog.setPositiveButton(android.R.string.yes, null);
            dialog.create().show();
    }

    /**
     * The image option only applies when a tweet is sent, so its switch follows the tweet switch's
     * checked state.
     */
    private void updateOptionState() {
        mSwitchTweetImage.setEnabled(mSwitchTweet.isChecked());
    }

    /**
     * Post settings with new-upload defaults; the JSON constructor reads the fields in order, and
     * any exception stops reading, leaving later fields at their defaults, so a missing "tag_list"
     * also leaves openId, publishId and the rest at their defaults.
     */
    private static class SettingParameter {
        public int userId = -1;
        public int contentId = -1;
        public int categoryId = 1;
        public String description = "";
        public String password = "";
        public String tag_list = "";
        public int openId = 0;
        public int publishId = 0;
        public boolean tweetFlag = false;
        //files
        public String files = "";
        public boolean limited_time_publish = false;
        public String limit_start_time = "";
        public String limit_end_time = "";

        public SettingParameter() { }
        public SettingParameter(JSONObject obj) {
            try {
                userId = obj.getInt("user_id");
                contentId = obj.getInt("content_id");
                categoryId = obj.getInt("category");
                description = obj.getString("description");
                password = obj.getString("password");
                tag_list = obj.getString("tag_list");
                openId = obj.getInt("open_id");
                publishId = obj.getInt("publish_id");
                tweetFlag = obj.getBoolean("tweet_flag");
                //files
                files = obj.getString("files");
                limited_time_publish = obj.getBoolean("limited_time_publish");
                limit_start_time = obj.getString("start_date");
                limit_end_time = obj.getString("end_date");
            } catch (Exception e) { }
        }
    }

    /**
     * Edit results update one image's rotation only when the editor reports a change; add results
     * pass the picked images to addImageList.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Integer pos = 0;
        Integer rotate = 0;
        switch (requestCode) {
            case Common.RESULT_EDIT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    pos = data.getIntExtra("POSITION", 0);
                    rotate = data.getIntExtra("ROTATE", 0);
                    Boolean is_changed = data.getBooleanExtra("CHANGED", false);
                    if(is_changed) {
                        // The position must be a valid index into m_vFileRotate, which has one
                        // entry per image in grid order.
                        m_vFileRotate.set(pos, rotate);
                        updateImage(pos, rotate);
                    }
                }
                break;

            case Common.RESULT_ADD_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Log.v(TAG, "onActivityResult");
                    final List<Image> images = ImagePicker.getImages(data);
                    addImageList(new ArrayList<Image>(images));
                }
                break;
            default:
        }
    }
}
