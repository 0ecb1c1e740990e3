/*
 * Builds a centered popup asking the user to accept the user agreement and privacy policy. Its two
 * bracketed titles are tappable, and each opens its page in WebNormalActivity. Taps on the cancel
 * and OK buttons are passed on to a caller-supplied BtnClick. The layout comes from
 * getImplLayoutId, and onCreate wires that layout's text view and buttons, so those view ids must
 * exist in it. Each tap reads the listener field when it happens, so setBtnClick can be called
 * before or after the popup is shown.
 */
package com.norravia.thd.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.norravia.thd.R;
import com.norravia.thd.activity.WebNormalActivity;
import com.norravia.thd.http.Urls;
import com.lxj.xpopup.core.CenterPopupView;

public class ShowUserProtocolDialog extends CenterPopupView {

    /**
     * Callback for the two buttons; the click handlers here never dismiss the popup, so closing it
     * is left to the implementer.
     */
    public interface BtnClick {
        void onCancel();
        void onOk();
    }

    private BtnClick btnClick;

    public ShowUserProtocolDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        int colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        // SpanUtils applies setForegroundColor and setClickSpan to the piece appended just before
        // them, so only the two bracketed titles are colored and clickable; create() writes the
        // built text into the text view.
        SpanUtils.with(findViewById(R.id.tv))
                .append("请你务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。\n")
                .append("你可阅读").append("《用户协议》").setForegroundColor(colorPrimary).setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Bundle bundle = new Bundle();
                        // The agreement page address is a fixed path appended to
                        // Urls.BASE_PRIVACY_URL and is passed to the activity under the "f_url"
                        // extra key.
                        bundle.putString("f_url", Urls.BASE_PRIVACY_URL + "updateApp/privacyStatement/common/Protocol.html");
                        ActivityUtils.startActivity(bundle, WebNormalActivity.class);
                    }
                })
                .append("和").append("《隐私政策》").setForegroundColor(colorPrimary).setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Bundle bundle = new Bundle();
                        // Same launch as the agreement span, but with the privacy policy path; the
                        // key "f_url" must stay the same in both spans.
                        bundle.putString("f_url", Urls.BASE_PRIVACY_URL + "updateApp/privacyStatement/common/Private.html");
                        ActivityUtils.startActivity(bundle, WebNormalActivity.class);
                    }
                })
                .append("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。")
                .create();

        findViewById(R.id.cancelBtn).setOnClickListener(v -> {
            // The null check lets the popup be shown without a listener, in which case the tap is
            // ignored.
            if (btnClick != null) {
                btnClick.onCancel();
            }
        });
        findViewById(R.id.okBtn).setOnClickListener(v -> {
            if (btnClick != null) {
                btnClick.onOk();
            }
        });
    }

    public void setBtnClick(BtnClick btnClick) {
        this.btnClick = btnClick;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_show_user_protocol;
    }
}
