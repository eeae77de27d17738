/*
 * A plain dialog that shows a title line and two buttons from dialog_rate. Every setter calls
 * initLayout() first, which inflates the layout and finds the three views once, so the setters
 * work in any order and may be called again. Each button is made visible and wired so that a click
 * runs the caller's listener, if there is one, and then dismisses the dialog.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.music.xpt.videos.videomaker.R;

/**
 * A title and two buttons. A button runs its listener, then dismisses the dialog. The setters
 * lay the dialog out themselves when initLayout() was not called first.
 */
public class RateDialog extends Dialog {
    private TextView titleText;
    private Button positiveButton;
    private Button negativeButton;

    public RateDialog(Context context) {
        super(context);
        // Window features must be requested before any content is set, which is why the layout is
        // inflated later in initLayout() rather than here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void initLayout() {
        // titleText doubles as the laid-out flag, so a second call returns at once.
        if (titleText != null) {
            return;
        }
        setContentView(R.layout.dialog_rate);
        titleText = findViewById(R.id.rate_dialog_title);
        positiveButton = findViewById(R.id.rate_dialog_positive);
        negativeButton = findViewById(R.id.rate_dialog_negative);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource and goes through the String overload, so the text lands in the
        // layout's title view rather than the window title.
        setTitle(getContext().getString(titleId));
    }

    public void setTitle(String title) {
        initLayout();
        titleText.setText(title);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        initLayout();
        setButton(positiveButton, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        initLayout();
        setButton(negativeButton, textId, listener);
    }

    private void setButton(Button button, int textId, final View.OnClickListener listener) {
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }
}
