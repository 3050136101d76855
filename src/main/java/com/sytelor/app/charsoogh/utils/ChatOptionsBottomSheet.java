/*
 * Bottom sheet with three actions reported through ChatOptionsListener. The host must call
 * setListener and setBlocked before the view is created, because onCreateView reads blocked only
 * once to show or hide the block row. Neither value is kept in the arguments, so after recreation
 * blocked falls back to false and the listener to null.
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
 * Options of a chat-list row: delete the chat, block its user (hidden when already blocked),
 * show its ad. Each choice closes the sheet.
 */
public class ChatOptionsBottomSheet extends BottomSheetDialogFragment {

    private ChatOptionsListener listener;
    /**
     * Defaults to false, so the block option shows unless the host calls setBlocked(true) before
     * the view is built.
     */
    private boolean blocked = false;

    public interface ChatOptionsListener {
        void onDeleteChat();

        void onBlockUser();

        void onShowAd();
    }

    public void setListener(ChatOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only a view created after this call; a sheet already shown keeps the visibility it
     * was given.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_chat_options, container, false);
        View delete_chat = view.findViewById(R.id.delete_chat);
        View block_user = view.findViewById(R.id.block_user);
        View view_ad = view.findViewById(R.id.view_ad);

        // GONE rather than INVISIBLE, so the hidden row takes no space and the other two rows
        // close up.
        block_user.setVisibility(blocked ? View.GONE : View.VISIBLE);

        delete_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler dismisses first and then calls the listener only if one is set, so
                // a tap with no listener only closes the sheet.
                dismiss();
                if (listener != null)
                    listener.onDeleteChat();
            }
        });
        block_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onBlockUser();
            }
        });
        view_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onShowAd();
            }
        });
        return view;
    }
}
