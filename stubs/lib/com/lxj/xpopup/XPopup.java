// Stand-in for XPopup's XPopup.Builder: confirm, list and custom popups, each a CenterPopupView
// shown in an android.app.Dialog.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {
    public static class Builder {
        private final Context context;
        private boolean dismissOnTouchOutside = true, dismissOnBackPressed = true, autoDismiss = true;
        private View atView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(boolean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
            return this;
        }

        public Builder dismissOnBackPressed(boolean dismissOnBackPressed) {
            this.dismissOnBackPressed = dismissOnBackPressed;
            return this;
        }

        /** false: clicking a button or an entry of the popup does not close it. */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder atView(View atView) {
            this.atView = atView;
            return this;
        }

        public CenterPopupView asCustom(CenterPopupView popup) {
            popup.dismissOnTouchOutside = dismissOnTouchOutside;
            popup.dismissOnBackPressed = dismissOnBackPressed;
            return popup;
        }

        public CenterPopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener confirmListener) {
            return asConfirm(title, content, confirmListener, null, false);
        }

        public CenterPopupView asConfirm(CharSequence title, CharSequence content, OnConfirmListener confirmListener,
                                         OnCancelListener cancelListener, boolean isHideCancel) {
            CenterPopupView popup = popup(title);
            ViewGroup box = (ViewGroup) popup.getPopupImplView();
            if (!TextUtils.isEmpty(content)) {
                text(box, content);
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            box.addView(buttons);
            if (!isHideCancel) {
                click(text(buttons, "取消"), popup, () -> {
                    if (cancelListener != null) {
                        cancelListener.onCancel();
                    }
                });
            }
            click(text(buttons, "确定"), popup, () -> {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            });
            return popup;
        }

        /** A list under the view given to atView. */
        public CenterPopupView asAttachList(String[] data, int[] iconIds, OnSelectListener selectListener) {
            // Unlike XPopup, which shows an icon beside each entry, this stub ignores iconIds.
            CenterPopupView popup = list(null, data, selectListener);
            if (atView != null) {
                // The list here always sits just below the view's left edge, with no check for
                // room on screen; XPopup's attach popup can place itself above the view instead.
                int[] xy = new int[2];
                atView.getLocationOnScreen(xy);
                popup.gravity = Gravity.TOP | Gravity.START;
                popup.x = xy[0];
                popup.y = xy[1] + atView.getHeight();
            }
            return popup;
        }

        public CenterPopupView asBottomList(CharSequence title, String[] data, OnSelectListener selectListener) {
            CenterPopupView popup = list(title, data, selectListener);
            // XPopup shows a bottom list as a sheet sliding up from the bottom edge, but this stub
            // only moves the dialog window there.
            popup.gravity = Gravity.BOTTOM;
            return popup;
        }

        private CenterPopupView list(CharSequence title, String[] data, OnSelectListener selectListener) {
            CenterPopupView popup = popup(title);
            for (int i = 0; i < data.length; i++) {
                int position = i;
                click(text((ViewGroup) popup.getPopupImplView(), data[i]), popup,
                        () -> selectListener.onSelect(position, data[position]));
            }
            return popup;
        }

        private CenterPopupView popup(CharSequence title) {
            CenterPopupView popup = asCustom(new CenterPopupView(context));
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            popup.addView(box);
            if (!TextUtils.isEmpty(title)) {
                text(box, title).setTypeface(Typeface.DEFAULT_BOLD);
            }
            return popup;
        }

        private TextView text(ViewGroup parent, CharSequence text) {
            TextView view = new TextView(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setText(text);
            parent.addView(view);
            return view;
        }

        private void click(TextView view, CenterPopupView popup, Runnable action) {
            view.setTextColor(0xFF1976D2);
            view.setOnClickListener(v -> {
                if (autoDismiss) {
                    popup.dismiss();
                }
                action.run();
            });
        }
    }
}
