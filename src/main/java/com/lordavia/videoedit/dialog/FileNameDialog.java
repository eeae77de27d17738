/*
 * Builds an AlertDialog whose edit field holds the file's name without its extension. On OK, it
 * joins the trimmed text, the old extension and the old parent folder into a new path, and passes
 * only that path to the listener. No file is renamed here. setFilePath has to come before the
 * dialog is created, because onCreateDialog reads filePath at once.
 */
package com.lordavia.videoedit.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.music.xpt.videos.videomaker.R;

import java.io.File;

/**
 * Lets the user rename the file of a given path. The name is edited without its extension; OK
 * hands the path with the new name (same folder, same extension) to the listener.
 */
public class FileNameDialog extends DialogFragment {

    private String filePath;
    private FileNameListener listener;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileNameListener(FileNameListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final File file = new File(filePath);
        String name = file.getName();
        // Only a dot after the first character splits off an extension: "clip.mp4" gives ".mp4",
        // "a.tar.gz" gives ".gz", and ".hidden" (dot at 0) keeps the whole name editable with no
        // extension.
        final int dot = name.lastIndexOf('.');
        final String extension = dot > 0 ? name.substring(dot) : "";
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_name, null);
        final EditText nameEdit = view.findViewById(R.id.et_dialog_filename);
        nameEdit.setText(dot > 0 ? name.substring(0, dot) : name);
        // Puts the cursor after the last character, so typing appends to the name.
        nameEdit.setSelection(nameEdit.length());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.c_filename_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An emptied name keeps the path as it was given.
                        String newName = nameEdit.getText().toString().trim();
                        // For "clip.mp4" in /x renamed to "intro", the path becomes /x/intro.mp4;
                        // the extension is always re-added, so the user cannot change it.
                        String path = newName.isEmpty() ? filePath
                                : new File(file.getParentFile(), newName + extension).getAbsolutePath();
                        // With no listener set, OK just closes the dialog.
                        if (listener != null) {
                            listener.onFileNameSet(path);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface FileNameListener {
        void onFileNameSet(String path);
    }
}
