/*
 * Splash screen that picks the privacy-page base URL and background image from the package-name
 * suffix, then shows the user agreement on first launch. Two suffixes have their own URL and
 * image, and every other package falls back to the default pair. Once the agreement has been
 * accepted, now or earlier, a 500 ms timer hands off to WelcomeTimerObserver, which opens the
 * login screen. Declining the agreement kills the process.
 */
package com.norravia.thd.activity;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.dialog.ShowUserProtocolDialog;
import com.norravia.thd.http.Urls;
import com.norravia.thd.util.AgreeProtocolUtil;
import com.lxj.xpopup.XPopup;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the fullscreen
        // setup comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String packageName = AppUtils.getAppInfo().getPackageName();
        LogUtils.e("WelcomeActivity",packageName);
        // The suffixes are checked in order, and the chosen Urls.BASE_PRIVACY_URL is later read by
        // the policy links in UserInfoActivity.
        if(packageName.endsWith("thd.yiran")){
            Urls.BASE_PRIVACY_URL = "http://api.partner.example/";
            getWindow().setBackgroundDrawable(ActivityCompat.getDrawable(this, R.drawable.img_welcome_yiran));
        }else if(packageName.endsWith("thd.bkw")){
            Urls.BASE_PRIVACY_URL = "http://api-b.vendor.example/";
            getWindow().setBackgroundDrawable(ActivityCompat.getDrawable(this, R.drawable.img_welcome_bkw));
        }else {
            Urls.BASE_PRIVACY_URL = "http://api.vendor.example/";
            getWindow().setBackgroundDrawable(ActivityCompat.getDrawable(this, R.drawable.img_welcome));
        }

        setContentView(R.layout.activity_welcom);

        initView();
    }

    @Override
    protected void initView() {
        // SHA1
        LogUtils.e("SHA1", AppUtils.getAppSignatures().toString());
        // isFirstStart stays true until saveFirstStart runs from the dialog's OK button, so the
        // agreement is shown again until it is accepted.
        if(!AgreeProtocolUtil.isFirstStart()){
            lastDo();
        }else{
            ShowUserProtocolDialog showUserProtocolDialog = new ShowUserProtocolDialog(this);
            showUserProtocolDialog.setBtnClick(new ShowUserProtocolDialog.BtnClick(){
                @Override
                public void onOk() {
                    AgreeProtocolUtil.saveFirstStart();
                    lastDo();
                }
                @Override
                public void onCancel() {
                    Process.killProcess(Process.myPid());
                }
            });
            // With auto-dismiss, back and outside touch all disabled, the agreement dialog stays
            // open until one of its own buttons handles it.
            new XPopup.Builder(WelcomeActivity.this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .asCustom(showUserProtocolDialog)
                    .show();
        }

    }

    private void lastDo(){
        Log.e("JWQ_BASE_URL=", Urls.BASE_URL);
        // The timer is bound to the activity lifecycle, so if the splash is destroyed within 500
        // ms no navigation happens.
        Observable.timer(500, TimeUnit.MILLISECONDS).compose(WelcomeActivity.this.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new WelcomeTimerObserver(this));
    }


    /**
     * Left empty so the back key is ignored on the splash screen.
     */
    @Override
    public void onBackPressed() {

    }
}
