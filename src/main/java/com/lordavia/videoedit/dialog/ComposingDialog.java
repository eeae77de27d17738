package com.lordavia.videoedit.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.music.xpt.videos.videomaker.R;

/**
 * A progress dialog shown while a file is being made; it cannot be cancelled.
 */
public class ComposingDialog extends DialogFragment {

    public ComposingDialog() {
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_composing, container, false);
    }
}
