/*
 * Scans a barcode or QR code with the camera and hands the decoded text back to the caller as the
 * "code" extra with RESULT_OK. If camera permission is already held, onCreate sets up the view and
 * onStart starts the camera, scan frame and detection. Otherwise the view is set up only in the
 * grant callback, which also starts scanning itself. onStart, onStop and onDestroy all null-check
 * mQRCodeView because it stays null until initView runs.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.util.YzqPerMissionUtil;

import java.util.List;

public class QrCodeScanActivity extends BaseActivity implements QRCodeView.Delegate {

    /**
     * Set by initView, so it is null while camera permission is still pending or after it was
     * refused.
     */
    private ZXingView mQRCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);

        if (PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
            initView();
        } else {
            YzqPerMissionUtil.reqPermission("应用需要相机权限使用扫一扫", "开启相机权限才能使用扫一扫",
                    new YzqPerMissionUtil.CallBack() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    initView();
                    // This runs after the permission dialog, when onStart has already run with a
                    // null view, so scanning has to be started here.
                    mQRCodeView.startCamera();
                    mQRCodeView.showScanRect();
                    mQRCodeView.startSpot();
                }

                @Override
                public void onDenied(List<String> permissionsDenied, List<String> permissionsDeniedForever) {
                    // Any denied permission, including one denied permanently, closes the screen,
                    // because the scanner cannot work without the camera.
                    if (permissionsDenied.size() != 0 || permissionsDeniedForever.size() != 0) {
                        finish();
                    }
                }
            }, Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void initView() {
        initTitleBar("扫描设备条形码");
        mQRCodeView = findViewById(R.id.zxingview);
        mQRCodeView.setDelegate(this);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Logs the decoded text at error level so it shows up in filtered logs.
        LogUtils.e(result);
        vibrate();

        Intent intent = new Intent();
        intent.putExtra("code", result);
        // The caller reads the scanned value from the "code" extra of this result.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtils.showShort("打开相机出错");
        // No result is set, so the caller receives the default cancelled result.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mQRCodeView != null) {
            mQRCodeView.startCamera();
            mQRCodeView.showScanRect();
            mQRCodeView.startSpot();
        }
    }

    @Override
    protected void onStop() {
        if (mQRCodeView != null) {
            // The camera is released before super.onStop, so it is not held while the screen is
            // hidden.
            mQRCodeView.stopCamera();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mQRCodeView != null) {
            mQRCodeView.onDestroy();
        }
        super.onDestroy();
    }

    private void vibrate() {
        // Uses the one-argument vibrate(long) call on the system vibrator service.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 振动200毫秒
        vibrator.vibrate(200);
    }

}
