/*
 * Bottom-docked exit dialog with two modes, chosen from the PRE_DEFAULT preferences and MyApp. If
 * the user has already rated or prompts are skipped, it hides the rate prompt, turns the cancel
 * button into an exit button and fills the ad container from the exit slot. Otherwise it hides the
 * ad area and offers a choice between rating and leaving. onStart then stretches the dialog window
 * across the bottom of the screen.
 */
package com.lordavia.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.music.xpt.videos.videomaker.R;
import com.lordavia.adbase.service.BannerAdService;
import com.lordavia.lib.util.Logger;
import com.lordavia.common.MyApp;
import com.lordavia.common.adhelper.AdSlots;
import com.lordavia.common.utils.AppStoreHelper;

public class ExitDialogFragment extends DialogFragment {
    /**
     * Kept as a field so the asynchronous ad callback can add to it after onCreateView returns.
     */
    LinearLayout adContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the Layout
        View rootView = inflater.inflate(R.layout.dialog_bottom_exit, container, false);

        Button btnSure = rootView.findViewById(R.id.btn_sure);
        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        adContainer = rootView.findViewById(R.id.lvAds);

        // 初始化Ad
        SharedPreferences prefs = getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        Logger.debug(prefs.getBoolean("KEY_IS_COMMENTED", false) + "----" + MyApp.shouldSkipRatePrompt());
        // Exit mode: only btnCancel is shown, and pressing it dismisses the dialog and finishes
        // the host activity.
        if (prefs.getBoolean("KEY_IS_COMMENTED", false) || MyApp.shouldSkipRatePrompt()) { // 如果已经评论或无需提示评价
            btnSure.setVisibility(View.GONE);
            btnCancel.setText(R.string.sure_exit_app);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    getActivity().finish();
                }
            });
            rootView.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            // 加载广告
            View adView = AdSlots.getInstance().getAdView(AdSlots.exitSlot, new BannerAdService.Listener() {
                @Override
                public boolean onAdLoaded(View adView) {
                    boolean loaded = false;
                    if (!isDetached()) {
                        adContainer.addView(adView);
                        adContainer.setVisibility(View.VISIBLE);
                        loaded = true;
                    }
                    return loaded;
                }

                @Override
                public void onAdFailed() {

                }
            });
            // A null result means no view is ready yet; the container stays as laid out until the
            // listener fires.
            if (adView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView);
            }
        } else {
            adContainer.setVisibility(View.GONE);
            // Rating opens the store and dismisses the dialog but leaves the activity running;
            // only the cancel button finishes the activity.
            btnSure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppStoreHelper.gotoRate(getActivity());
                    dismiss();

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
        }


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // getDialog() is null when the fragment is not shown as a dialog, so the window is
        // adjusted only when a dialog exists.
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }
}
