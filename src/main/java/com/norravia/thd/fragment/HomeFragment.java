/*
 * Builds the home screen: a header with user, search and favourites entries, a grid of menu tiles,
 * and four summary menus whose counts come from two server requests. initView registers with
 * EventBus, computes a 24-hour query window, builds the tile list and adapter in createMenu, then
 * calls loadData. loadData's two responses are handled by HomeCountObserver and
 * HomeAlertCountObserver, which both write into modelList, homeMenuAdapter and collCountTv, so
 * createMenu must run first. Tile clicks are dispatched by title, and a search result reopens the
 * device list with the typed text. DevCollectionEvent adjusts the favourites count until
 * onDestroyView unregisters.
 */
package com.norravia.thd.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.norravia.thd.App;
import com.norravia.thd.R;
import com.norravia.thd.activity.DeviceStatusListActivity;
import com.norravia.thd.activity.ExpireListActivity;
import com.norravia.thd.activity.MainActivity;
import com.norravia.thd.activity.MyCollectionActivity;
import com.norravia.thd.activity.SearchTextActivity;
import com.norravia.thd.activity.UserInfoActivity;
import com.norravia.thd.adapter.HomeMenuAdapter;
import com.norravia.thd.bean.HomeMenuModel;
import com.norravia.thd.event.DevCollectionEvent;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.info.LoginInfo;
import com.norravia.thd.util.GridItemSpace;
import com.norravia.thd.util.ShapeUtil;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {
    /**
     * Request code for SearchTextActivity, checked in onActivityResult to recognise its result.
     */
    private static final int REQ_SEARCH = 2457;


    /**
     * Holds the grid tiles in display order. createMenu fills it once with four to six entries,
     * and both observers then change entries in place, finding them by title.
     */
    List<HomeMenuModel> modelList = new ArrayList<>(6);


    /**
     * Created in createMenu; the observers call notifyDataSetChanged on it after changing
     * modelList.
     */
    HomeMenuAdapter homeMenuAdapter;

    /**
     * Shows the favourites count. It is set from the home-count response and adjusted by
     * onCollection.
     */
    TextView collCountTv;


    /**
     * Bounds of the alarm-count query. They are fixed once in initView and reused by every
     * getAlertCount call.
     */
    private String startTime;
    private String endTime;

    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_home;
    }

    @Override
    public void initView() {
        // Registered here and unregistered in onDestroyView, so onCollection only receives events
        // while the view exists.
        EventBus.getDefault().register(this);


        getView().findViewById(R.id.userBtn).setOnClickListener(v -> ActivityUtils.startActivity(UserInfoActivity.class));

        getView().findViewById(R.id.devSearch).setOnClickListener(v -> {
            startActivityForResult(new Intent(getActivity(), SearchTextActivity.class), REQ_SEARCH);
        });


        float radius = getActivity().getResources().getDimension(R.dimen.x16);

        int bgColor = Color.parseColor("#FEF1EC");


        GradientDrawable gradientDrawable = ShapeUtil.getBackgroundDrawable(
                bgColor,
                bgColor,
                0,
                radius
        );

        View collBg = getView().findViewById(R.id.homeCollBg);

        collBg.setBackground(gradientDrawable);


        collBg.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MyCollectionActivity.class));
        });

        collCountTv = getView().findViewById(R.id.collCountTv);


        Date date = new Date();
        // The start is exactly 24 hours before now, 86,400,000 ms earlier.
        Date date_1 = new Date(date.getTime()-1000*60*60*24);
        startTime = simpleDateFormat.format(date_1);
        endTime = simpleDateFormat.format(date);

        //秒数置为00
        startTime = startTime.substring(0,startTime.length()-2)+"00";
        // The pattern ends with two second digits, so replacing the last two characters zeroes the
        // seconds and keeps the minutes; for example, 14:05:37 becomes 14:05:00.
        endTime = endTime.substring(0,endTime.length()-2)+"00";

        LoginInfo.AppConfig appConfig = App.getUserInfo().appConfig;

        // Must come before loadData, because the observers iterate modelList and use
        // homeMenuAdapter, both created by createMenu.
        createMenu(appConfig);

        loadData();

        if (null != appConfig) {
            ImageView homeIv = getView().findViewById(R.id.homeIV);
            LogUtils.e("appConfig",appConfig.homeHeaderImgUrl);

            // The header image is replaced only when a URL is configured. If loading fails, the
            // example banner drawable is shown.
            if (!TextUtils.isEmpty(appConfig.homeHeaderImgUrl)) {
                Glide.with(getActivity())
                        .load(appConfig.homeHeaderImgUrl)
                        .error(R.drawable.img_home_banner_example)
                        .into(homeIv);
            }

        }else {
            LogUtils.e("appConfig is null");
        }


        String packageName = AppUtils.getAppInfo().getPackageName();

        ImageView imageView = getView().findViewById(R.id.homeLogoIV);

        // The logo is chosen by the suffix of the package name; any other package gets the default
        // logo.
        if (packageName.endsWith("thd.yiran")) {

            imageView.setImageResource(R.drawable.img_home_logo_yiran);
        }else if (packageName.endsWith("thd.bkw")) {

            imageView.setImageResource(R.drawable.img_home_logo_bkw);
        }else {

            imageView.setImageResource(R.drawable.img_home_logo);
        }



    }


    @Override
    protected void refreshData() {
    }

    @Override
    protected void loadData() {

        // These are two independent requests whose responses may arrive in either order. Order
        // does not matter because the alert observer sets only the 報警 tile, which the home-count
        // observer skips.
        getHomeCount();
        getAlertCount();

    }

    private void getAlertCount() {

        // The first three filters are passed as empty strings, and the query covers startTime to
        // endTime for the user's group. bindToLifecycle ties the request to the fragment's
        // lifecycle. The call runs on the io scheduler, while the observer runs on the main thread
        // that its view updates need.
        HttpHelper.getApi().getDevInfoAlarmDataCount("", "", "",
                App.getUserInfo().groupCode, startTime, endTime
        )
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HomeAlertCountObserver(this));


    }


    private void getHomeCount() {
        String groupCode = App.getUserInfo().groupCode;

        // Uses the same lifecycle binding and threading as getAlertCount, filtered only by the
        // user's group code.
        HttpHelper.getApi().getHomePageInfo(groupCode)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new HomeCountObserver(this));

    }


    private void createMenu(LoginInfo.AppConfig appConfig) {


        HomeMenuModel one = new HomeMenuModel();

        HomeMenuModel two = new HomeMenuModel();

        HomeMenuModel three = new HomeMenuModel();

        HomeMenuModel four = new HomeMenuModel();

        HomeMenuModel five = new HomeMenuModel();
        HomeMenuModel six = new HomeMenuModel();


        one.bgImg = R.drawable.img_home_bg_01;
        one.number = "0";
        one.title = "监控设备";

        two.bgImg = R.drawable.img_home_bg_02;
        two.number = "0";
        two.title = "冷链订单追踪";

        three.bgImg = R.drawable.img_home_bg_03;
        three.number = "0";
        three.title = "报警";

        four.bgImg = R.drawable.img_home_bg_04;
        four.number = "0";
        four.title = "服务到期";

        five.bgImg = R.drawable.img_home_bg_05;
        five.number = "0";
        five.title = "智能开锁";


        six.bgImg = R.drawable.img_home_bg_06;
        six.number = null;
        six.title = "账户管理";


        // The first four tiles are always shown. The unlock and account tiles appear only when the
        // config enables them, so a null config gives exactly four tiles.
        modelList.add(one);
        modelList.add(two);
        modelList.add(three);
        modelList.add(four);

        if (appConfig != null && appConfig.homeShowLock) {
            modelList.add(five);
        }

        if (appConfig != null && appConfig.homeShowUser) {
            modelList.add(six);
        }

        RecyclerView menuList = getView().findViewById(R.id.menuList);

        menuList.setHasFixedSize(true);

        // Two columns, so four tiles make two rows and five or six make three.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        menuList.setLayoutManager(layoutManager);


        float space = getResources().getDimension(R.dimen.x50);

        // With more than four tiles, the decoration keeps the top gap only on the first row and
        // removes every bottom gap. For example, with span count 2, positions 0 and 1 keep their
        // top offset while positions 2 to 5 get 0. With four or fewer tiles, the plain spacing is
        // used.
        if (modelList.size() > 4) {
            menuList.addItemDecoration(new GridItemSpace((int) space) {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    super.setNoShowSpace(0, 0);
                    //获取Span的个数
                    int spanCount = ((GridLayoutManager) (parent.getLayoutManager())).getSpanCount();
                    //不在第一行的上间距为0
                    boolean isFirstRow = parent.getChildAdapterPosition(view) < spanCount;
                    if (!isFirstRow) {
                        outRect.top = 0;
                    }
                    outRect.bottom = 0;
                }
            });
        } else {
            menuList.addItemDecoration(new GridItemSpace((int) space).setNoShowSpace(0, 0));
        }

        homeMenuAdapter = new HomeMenuAdapter(getActivity(), R.layout.item_home_menu, modelList);
        menuList.setAdapter(homeMenuAdapter);

        homeMenuAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                // Dispatch is by title rather than position because the tile set varies with the
                // config. The order and alarm branches cast the host activity to MainActivity.
                String s = modelList.get(position).title;

                if ("监控设备".equals(s)) {

                    startActivity(new Intent(getActivity(), DeviceStatusListActivity.class));
                }else if ("冷链订单追踪".equals(s)) {

                    ((MainActivity) getActivity()).goOrderFragment();
                }else if ("报警".equals(s)) {

                    ((MainActivity)getActivity()).goAlertFragment();
                }else if ("服务到期".equals(s)) {

                    ActivityUtils.startActivity(ExpireListActivity.class);
                }else if("智能开锁".equals(s)) {

                    // Opens the same activity as the 监控设备 tile, distinguished only by the
                    // form_lock extra.
                    Intent lockIntent = new Intent(getActivity(), DeviceStatusListActivity.class);

                    lockIntent.putExtra("form_lock",true);

                    startActivity(lockIntent);
                }else if("账户管理".equals(s)) {

                    ActivityUtils.startActivity(UserInfoActivity.class);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for REQ_SEARCH is handled. Its text extra is forwarded as the
        // dev extra of the device list.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_SEARCH) {

            String text = data.getStringExtra("text");

            startActivity(new Intent(getActivity(), DeviceStatusListActivity.class).putExtra("dev", text));

        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCollection(DevCollectionEvent event) {

        // The displayed count is the only stored value. It is parsed, changed by one and written
        // back; for example, "7" becomes "8" on a collection and "6" otherwise.
        String collNum = collCountTv.getText().toString().trim();

        if (event.isCollection()) {

            // If the text is not a number, such as the empty text before the home-count response
            // arrives, parsing throws. The exception is printed, and the count stays unchanged.
            try {
                int num = Integer.parseInt(collNum);

                collCountTv.setText(String.valueOf(num + 1));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } else {

            // The same parse-and-write-back as above, decrementing for an un-collection; a
            // non-numeric text again leaves the count unchanged.
            try {

                int num = Integer.parseInt(collNum);
                collCountTv.setText(String.valueOf(num - 1));

            } catch (Exception ignored) {
                ignored.printStackTrace();

            }

        }
    }

}
