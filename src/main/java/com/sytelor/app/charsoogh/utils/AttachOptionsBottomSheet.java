/*
 * Shows a Material bottom sheet with two cards and reports the user's choice through
 * AttachOptionsListener. The listener is a plain field set by setListener and is not kept in the
 * arguments. After the system recreates the sheet the listener is null, so a tap then only closes
 * the sheet.
 */
package com.sytelor.app.charsoogh.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sytelor.app.charsoogh.R;

/**
 * Where to take an image for the chat from: the camera or the gallery. Each choice closes the
 * sheet.
 */
public class AttachOptionsBottomSheet extends BottomSheetDialogFragment {

    private AttachOptionsListener listener;

    public interface AttachOptionsListener {
        void onCamera();

        void onSelectImage();
    }

    public void setListener(AttachOptionsListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_attach_options, container, false);

        view.findViewById(R.id.camera_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs before the callback, so the sheet is already closing when the host
                // starts the camera or the picker. The null check means a tap with no listener
                // only closes the sheet.
                dismiss();
                if (listener != null)
                    listener.onCamera();
            }
        });
        view.findViewById(R.id.gallery_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onSelectImage();
            }
        });
        return view;
    }
}
