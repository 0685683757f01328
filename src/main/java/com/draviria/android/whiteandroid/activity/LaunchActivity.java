/*
 * Runs the splash screen: on each resume it asks a cloud table whether a custom launch screen is
 * switched on, then either waits a fixed delay or shows a cached image, GIF or video chosen from
 * the resources live for the current time and city. Both paths end in the same MSG_LAUNCH message.
 * Its handler opens the guide on first launch, replays a saved login when a login cache exists, or
 * else opens the login screen. The custom path asks for storage and then location permission, and
 * the permission answers restart launchCustomScreen. Resources not yet on disk are queued for
 * download for later launches, and local files no longer listed are deleted on a background
 * thread.
 */
package com.draviria.android.whiteandroid.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.gson.Gson;
import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.bean.UserInfo;
import com.draviria.android.whiteandroid.provider.LocationHelper;
import com.draviria.android.whiteandroid.utils.AppUtil;
import com.draviria.android.whiteandroid.utils.CacheUtil;
import com.draviria.android.whiteandroid.utils.HttpUtil;
import com.draviria.android.whiteandroid.utils.Permissions;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {

    private final static String TAG = "dsm" + LaunchActivity.class.getSimpleName();
    /**
     * The only message the handler acts on. The default, custom and skip paths all post it, so
     * removing it cancels a pending navigation.
     */
    final int MSG_LAUNCH = 2;
    /**
     * Milliseconds the default screen waits before navigating, which is three seconds.
     */
    private final int DEFAULT_DURATION = 3000;
    private Handler mHandler;
    /**
     * Filled by initLocation just before queryForValidUrl. A null city drops the city clause from
     * the query.
     */
    private String mCurrentCity;
    private Date mCurrentTime;
    /**
     * Starts false, so back is swallowed through the splash and any automatic login until a login
     * answer sets it.
     */
    private boolean mEnableFinish;
    private boolean mAdTriggered = false;

    ImageView iv_bg;
    ImageView iv_launch;
    VideoView vv_launch;
    Button adFlag;
    Button skipBtn;

    final String PATH_DOWNLOAD = "/whiteDownloads";
    /**
     * Must stay in step with the download destination built from PATH_DOWNLOAD in downloadFile:
     * the app's own external files folder, which it reads without a permission. Set in onCreate.
     */
    File LOCAL_DIR;
    /**
     * Names of the files found in LOCAL_DIR by initLocalList. filterCachedUrl matches resource
     * file names against it, and updateLocalList deletes the entries that are no longer valid.
     */
    private ArrayList<String> localFileList;
    /**
     * launchScreen reads the first object of the LAUNCH_TRIGGER_NAME class and switches to the
     * custom screen only when this boolean field is true.
     */
    private final String ADTRIGGERKEY = "isPlayAd";
    private final String LAUNCH_TRIGGER_NAME ="LaunchScreenTrigger";
    /**
     * Cloud class that holds the launch resources, one object per image, GIF or video, read by
     * queryForValidUrl.
     */
    private final String RESOURCE_CLASS_NAME ="AndroidLaunchScreen";
    final private String KEY_ISONLINE= "isOnline";
    /**
     * Start and end bound each resource's live window, location lists cities, priority weights the
     * random pick, and duration is in seconds.
     */
    final private String KEY_START_DATE= "startTime";
    final private String KEY_END_DATE= "endTime";
    final private String KEY_LOCATION= "location";
    final private String KEY_RESOURCE_TYPE= "resourceType";
    final private String KEY_RESOURCE_URL= "resourceUrl";
    final private String KEY_LINK= "link";
    final private String KEY_DURATION= "duration";
    final private String KEY_ISAD= "isAd";
    final private String KEY_SKIPPABLE= "skippable";
    final private String KEY_PRIORITY= "priority";

    private AtomicBoolean isPlayAd = new AtomicBoolean(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        LOCAL_DIR = getExternalFilesDir(PATH_DOWNLOAD);
        Log.d(TAG, "onCreate: ");
        // Built with the default constructor inside onCreate, so it is bound to the main looper
        // and handleMessage runs on the UI thread, where it may start activities.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LAUNCH:
                        // A first launch goes to the guide. Otherwise a saved login is replayed
                        // without showing a form, and only without a cache does the login screen
                        // open.
                        if (AppUtil.isFirstLaunch(mContext)) {
                            Intent intent = new Intent(mContext, GuideActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            if (CacheUtil.hasLoginCache(mContext)) {
                                HttpUtil.Parameters param = CacheUtil.getLoginCache(mContext);
                                // On a rejected or failed login this activity stays open. The
                                // callbacks in login(Parameters) then re-enable back so the user
                                // can leave.
                                login(param);
                            } else {
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        break;
                }
            }
        };

        test();

        initView();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While mEnableFinish is false, back returns true and is consumed, so the activity cannot
        // be closed during the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return mEnableFinish ? super.onKeyDown(keyCode, event) : true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Drops any scheduled navigation while the activity is not in front. onResume calls
        // launchScreen again, whose first answer then chooses anew.
        if (mHandler.hasMessages(MSG_LAUNCH)) {
            mHandler.removeMessages(MSG_LAUNCH);
        }
        mAdTriggered = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Each resume starts the choice again from the trigger query.
        launchScreen();
    }

    private void initView() {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_bg.getLayoutParams();
        // Makes the background as tall as ScreenUtil.getWidth reports. The params object is
        // changed in place, which applies because onCreate runs before the first layout pass.
        params.height = ScreenUtil.getWidth(this);

        iv_launch = (ImageView) findViewById(R.id.iv_launch);
        iv_launch.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                         }
                                     }
        );

        vv_launch = (VideoView) findViewById(R.id.vv_launch);

        skipBtn = (Button) findViewById(R.id.btn_skip);
        // Skip navigates at once instead of waiting for the resource's duration.
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipLaunchScreen();
            }
        });

        // Hidden until customLaunchView shows it for a resource marked as an ad.
        adFlag = (Button) findViewById(R.id.btn_ad_flag);
    }

    /**
     * Returns true only if every permission in the array is granted, and stops at the first
     * denial. An empty array gives true.
     */
    private boolean hasPermission(Context context, String[] permissions) {
        boolean flag=true;
        for (String p : permissions) {
            flag = ActivityCompat.checkSelfPermission(context, p) ==
                            PackageManager.PERMISSION_GRANTED;
            if (!flag) break;
        }
        return flag;
    }

    /**
     * Asks only on API 23 and above. Below that no dialog appears and no result reaches
     * onRequestPermissionsResult.
     */
    private void requestPms(Context context,String [] pmss, int req) {
        if(Build.VERSION.SDK_INT >=23) {
        ActivityCompat.requestPermissions((Activity) context, pmss, req);
        }
    }
            @TargetApi(23)
    private static boolean hasSelfPermission(Context context, String permission) {
        AppOpsManager appOps = (AppOpsManager) context
                .getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.permissionToOp(permission);
        if (TextUtils.isEmpty(op)) {
            return true;
        }
        int result = appOps.checkOp(op, Process.myUid(),
                context.getPackageName());
        if (result == AppOpsManager.MODE_ALLOWED
                && ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // 111 is the storage request from launchCustomScreen and 222 is the location request. 333
        // is the settings screen, handled in onActivityResult.
        switch (requestCode) {
            case 111:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // With storage granted, location is asked next, and the 222 answer then
                    // restarts launchCustomScreen.
                    requestPms(this,Permissions.LOCATION,222);

                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (!shouldShowRequestPermissionRationale(Permissions.STORAGE[0])) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Change Permissions in Settings");
                        alertDialogBuilder
                                .setMessage("\nStorage permission is necessary to access photos\n\nClick SETTINGS to manually set\n")
                                .setCancelable(false)
                                .setPositiveButton("SETTINGS",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uri);
                                                startActivityForResult(intent, 333);
                                            }
                                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                            alertDialogBuilder.setTitle("Please Grant Permission");
                            alertDialogBuilder
                                    .setMessage("Storage permission is necessary\n\nClick RETRY to set storage permissions to Allow\n\nClick EXIT to the close app")
                                    .setCancelable(false)
                                    .setPositiveButton("RETRY",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent i = new Intent(LaunchActivity.this, LaunchActivity.class);
                                                    // The three flags are distinct single bits, so
                                                    // adding them gives the same value as OR-ing them.
                                                    // The activity restarts from onCreate and asks for
                                                    // storage again.
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    startActivity(i);
                                                }
                                            })
                                    .setNegativeButton("EXIT",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    finish();
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
                break;
            case 222:

                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                         Log.d(TAG, " Location permission granted ");
                // Runs whether or not location was granted, because launchCustomScreen only needs
                // storage. The city comes from LocationHelper.getCity in either case.
                launchCustomScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // On return from the settings page, location is asked next whatever was changed there.
         // launchCustomScreen checks storage again when the 222 answer arrives.
         if (requestCode == 333)
                 requestPms(this, Permissions.LOCATION, 222);
    }

    private void login(final HttpUtil.Parameters parameters) {
        // Wraps the shared static login and only updates this activity's back-key flag. The
        // navigation is done by the static method.
        login(this, parameters, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // A good login clears the flag before moving to MainActivity so back stays
                // blocked during the hand-off. On a rejected login the activity stays open and
                // back is allowed again.
                mEnableFinish = 1 != response.code;
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure leaves no next screen, so back is allowed.
                mEnableFinish = true;
            }
        });
    }

    /**
     * The login request, shared with LoginActivity. callback hears every answer first; on code 1
     * the login cache is saved, the user set, the account status asked for, and MainActivity
     * opened in place of activity.
     */
    static void login(final BaseActivity activity, final HttpUtil.Parameters parameters, final HttpUtil.HttpCallback callback) {
        HttpUtil http = new HttpUtil(activity);
        http.post("https://app.example/account/login", parameters, new HttpUtil.HttpCallback() {

            @Override
            public void onSuccess(HttpUtil.ResponseMsg response, JSONObject obj) {
                // The caller's callback runs before the code-1 branch, so any state it sets is in
                // place before activity.finish.
                callback.onSuccess(response, obj);
                if (1 == response.code) {
                    // Cache some information
                    CacheUtil.saveLoginCache(activity, parameters);
                    JSONObject data = obj.optJSONObject("data");
                    // The data object is mapped onto UserInfo with Gson and stored on the
                    // application object that the activities share.
                    UserInfo user = new Gson().fromJson(data.toString(), UserInfo.class);
                    activity.mApplication.mUserInfo = user;

                    activity.mApplication.getAccountStatus(activity, null);

                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(request, e);
            }
        });
    }

    /**
     * True only when an active network exists and reports connected. No active network gives
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetInfo && activeNetInfo.isConnected()) return true;
        else return false;
    }

    private void launchScreen() {
        // Offline, the trigger query is skipped and the default delay starts directly.
        if (isNetworkAvailable()){
            AVQuery<AVObject> avQuery = new AVQuery<>(LAUNCH_TRIGGER_NAME);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // onResume calls launchScreen on every resume, so this callback can arrive
                    // more than once. The flag lets only the first answer after a resume choose
                    // between the custom and default screen.
                    if (!mAdTriggered) {
                        mAdTriggered = true;
                        // A query error and a false trigger both fall back to the default screen.
                        // avObject is read only when no error came back.
                        if (null == e && avObject.getBoolean(ADTRIGGERKEY)) {
                            launchCustomScreen();
                        } else {
                            launchDefaultScreen();
                        }
                    }
                }
            });
        } else launchDefaultScreen();

    }

    private void launchDefaultScreen() {
        // The earlier pending message is removed first so that only one timer runs. Each call
        // restarts the three-second wait.
        if (mHandler.hasMessages(MSG_LAUNCH)) {
            mHandler.removeMessages(MSG_LAUNCH);
        }
        mHandler.sendEmptyMessageDelayed(MSG_LAUNCH, DEFAULT_DURATION);
    }

    private void skipLaunchScreen() {
        // Removing the pending timer keeps it from firing a second navigation after this immediate
        // one.
        if (mHandler.hasMessages(MSG_LAUNCH)) {
            mHandler.removeMessages(MSG_LAUNCH);
        }
        mHandler.sendEmptyMessage(MSG_LAUNCH);
    }

    private void launchCustomScreen() {

        // The local folder is read only with storage granted. Otherwise request 111 resumes the
        // chain through onRequestPermissionsResult.
        if (hasPermission(this, Permissions.STORAGE))
        {
            // City, time and the local file list must all be set before queryForValidUrl builds
            // its clauses, and before its callback compares names.
            initLocation();
            initTime();
            initLocalList();
            queryForValidUrl();
        }
        else requestPms(this, Permissions.STORAGE, 111);
    }

    private void initTime() {
        // One snapshot of now is used in all three query clauses, so they agree on the time
        // window.
        mCurrentTime = Calendar.getInstance().getTime();
    }

    private void initLocation() {
            mCurrentCity = LocationHelper.getCity(mContext);
    }

    private void initLocalList() {
        localFileList=detectFiles(LOCAL_DIR);
    }

    /**
     * Creates the folder when it is missing and returns the names of its files. If mkdirs fails,
     * the list comes back empty and a toast asks for storage permission.
     */
    private ArrayList<String> detectFiles(File folder) {
        boolean direxist = true;
        if (!folder.exists()) {
            direxist = folder.mkdirs();
        }

        ArrayList<String> nameList = new ArrayList<>();

        if (direxist) {
            if (folder.exists()) {
                for (File f : folder.listFiles()) {
                    nameList.add(f.getName());
                }
            }
            Log.d(TAG, "detectFiles: " + nameList);
        } else {
            showToast("Please grant the Permission of READ/WRITE_STORAGE");
        }
        return nameList;
    }

    private void queryForValidUrl() {
        // situation1: in valid region and time
        AVQuery<AVObject> inQuery = new AVQuery<>(RESOURCE_CLASS_NAME);
        inQuery.whereEqualTo(KEY_ISONLINE, true)
                .whereLessThanOrEqualTo(KEY_START_DATE, mCurrentTime)
                .whereGreaterThan(KEY_END_DATE, mCurrentTime)
                .whereContains(KEY_LOCATION, mCurrentCity)
        ;
        // situation2: no location
        AVQuery<AVObject> nonQuery = new AVQuery<>(RESOURCE_CLASS_NAME);
        nonQuery.whereEqualTo(KEY_ISONLINE, true)
                .whereLessThanOrEqualTo(KEY_START_DATE, mCurrentTime)
                .whereGreaterThan(KEY_END_DATE, mCurrentTime)
                .whereDoesNotExist(KEY_LOCATION)
        ;

        // situation3: location is null
        AVQuery<AVObject> nullQuery = new AVQuery<>(RESOURCE_CLASS_NAME);
        nullQuery.whereEqualTo(KEY_ISONLINE, true)
                .whereLessThanOrEqualTo(KEY_START_DATE, mCurrentTime)
                .whereGreaterThan(KEY_END_DATE, mCurrentTime)
                .whereEqualTo(KEY_LOCATION, null)
        ;

        //merge the cases
        List<AVQuery<AVObject>> queries ;
        // Without a city the city clause is dropped, so only resources with no location or a null
        // location can match.
        if(mCurrentCity != null) queries = Arrays.asList(inQuery, nonQuery, nullQuery);
        else queries = Arrays.asList(nonQuery, nullQuery);
        AVQuery<AVObject> avQuery = AVQuery.or(queries);

        avQuery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // A null list plays the default screen and leaves local files untouched. An
                    // empty list also deletes every local file, since none is live any more.
                    if (list == null) {
                        launchDefaultScreen();
                    } else if (list.size() == 0) {
                        Log.d(TAG, "AVQuery: get null list ");
                        updateLocalList(new ArrayList<String>());
                        launchDefaultScreen();
                    } else {
                        filterCachedUrl(list);
                    }
                }
            });
    }

    /**
     * Splits the live resources by whether their file name is already in LOCAL_DIR. Cached ones
     * compete to be shown now, uncached ones are downloaded for a later launch, and validNameList
     * holds the names to keep.
     */
    private void filterCachedUrl(List<AVObject> list){
        List<String> validNameList= new ArrayList<>();
        List<AVObject> cachedList= new ArrayList<>();
        List<AVObject> nocachedList= new ArrayList<>();
        // With an empty folder, everything is queued for download and validNameList stays empty.
        // updateLocalList then has nothing to delete.
        if (localFileList.isEmpty()) {
            nocachedList = list;
        } else {
            for (AVObject validObj : list) {
                String validName = getFileName(validObj.getString(KEY_RESOURCE_URL));
                if (localFileList.contains(validName)) {
                    Log.d(TAG, "filterCachedFile: " + validName);
                    cachedList.add(validObj);
                } else nocachedList.add(validObj);
                validNameList.add(validName);
            }
        }
        // All three steps run even when nothing is cached. In that case the default screen plays
        // while downloads start and stale files are removed.
        selectResource(cachedList);
        downloadResources(nocachedList);
        updateLocalList(validNameList);
    }

    private void selectResource(List<AVObject> cachedList){
        if (cachedList.isEmpty()){
            launchDefaultScreen();
            Log.d(TAG, "selectResource: cachedlist= null");
        } else {
            ArrayList<Integer> indexList=new ArrayList<>();

            // each index appears "priority" times, weighting the random pick
            for (int i=0; i<cachedList.size();i++){
                // Each cached entry's index is added once per point of priority, so the random
                // pick is weighted by priority. With priorities 3 and 1, indexList is [0,0,0,1]
                // and the first entry wins three times in four. When no cached entry has a
                // priority above zero, none is picked and the default screen plays.
                for(int w=0; w<cachedList.get(i).getInt(KEY_PRIORITY);w++){
                    indexList.add(i);
                }
            }
            if (indexList.isEmpty()) {
                launchDefaultScreen();
                return;
            }
            Random random=new Random();
            int chosenIndex= indexList.get(random.nextInt(indexList.size()));
            AVObject chosenObj= cachedList.get(chosenIndex);
            String filename= getFileName(chosenObj.getString(KEY_RESOURCE_URL));
            // The local path is parsed as a URI with no scheme, so uri.getPath gives the plain
            // file path back to displayResource.
            Uri chosenUri= Uri.parse(getLocalPath(filename));
            Log.d(TAG, "---------------selectResource: "+ filename);
            displayResource(chosenObj.getString(KEY_RESOURCE_TYPE), chosenUri);
            // The ad label and skip button are only ever made visible here, and each depends on
            // its own resource flag.
            customLaunchView(chosenObj.getBoolean(KEY_ISAD),chosenObj.getBoolean(KEY_SKIPPABLE));
            if (mHandler.hasMessages(MSG_LAUNCH)) {
                mHandler.removeMessages(MSG_LAUNCH);
            }
            Log.d(TAG, "selectResource: duration="+ (long)(chosenObj.getDouble(KEY_DURATION)*1000.0));
            // Duration is stored in seconds, so 2.5 becomes 2500 ms. The earlier pending message
            // is removed so this duration alone decides when navigation happens.
            mHandler.sendEmptyMessageDelayed(MSG_LAUNCH, (long)(chosenObj.getDouble(KEY_DURATION)*1000.0));
        }


    }

    private void downloadResources(List<AVObject> nocachedlist){
        if (!nocachedlist.isEmpty()){
            for (AVObject object: nocachedlist){
                // Each uncached resource is enqueued separately. Finished files are picked up by
                // detectFiles on a later launch, not on this one.
                downloadFile(object.getString(KEY_RESOURCE_URL));
            }
        }
    }

    /**
     * On a new thread, deletes each name in localFileList that is absent from list. Example: local
     * [a.jpg, b.mp4] and list [b.mp4] deletes a.jpg. localFileList itself is not changed.
     */
    private void updateLocalList(final List<String> list) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String name : localFileList) {
                    if (!list.contains(name)) {
                        boolean deleted = deleteExpiredFile(getLocalPath(name));
                        Log.d(TAG, "deleted: " + deleted);
                    }
                }
            }
        }).start();

    }

    /**
     * Takes the text after the last slash, so ".../img/splash.png" gives "splash.png". A URL
     * without a slash gives itself, since lastIndexOf returns -1. Resources whose URLs end in the
     * same name share one local file.
     */
    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private String getLocalPath(String filename){
        // LOCAL_DIR is turned into its path string and joined to the name with a slash, matching
        // the names detectFiles lists.
        return LOCAL_DIR+"/"+ filename;
    }


    final String TYPE_IMAGE= "image";
    final String TYPE_GIF= "gif";
    final String TYPE_VIDEO= "video";

    /**
     * Images are decoded straight from the file, GIFs are loaded through Glide so they animate,
     * and video plays in the VideoView. A type matching no case shows nothing, but
     * selectResource's timer still navigates.
     */
    private void displayResource(String type, Uri uri){
        Bitmap bitmap=null;
        switch(type){
            case TYPE_IMAGE:
                iv_launch.setVisibility(View.VISIBLE);
                bitmap = BitmapFactory.decodeFile(uri.getPath());
                iv_launch.setImageBitmap(bitmap);
                break;
            case TYPE_GIF:
                iv_launch.setVisibility(View.VISIBLE);
                File file=new File(uri.getPath());
                Uri gifuri=Uri.fromFile(file);
                GlideDrawableImageViewTarget gifview=new GlideDrawableImageViewTarget(iv_launch);
                Glide.with(mContext).load(gifuri).into(gifview);
                break;
            case TYPE_VIDEO:
                vv_launch.setVisibility(View.VISIBLE);
                vv_launch.setVideoURI(uri);
                vv_launch.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(false);
                        //优化，skip处不要黑
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                    // Dropping the background only when the first frame is
                                    // rendered keeps the layout's background visible while the
                                    // video prepares.
                                    vv_launch.setBackground(null);
                                }
                                return true;
                            }
                        });
                    }
                });


                vv_launch.start();
                break;
        }
    }

    private void customLaunchView(boolean isAd, boolean skippable){

        if (isAd)adFlag.setVisibility(View.VISIBLE);
        if(skippable) skipBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Queues the file with the system DownloadManager over Wi-Fi or mobile but not while roaming.
     * The download finishes in the background under the same folder name that LOCAL_DIR was built
     * from.
     */
    public void downloadFile(String url) {
        // Creates the folder before enqueueing, in case it was removed since detectFiles ran.
        if (!LOCAL_DIR.exists()) {
            LOCAL_DIR.mkdirs();
        }
        String filename= getFileName(url);
        DownloadManager mgr = (DownloadManager) getApplication().getSystemService(DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("WhiteResources")
                .setDescription("Something useful. No, really.")
                .setDestinationInExternalFilesDir(this, PATH_DOWNLOAD, filename);
        int priority = Process.getThreadPriority(Process.myTid());
        long id=Thread.currentThread().getId();
        Log.d(TAG, "Thread tid=" + priority + " id= "+id + " |"+"downloadFile: in folder:" + LOCAL_DIR+"/"+filename);
        mgr.enqueue(request);
    }

    /**
     * Returns the result of File.delete, which is false when the file is already gone or cannot be
     * removed.
     */
    private boolean deleteExpiredFile(String path) {
        File deleteFile = new File(path);
        Log.d(TAG, "deleteExpiredFile: " + deleteFile.getPath());
        return deleteFile.delete();
    }

    private void test(){
    }
}
