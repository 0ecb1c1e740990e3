/*
 * Lets the user pick up to six images for one order, show them in a three-column grid, and upload
 * them after a confirmation. The order number comes from the launching intent. dataList holds the
 * chosen local paths and is given to the grid adapter, so each change to it is followed by
 * notifyDataSetChanged. Picked paths arrive through onActivityResult, and the OK button is shown
 * only while the list is non-empty. Confirming runs startUpload, which compresses and uploads each
 * file, then hands the returned server paths to replyData, which attaches them to the order.
 */
package com.norravia.thd.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.norravia.thd.R;
import com.norravia.thd.adapter.SelectImageGridShowAdapter;
import com.norravia.thd.bean.OrderReplyImageBean;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.util.FileUploadUtil;
import com.norravia.thd.util.GlideImageLoader;
import com.norravia.thd.util.GridItemSpace;
import com.norravia.thd.util.YzqPerMissionUtil;
import com.lcw.library.imagepicker.ImagePicker;
import com.lxj.xpopup.XPopup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import top.zibin.luban.Luban;

public class OrderReplyUploadActivity extends BaseActivity {

    /**
     * Read once from the intent in initView and sent with replyData; getStringExtra gives null if
     * the extra is absent.
     */
    private String orderNo;
    /**
     * Local file paths chosen so far, in pick order; passed to the adapter's constructor, and
     * every mutation here is followed by an adapter refresh.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private static final int TAKE_PICK_IMAGE = 0x1111;
    private SelectImageGridShowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_reply_upload);
        initView();
        loadData();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initView() {
        orderNo = getIntent().getStringExtra("orderNo");
        initTitleBar("回单上传");
        ((TextView) findViewById(R.id.orderNoTv)).setText(orderNo);
        findViewById(R.id.getImage).setOnClickListener(v -> {
            // Six images is the total cap, so a click with six already chosen only shows a toast.
            if (dataList.size() >= 6) {
                ToastUtils.showShort("最多可上传六张");
                return;
            }
            // The picker opens only after storage permissions are granted; a denial does nothing.
            YzqPerMissionUtil.reqPermission("应用需要存储权限来选择图片", "请开启存储权限来使用选择图片",
                    new YzqPerMissionUtil.CallBack() {
                        @Override
                        public void onGranted(List<String> granted) {
                            // The picker's max count is the remaining room under the cap: with 4
                            // images already chosen, at most 2 more can be picked.
                            ImagePicker imagePicker = ImagePicker.getInstance()
                                    .setTitle("选择图片")//设置标题
                                    .showCamera(true)//设置是否显示拍照按钮
                                    .showImage(true)//设置是否展示图片
                                    .showVideo(false)//设置是否展示视频
                                    .setSingleType(true)//设置图片视频不能同时选择
                                    .setMaxCount(6 - dataList.size())//设置最大选择图片数目
                                    .setImageLoader(new GlideImageLoader());//设置自定义图片加载器
                            // The selection comes back through onActivityResult under
                            // TAKE_PICK_IMAGE.
                            imagePicker.start(OrderReplyUploadActivity.this, TAKE_PICK_IMAGE);
                        }

                        @Override
                        public void onDenied(List<String> denied, List<String> deniedForever) {
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });
        View okBtn = findViewById(R.id.okBtn);
        // The upload starts only after the confirmation dialog is accepted.
        okBtn.setOnClickListener(v -> new XPopup.Builder(OrderReplyUploadActivity.this)
                .asConfirm("提示", "确定上传？", () -> {
                    LogUtils.e("确定上传", dataList);
                    startUpload();
                }).show());
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        // The spacing comes from a dimension resource and is truncated to whole pixels for the
        // grid decoration.
        int padding = (int) (getResources().getDimension(R.dimen.x45));
        recyclerView.addItemDecoration(new GridItemSpace(padding).setNoShowSpace(0, 0));
        // Anonymous subclass that supplies the delete and preview callbacks, both acting on the
        // activity's list.
        adapter = new SelectImageGridShowAdapter(this, dataList) {
            @Override
            public void onImageDelete(int pos) {
                // Removing by position shifts later items down, so the full refresh that follows
                // keeps grid positions matching list indices.
                OrderReplyUploadActivity.this.dataList.remove(pos);
                adapter.notifyDataSetChanged();
                // Hides the OK button once the last image is deleted.
                okBtn.setVisibility(OrderReplyUploadActivity.this.dataList.size() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onImageClick(int pos) {
                Bundle bundle = new Bundle();
                // A copy is made as an ArrayList because putStringArrayList needs that type and
                // dataList is declared as List.
                ArrayList<String> imageList = new ArrayList<>();
                for (String s : OrderReplyUploadActivity.this.dataList) {
                    imageList.add(s);
                }
                bundle.putStringArrayList("imgList", imageList);
                bundle.putInt("index", pos);
                ActivityUtils.startActivity(bundle, ImagePageShowActivity.class);
                // Applies custom enter and exit animations to the preview transition.
                overridePendingTransition(R.anim.ac_in_ex, R.anim.ac_out_ex);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PICK_IMAGE) {
                //获取选择器返回的数据
                ArrayList<String> images = data.getStringArrayListExtra("selectItems");
                for (String path : images) {
                    // Paths already in the list are skipped: a list [a, b] plus the picks [b, c]
                    // becomes [a, b, c].
                    if (dataList.contains(path)) {
                        continue;
                    }
                    dataList.add(path);
                }
                adapter.notifyDataSetChanged();
                // Same visibility rule as after a delete.
                findViewById(R.id.okBtn).setVisibility(dataList.size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Runs on a new thread because the Luban compression and the synchronous upload both block. A
     * failed upload is reported through httpError and its path is left out, and replyData still
     * runs with the paths that succeeded, but not when none did.
     */
    private void startUpload() {
        // The dialog is hidden by the finally block on the UI thread, however the loop ends.
        showProgressDialog();
        new Thread(() -> {
            try {
                List<String> paths = new ArrayList<>();
                for (String data : dataList) {
                    File file = new File(data);
                    // Each image is compressed by Luban, and its first output file is uploaded
                    // before the next image starts, so uploads run one after another in list
                    // order.
                    FileUploadUtil.UploadResult result = FileUploadUtil.uploadOrderImageSync(Luban.with(getApplicationContext()).load(file).get().get(0));
                    if (result.result) {
                        paths.add(result.path);
                    } else {
                        httpError(result.e);
                    }
                }
                if (!paths.isEmpty()) {
                    // replyData touches views and starts an Rx call, so it is posted to the UI
                    // thread.
                    runOnUiThread(() -> replyData(paths));
                }
            } catch (Exception e) {
                // An exception from compression or upload stops the remaining images, and
                // replyData is not called.
                httpError(e);
            } finally {
                runOnUiThread(this::hideProgressDialog);
            }
        }).start();
    }

    /**
     * Sends the order number and the uploaded server paths in one request; the call runs on the io
     * scheduler and its result is handled on the main thread.
     */
    private void replyData(List<String> paths) {
        showProgressDialog();
        OrderReplyImageBean data = new OrderReplyImageBean();
        data.orderNo = orderNo;
        // A fresh list for the request body, filled with the paths from the upload step.
        data.paths = new ArrayList<>();
        data.paths.addAll(paths);
        HttpHelper.getApi().imgCatchUpload(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultObserver<BaseInfo>() {
                    @Override
                    public void onNext(BaseInfo baseInfo) {
                        // code 1002 means the user token has expired
                        try {
                            if (baseInfo != null && baseInfo.code == 1002) {
                                LogUtils.e("----userTokenExpireAdvice----");
                                EventBus.getDefault().post(new TokenExpireEvent());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            hideProgressDialog();
                            // Only code 200 counts as success and closes the screen. Any other
                            // code goes through onError with the code appended to the message: 500
                            // gives a message ending in 500.
                            if (baseInfo.code == 200) {
                                ToastUtils.showShort("上传成功");
                                finish();
                            } else {
                                onError(new ApiException("上传失败！" + baseInfo.code));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or API failures hide the dialog and leave the screen open with
                        // the images still listed.
                        hideProgressDialog();
                        httpError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

}
