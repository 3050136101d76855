/*
 * Bottom sheet of actions for one chat message. The caller sets the listener and the two flags and
 * then shows the sheet. onCreateView reads the flags once to show or hide delete, and each row
 * dismisses the sheet before reporting the choice to the listener.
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
 * Options of one message: copy, reply, delete. isUser is true for the other user's message;
 * delete shows only on this user's own message while deleteEnabled is set.
 */
public class MessageOptionsBottomSheet extends BottomSheetDialogFragment {

    /**
     * These are kept only in fields, not in the fragment's arguments, so a sheet the framework
     * recreates starts with no listener and both flags false.
     */
    private MessageOptionsListener listener;
    private boolean isUser = false;
    private boolean deleteEnabled = false;

    public interface MessageOptionsListener {
        void onCopyMessage();

        void onReplyMessage();

        void onDeleteMessage();
    }

    public void setListener(MessageOptionsListener listener) {
        this.listener = listener;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_message_options, container, false);
        View copy_message = view.findViewById(R.id.copy_message);
        View reply_message = view.findViewById(R.id.reply_message);
        View delete_message = view.findViewById(R.id.delete_message);

        // The flags are read only here, so setters called after the view exists do not change it.
        delete_message.setVisibility(!isUser && deleteEnabled ? View.VISIBLE : View.GONE);

        copy_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the sheet even when no listener was set; the callback
                // then runs after the dismiss request.
                dismiss();
                if (listener != null)
                    listener.onCopyMessage();
            }
        });
        reply_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onReplyMessage();
            }
        });
        delete_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onDeleteMessage();
            }
        });
        return view;
    }
}
