/*
 * Runs the game's main screen on top of AppActivity and passes native results to the script layer
 * through HYAndroidUtils.sendToJs. onCreate fixes the orientation, stops early when the activity
 * is not the task root, and otherwise starts push, sets static flags and stores itself in mSelf.
 * Picture selections come back through onActivityResult as one comma-joined path string.
 * Permission answers come back through onRequestPermissionsResult as a "RecordPermission" message
 * of "1" or "0".
 */
package cn.ss911.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.belrelin.lib.HYAndroidUtils;
import cn.belrelin.lib.OpenIdUtils;
import cn.ss911.android.audio.AudioRecognition;
import cn.ss911.android.pictureselector.PictureSelectUtil;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;

public class MainActivity extends AppActivity {
    /**
     * Set only after the task-root check in onCreate, so a non-root instance never replaces it.
     */
    public static MainActivity mSelf;
    protected boolean isRequestNeedPermission = false;
    Handler delayHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
        // Orientation is chosen before super.onCreate runs: a smallest width of 600dp or more gets
        // sensor landscape, and anything smaller is locked to portrait.
        if(isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences sp = getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
        boolean isAgreePrivateReal = sp.getBoolean("isAgreePrivateReal",false);

        super.onCreate(savedInstanceState);
        // A non-root instance keeps the base activity's setup but skips everything below, so
        // mSelf, the push init and AudioRecognition stay tied to the first instance.
        if (!isTaskRoot()) {
            return;
        }

        // Only a strictly positive id sets UMengStat.isTuiguang; zero or a negative id leaves the
        // flag as it was.
        if(HYAndroidUtils.getTuiguangId()>0)
        {
            Log.d("ss911","isTuiguang");
            UMengStat.isTuiguang=true;
        }
        delayHandler = new Handler();

        mSelf = this;
        HookUtils.isCanGetMac = true;
        PushUtil.realInit2();

        AudioRecognition.newIns(this);

    }

    private boolean isTablet() {
        // smallestScreenWidthDp does not change with rotation, so the result is the same in
        // portrait and landscape; for example 411 gives false and 800 gives true.
        int screenSizeDp = getResources().getConfiguration().smallestScreenWidthDp;
        return screenSizeDp >= 600;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for PictureConfig.CHOOSE_REQUEST is handled here; a cancelled
        // pick sends nothing to the script side and leaves the size limits set.
        if (resultCode == RESULT_OK && requestCode==PictureConfig.CHOOSE_REQUEST) {
            List<LocalMedia> result = PictureSelector.obtainSelectorList(data);
            String ret="";
            for (LocalMedia media : result) {
                String path;
                if (media.isCut()) {
                    //裁剪过
                    path = media.getCutPath();
                } else {
                    path = media.getPath();
                }
                // The compressed path wins over the cropped one because it is checked last, so an
                // image that is both cropped and compressed reports its compress path.
                if (media.isCompressed()) {
                    //压缩过
                    path = media.getCompressPath();
                }

                if(PictureSelectUtil.maxWidth>0&&PictureSelectUtil.maxHeight>0)
                {
                    path=PictureSelectUtil.donwSize(path,PictureSelectUtil.maxWidth,PictureSelectUtil.maxHeight);
                }

                // Joins the paths with commas, so "a.jpg" then "b.jpg" yields "a.jpg,b.jpg"; an
                // empty selection sends an empty string.
                if(!"".equals(ret))
                {
                    ret+=",";
                }

                ret+=path;
                Log.d("ss911pic",path);
            }

            HYAndroidUtils.sendToJs("pictureSelectRT",ret);

            // The limits are cleared after each handled result, so the caller must set them again
            // before the next selection to get downscaling.
            PictureSelectUtil.maxWidth=0;
            PictureSelectUtil.maxHeight=0;
        }
    }

    protected void requestNeedPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        List<String> arrayList=new ArrayList<>();
        int ret = OpenIdUtils.isNeedRequest(Manifest.permission.READ_PHONE_STATE);
        if(ret==2)
        {
            arrayList.add(Manifest.permission.READ_PHONE_STATE);
        }


        //notification
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(PushUtil.getNotificationPermissionStatus()==PushUtil.NOTIFICATION_PERMISSION_STATUS_DENIED_CAN_REQUEST)
            {
                arrayList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // One combined request with code 1092 is sent. Its answer reaches
        // onRequestPermissionsResult, which has no branch for 1092 and only forwards it to
        // PushUtil.
        if(!arrayList.isEmpty())
        {
            isRequestNeedPermission = true;
            ActivityCompat.requestPermissions(this,
                    arrayList.toArray(new String[arrayList.size()]),
                    1092);
        }
        }
    }

  protected void userAgreed()
    {
        Log.d("ss911","mainActivity userAgreed");
    }



    /**
     * 权限回调方法的处理
     * @param requestCode 请求返回码
     * @param permissions 权限列表
     * @param grantResults 返回结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        PushUtil.onNotificationPermissionResult(permissions,grantResults);
        // Code 2010 reads only the first grant result, and an empty result array reports "0".
        if(requestCode == 2010)
        {
            if(grantResults.length<=0){
                HYAndroidUtils.sendToJs("RecordPermission","0");
                return;
            }

            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                HYAndroidUtils.sendToJs("RecordPermission","1");
                return;
            }
            HYAndroidUtils.sendToJs("RecordPermission","0");
            return;
        }
        // Code 2019 looks for RECORD_AUDIO among the requested permissions and reports the first
        // match; if RECORD_AUDIO is not in the list, no message is sent at all. The index check
        // guards against a results array shorter than the permissions array.
        if(requestCode==2019){
            int idx=-1;
            for(String s:permissions)
            {
                idx++;
                if(Manifest.permission.RECORD_AUDIO.equals(s)==false)
                {
                    continue;
                }

                if(idx>=grantResults.length || grantResults[idx]!=PackageManager.PERMISSION_GRANTED){
                    HYAndroidUtils.sendToJs("RecordPermission","0");
                    return;
                }

                HYAndroidUtils.sendToJs("RecordPermission","1");
                return;
            }
        }
    }


}
