/*
 * Applies the home-page summary response to HomeFragment in three parts: the four fixed menus
 * (oneMenu to fourMenu) get their counts and click targets, the grid tiles in the shared modelList
 * get their numbers, and the favourites counter text is set. HomeFragment subscribes it with
 * observeOn(mainThread), so all of these view updates run on the main thread. It relies on
 * createMenu having already filled modelList and created homeMenuAdapter. A 1002 code posts
 * TokenExpireEvent, and every code other than 200 is passed to the fragment's httpError.
 */
package com.norravia.thd.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.R;
import com.norravia.thd.activity.CarListActivity;
import com.norravia.thd.activity.FreezeCabinetListActivity;
import com.norravia.thd.activity.IncubatorListActivity;
import com.norravia.thd.activity.RoomListActivity;
import com.norravia.thd.bean.HomeMenuModel;
import com.norravia.thd.event.TokenExpireEvent;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.info.BaseInfo;
import com.norravia.thd.http.info.HomeCountInfo;

import io.reactivex.observers.DefaultObserver;

import org.greenrobot.eventbus.EventBus;

class HomeCountObserver extends DefaultObserver<BaseInfo<HomeCountInfo>> {
    final HomeFragment homeFragment;


    HomeCountObserver(HomeFragment fragment) {
        homeFragment = fragment;
    }

    @Override
    public void onNext(BaseInfo<HomeCountInfo> homeCountInfoBaseInfo) {

        //登录失效时通知
        try {
            // This check sits in its own try so nothing here can block the update. A 1002 response
            // still reaches the non-200 branch below.
            if (homeCountInfoBaseInfo != null && homeCountInfoBaseInfo.code == 1002) {
                LogUtils.e("----userTokenExpireAdvice----");
                EventBus.getDefault().post(new TokenExpireEvent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // An exception anywhere in this block, such as a null response or a missing view, is
            // caught and printed. Whatever was already updated stays, and the remaining steps are
            // skipped.
            if (homeCountInfoBaseInfo.code == 200) {

                View firstView = homeFragment.getView().findViewById(R.id.oneMenu);
                TextView firstCountTV = homeFragment.getView().findViewById(R.id.oneTv);
                ImageView firstImageView = homeFragment.getView().findViewById(R.id.oneIv);

                int firstCount = homeCountInfoBaseInfo.data.boxCount;

                // A negative count means "no value": the icon replaces the number and the text is
                // blanked. For example, boxCount -1 shows the icon with empty text, while 0 shows
                // "0" with the icon hidden.
                if (firstCount < 0) {

                    firstImageView.setVisibility(View.VISIBLE);
                    firstCountTV.setText("");

                }else {

                    firstImageView.setVisibility(View.GONE);
                    firstCountTV.setText(String.valueOf(firstCount));
                }

                // The lambda captures this response's count, so each successful response replaces
                // the listener. A negative count makes the click do nothing; otherwise it opens
                // IncubatorListActivity with extra type 1.
                firstView.setOnClickListener(v -> {


                    if (firstCount < 0) {

                        return;
                    }



                    Intent intent = new Intent(homeFragment.getActivity(), IncubatorListActivity.class);

                    intent.putExtra("type", 1);
                    homeFragment.startActivity(intent);
                });



                View twoView = homeFragment.getView().findViewById(R.id.twoMenu);
                TextView twCountText = homeFragment.getView().findViewById(R.id.twoTv);
                ImageView twImageView = homeFragment.getView().findViewById(R.id.twoIv);

                int carCount = homeCountInfoBaseInfo.data.carCount;


                // The same negative-count rule as the first menu, applied to carCount.
                if (carCount < 0) {

                    twImageView.setVisibility(View.VISIBLE);
                    twCountText.setText("");
                }else {

                    twImageView.setVisibility(View.GONE);
                    twCountText.setText(String.valueOf(carCount));
                }





                // Opens CarListActivity only when carCount is zero or more.
                twoView.setOnClickListener(v -> {

                    if (carCount < 0) {

                        return;
                    }

                    Intent intent = new Intent(homeFragment.getActivity(), CarListActivity.class);

                    homeFragment.startActivity(intent);
                } );





                View threeView = homeFragment.getView().findViewById(R.id.threeMenu);

                TextView thCountText = homeFragment.getView().findViewById(R.id.threeTv);
                ImageView thImageView = homeFragment.getView().findViewById(R.id.threeIv);

                int cabinetCount = homeCountInfoBaseInfo.data.cabinetCount;

                // The same rule for cabinetCount.
                if (cabinetCount < 0 ) {

                    thImageView.setVisibility(View.VISIBLE);
                    thCountText.setText("");
                }else {

                    thImageView.setVisibility(View.GONE);
                    thCountText.setText(String.valueOf(cabinetCount));
                }


                // Opens FreezeCabinetListActivity only when cabinetCount is zero or more.
                threeView.setOnClickListener(v -> {

                    if (cabinetCount < 0) {

                        return;
                    }

                    Intent intent = new Intent(homeFragment.getActivity(), FreezeCabinetListActivity.class);
                    homeFragment.startActivity(intent);
                });



                View fourView = homeFragment.getView().findViewById(R.id.fourMenu);

                TextView foCountText = homeFragment.getView().findViewById(R.id.fourTv);
                ImageView foImageView = homeFragment.getView().findViewById(R.id.fourIv);
                int roomCount = homeCountInfoBaseInfo.data.roomCount;

                // The same rule for roomCount.
                if (roomCount < 0) {

                    foImageView.setVisibility(View.VISIBLE);
                    foCountText.setText("");
                }else {
                    foImageView.setVisibility(View.GONE);
                    foCountText.setText(String.valueOf(roomCount));
                }


                // Opens RoomListActivity only when roomCount is zero or more.
                fourView.setOnClickListener(v -> {

                    if (roomCount < 0) {

                        return;
                    }


                    Intent intent = new Intent(homeFragment.getActivity(), RoomListActivity.class);
                    homeFragment.startActivity(intent);
                });









                // Tiles are matched by their title text, so these titles must stay identical to
                // those set in HomeFragment.createMenu. Tiles hidden by the app config are absent
                // from the list and are skipped. 账户管理 has no branch, so it keeps its null number,
                // and 报警 is left to HomeAlertCountObserver.
                for(HomeMenuModel model: homeFragment.modelList) {

                    String title = model.title;
                    if ("监控设备".equals(title)) {

                        model.number = String.valueOf(homeCountInfoBaseInfo.data.devCount);
                    }else if ("冷链订单追踪".equals(title)) {

                        model.number = String.valueOf(homeCountInfoBaseInfo.data.orderCount);
                    }else if ("报警".equals(title)) {

                        //不在这里获取

                    }else if ("服务到期".equals(title)) {

                        // Shows two counts joined by a slash; for example, expireCount 3 and
                        // expireSoonCount 5 give "3/5".
                        model.number = String.valueOf(homeCountInfoBaseInfo.data.expireCount)+"/"+homeCountInfoBaseInfo.data.expireSoonCount;

                    }else if("智能开锁".equals(title)) {

                        model.number = String.valueOf(homeCountInfoBaseInfo.data.lockCount);

                    }
                }

                // A single refresh after every matching tile has been changed.
                homeFragment.homeMenuAdapter.notifyDataSetChanged();


                // This text is the base that HomeFragment.onCollection later increments or
                // decrements.
                homeFragment.collCountTv.setText(String.valueOf(homeCountInfoBaseInfo.data.focuseCount));

            } else{

                // Sends the server message through the same error path as a failed request.
                onError(new ApiException(homeCountInfoBaseInfo.msg));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e) {

        // Every error path, including non-200 responses, goes to the fragment's shared handler.
        homeFragment.httpError(e);
    }

    @Override
    public void onComplete() {

    }
}
