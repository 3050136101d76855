/*
 * Shows one conversation about an advertisement post. Messages are loaded from the server page by
 * page with Volley. The user can send text, image and voice messages as multipart uploads, and can
 * reply to, delete, block and unblock. getDataFromWeb fills allItem and messageLists, and on page
 * 0 it builds the ChatAdapter and the paginator. Later pages and BaseActivity's receive and delete
 * callbacks update those same lists. An outgoing message is composed in sendInfoToServer and shown
 * at once through adapter.addMessageWithDateCheck. sendMessage's listeners then pass the result to
 * adapter.updateMessage. General.notificationChatId holds this conversation's id while the screen
 * is in front and -1 once it pauses.
 */
package com.sytelor.app.charsoogh.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.paginate.Paginate;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.adapters.ChatAdapter;
import com.sytelor.app.charsoogh.model.ChatItem;
import com.sytelor.app.charsoogh.model.GetSingleChat;
import com.sytelor.app.charsoogh.model.NotificationMessage;
import com.sytelor.app.charsoogh.model.Status;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.AttachOptionsBottomSheet;
import com.sytelor.app.charsoogh.utils.ChatUtils;
import com.sytelor.app.charsoogh.utils.CustomDateAdapter;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;
import com.sytelor.app.charsoogh.utils.VolleyMultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two BaseActivity callbacks, so messages that arrive or are deleted while the
 * screen is open update both allItem and the list on screen. Only the receive listener is
 * registered in this class, in onCreate.
 */
public class ActivityChat extends BaseActivity implements BaseActivity.OnMessageReceivedListener , BaseActivity.MessageDeleteListener{
    /**
     * A chatId of 0 means the conversation does not exist yet. sendMessage then omits chat_id and
     * takes the chat_id returned by the server, as a first page with messages gives it too.
     * onBackPressed marks messages seen only when this is non-zero.
     */
    public int chatId;
    /**
     * postId is sent with every page request and every new message. The post row passes it as a
     * string to ActivitySingleAdvertise.
     */
    public int postId;

    /**
     * paginate is built in makePaginate once page 0 has loaded. Until then it is null. Every
     * successful page that returns fewer than 50 messages calls setHasMoreDataToLoad(false) on it.
     */
    private Paginate paginate;
    /**
     * defPage is the index of the last page requested. It starts at 0 because onCreate loads page
     * 0 itself, and onLoadMore raises it before each further request.
     */
    private int defPage = 0;
    /**
     * isLoadingInProgress is set true before each page request and cleared in the response
     * listener. Paginate reads it through isLoading, so it does not ask for another page while one
     * is pending.
     */
    private boolean isLoadingInProgress = false;
    /**
     * loadEnded becomes true once a page returns fewer than 50 messages. hasLoadedAllItems reports
     * it, so Paginate stops asking for older pages.
     */
    private boolean loadEnded = false;
    /**
     * Raw items from every page loaded so far, with the messages sent or noticed since and without
     * the deleted ones. messageLists is derived from this whole list by ChatUtils.parseMessages
     * after each page.
     */
    ArrayList<ChatItem> allItem = new ArrayList<ChatItem>();
    /**
     * isSendIcon records which of the two buttons is showing. The text watcher compares the input
     * against it, so changeIcon runs only when the input switches between blank and non-blank, not
     * on every keystroke.
     */
    private boolean isSendIcon = false;
    private boolean userIsBlocked = false;
    /**
     * blockedMe is taken from the chat info and also set when a send fails with block_status true.
     * While it is true, sendMessageInfo shows a snackbar and sends nothing.
     */
    private boolean blockedMe = false;
    /**
     * SelectMessageForReplied is the message being answered. A fresh object with id 0 means no
     * reply, and its id is always sent as message_replied_id, so "0" is sent when there is no
     * reply. It is reset after every send response or send error, and by both cancel-reply
     * buttons.
     */
    ChatItem.MessageReplied SelectMessageForReplied = new ChatItem.MessageReplied();
    /**
     * Holds the outgoing message being composed. The list gets a copy of it, with its uriImage,
     * bitmapImage or fileVoice, so a failed item can be resent from onClickResendMessage. It is
     * replaced with a fresh ChatItem once that copy is in the list.
     */
    ChatItem sendInfoToServer = new ChatItem();
    TextView cha_btn_un_block;
    /**
     * selectCameraFromAttach remembers which attach option led to a permission request.
     * onRequestPermissionsResult uses it to open the camera or the gallery once access is granted.
     */
    boolean selectCameraFromAttach = false;
    // UI Components
    EditText cha_et_message_input;
    ImageView sendButton;
    RecordButton recordButton;
    RecordView recordView;

    TextView cha_tv_user_name;
    TextView cha_tv_title_ad;
    ImageView cha_iv_ad;
    LinearLayout cha_ll_block;
    LinearLayout cha_ll_info_post;
    LinearLayout cha_ll_type;
    RecyclerView cha_rv_message_list;
    ImageView cha_iv_attach;
    LinearLayout cha_iv_back;
    LinearLayout cha_ll_reply;
    ImageView cha_iv_block;
    LinearLayout cha_ll_record_view;
    LinearLayout cha_ll_view_voice_file_type;
    View rootView;
    LinearLayout reply_view;
    TextView text_reply;
    TextView user_name_reply;
    ImageView cha_iv_cancel_reply;
    LottieAnimationView cha_lav_empty_chat;
    /**
     * audioRecorder is recreated at each recording start and set to null by stopRecording.
     * recordFile is the file of the latest recording, and isRecording tells onStart whether an
     * earlier recording is still running.
     */
    private AudioRecorder audioRecorder;
    private File recordFile;
    private boolean isRecording = false;
    /**
     * REQUEST_CODE is used for gallery permission requests and REQUEST_CAMERA_PERMISSION for the
     * camera. onRequestPermissionsResult acts only on these two codes.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int REQUEST_CAMERA_PERMISSION = 2001;
    // Adapter for RecyclerView
    public ChatAdapter adapter;
    // List of messageLists
    ArrayList<ChatItem> messageLists = new ArrayList<>();

    /**
     * Receives the image picked through openGallery. A missing or cancelled result does nothing.
     * An image within the size limit opens the send preview, and a larger one only shows a long
     * toast.
     */
    ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Uri selectedImageUri = data.getData();
                            if (selectedImageUri != null) {
                                if (isImageSizeValid(selectedImageUri)) {
                                    sendImageDialog(ActivityChat.this,selectedImageUri);
                                } else {
                                    Toast.makeText(ActivityChat.this, "حجم عکس از 2 مگابایت بیشتر است. لطفاً عکس کوچک‌تری انتخاب کنید.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            });
    /**
     * Receives the result of openCamera. With no output URI given, the capture action returns a
     * small bitmap in the "data" extra. That bitmap is size-checked by compressing it, the same
     * way it will later be uploaded.
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getExtras() != null) {
                            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
                            if (imageBitmap != null) {
                                if (isImageSizeValid(imageBitmap)) {
                                    sendImageDialog(ActivityChat.this,imageBitmap);
                                } else {
                                    Toast.makeText(ActivityChat.this, getString(R.string.image_size_is_larger_than_2_MB_please_choose_a_smaller_image), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A "chat_info" JSON of a NotificationMessage is tried first. If it is absent, the
            // empty default makes Gson return null, and the plain int extras p0 and p1 are used
            // instead.
            String chatJson = bundle.getString("chat_info", "");
            // CustomDateAdapter is registered so the Date fields inside the notification JSON can
            // be parsed.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new CustomDateAdapter()) // Register the custom Date adapter
                    .create();
            NotificationMessage chat = gson.fromJson(chatJson, NotificationMessage.class);
            if(chat!=null)
            {
                chatId=chat.chatItem.id;
                postId=chat.chatItem.postId;
            }
            else
            {
                chatId = bundle.getInt("p0", 0);
                postId = bundle.getInt("p1", 0);
            }
        }
        rootView = findViewById(android.R.id.content);
        cha_tv_user_name = findViewById(R.id.cha_tv_user_name);
        cha_tv_title_ad = findViewById(R.id.cha_tv_title_ad);
        cha_iv_ad = findViewById(R.id.cha_iv_ad);
        cha_rv_message_list = findViewById(R.id.cha_rv_message_list);
        cha_et_message_input = findViewById(R.id.cha_et_message_input);
        cha_iv_attach = findViewById(R.id.cha_iv_attach);
        cha_iv_back = findViewById(R.id.cha_iv_back);
        cha_iv_block = findViewById(R.id.cha_iv_block);
        cha_ll_block = findViewById(R.id.cha_ll_block);
        cha_ll_type = findViewById(R.id.cha_ll_type);
        cha_btn_un_block = findViewById(R.id.cha_btn_un_block);
        cha_ll_record_view = findViewById(R.id.cha_ll_record_view);
        cha_ll_view_voice_file_type = findViewById(R.id.cha_ll_view_voice_file_type);
        recordButton  = findViewById(R.id.cha_record_button);
        recordView = findViewById(R.id.cha_record_view);
        reply_view = findViewById(R.id.reply_view);
        cha_ll_reply = findViewById(R.id.cha_ll_reply);
        text_reply  = findViewById(R.id.text_reply);
        user_name_reply = findViewById(R.id.user_name_reply);
        cha_iv_cancel_reply = findViewById(R.id.cha_iv_cancel_reply);
        sendButton = findViewById(R.id.cha_iv_send);
        cha_lav_empty_chat = findViewById(R.id.cha_lav_empty_chat);
        cha_ll_info_post = findViewById(R.id.cha_ll_info_post);

        cha_lav_empty_chat.setVisibility(View.GONE);
        // A reversed layout puts position 0 at the bottom. The newest message is therefore item 0:
        // new messages are inserted at index 0, and scrollToPosition(0) shows the latest one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        cha_rv_message_list.setLayoutManager(layoutManager);
        reply_view.setVisibility(View.GONE);
        // Registers this screen for messages that arrive while it is open. They are handled in
        // onMessageReceived.
        ActivityChat.this.setOnMessageReceivedListener(ActivityChat.this);
        // Any failure in the inherited footer setup is rethrown unchecked, so onCreate stops
        // instead of going on with a half-built screen.
        try {
            setupBackFooter();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Handle input changes

        cha_et_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimmed text decides which button shows, so an input of only spaces keeps the
                // record button.
                if (s.toString().trim().isEmpty() && isSendIcon) {
                    changeIcon(false); // تغییر به رکورد
                } else if (!s.toString().trim().isEmpty() && !isSendIcon) {
                    changeIcon(true); // تغییر به ارسال
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });


        // The photo picker launcher has to be registered here, during creation, before the
        // activity starts. onSelectImage uses it only on Android 14 and later. An image within the
        // size limit goes to the preview dialog.
        pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uriImage -> {
            if (uriImage != null) {
                if (isImageSizeValid(uriImage)) {
                    sendImageDialog(ActivityChat.this,uriImage);
                    sendInfoToServer.bitmapImage=null;
                    sendInfoToServer.uriImage=uriImage;
                } else {
                    Toast.makeText(ActivityChat.this, getString(R.string.image_size_is_larger_than_2_MB_please_choose_a_smaller_image), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The recorder must be configured before the first page loads, because the record button
        // is usable as soon as the layout shows.
        recordVoice();
        getDataFromWeb(0, chatId, postId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        General.notificationChatId = chatId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No chat is on screen once this one leaves the front.
        General.notificationChatId = -1;
    }

    /**
     * Loads one page of messages. Page 0 shows the loading indicator and builds the adapter and
     * paginator. Later pages add the messages allItem lacks and rebuild messageLists from
     * everything loaded so far, then pass the result to adapter.replaceAll.
     */
    private void getDataFromWeb(int page, int chatId, int postId) {
        // check for the first page, we only display the loading indicator
        if (page == 0)
            showLoading();
        isLoadingInProgress = true;
        // A POST whose form fields come from getParams below. The response is the JSON of a
        // GetSingleChat.
        StringRequest str = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                isLoadingInProgress = false;
                dismissAll();
                GetSingleChat ac = null;
                // A body Gson cannot parse leaves ac null. That falls into the error branch, which
                // offers to retry the same page.
                try {
                    ac = Helper.gsonCustom().fromJson(response, GetSingleChat.class);
                } catch (Exception ss) {
                    ss.printStackTrace();
                }
                if (ac != null && ac.status) {
                    if (page == 0) {
                        // Page 0 with messages fills allItem, takes the chat id from the newest
                        // message when the screen opened without one, and builds messageLists. A
                        // page 0 with no messages only shows the empty-chat animation, and
                        // messageLists stays empty.
                        if (Helper.checkArrayList(ac.data.messageLists)) {
                            cha_lav_empty_chat.setVisibility(View.GONE);
                            allItem.addAll(ac.data.messageLists);
                            // The chained assignment updates the field and the notification id
                            // together, so later requests and notices use the new conversation id.
                            if (ActivityChat.this.chatId == 0)
                                ActivityChat.this.chatId = General.notificationChatId = ac.data.messageLists.get(0).chatId;
                            // The current user's id is parsed as an int and passed to
                            // parseMessages. A non-numeric session id throws NumberFormatException
                            // here.
                            messageLists=ChatUtils.parseMessages(allItem, Integer.parseInt(new Session(ActivityChat.this).getUserId()));
                        }
                        else
                            setLottieAnimation();
                    } else {
                        cha_lav_empty_chat.setVisibility(View.GONE);
                        // Later pages add only the ids allItem lacks, for example a message that
                        // was sent or received after page 0. Example: allItem holds ids 120 down
                        // to 71, and page 1 returns ids 71 down to 22. Only 70 down to 22 are
                        // added, so 71 appears once.
                        for (ChatItem item : ac.data.messageLists)
                            if (findItem(item.id) == null)
                                allItem.add(item);
                    }
                    // Each page that carries info refreshes the header and sets the click
                    // listeners again. The listeners therefore always hold the latest info object.
                    if(ac.data.info!=null)
                    {
                        setInfo(ac.data.info);
                        setClickListeners(ac.data.info);
                    }
                    if (page == 0) {
                        // Receiver and sender usernames are null when there is no info.
                        // makePaginate, called just below, detaches this adapter and sets its own
                        // over the same messageLists. The handlers that stay in effect are
                        // therefore the ones defined there.
                        adapter = new ChatAdapter(ActivityChat.this, messageLists,ac.data.info != null ? ac.data.info.reciver.username : null,ac.data.info != null ? ac.data.info.sender.username : null, new ChatAdapter.ViewHolderClicks() {
                            @Override
                            public void onClickReply(ChatItem item,int position,String username_reply,String username) {
                                clickForReply(item,username_reply,username);
                            }

                            @Override
                            public void onClickDelete(ChatItem item, int position) {
                                ShowDeleteMessageDialog(ActivityChat.this,item.id,item.chatId,position);
                            }

                            @Override
                            public void onClickResendMessage(ChatItem item) {

                            }
                        });
                        cha_rv_message_list.setAdapter(adapter);
                        makePaginate(messageLists, ac.data.info);
                        // Shows the newest message, which sits at position 0 in the reversed
                        // layout.
                        cha_rv_message_list.scrollToPosition(0);
                    } else {
                        try {
                            // The whole display list is rebuilt from every raw item loaded so far
                            // and handed to the adapter. This lets parseMessages regroup older
                            // messages with the ones already shown.
                            adapter.replaceAll(ChatUtils.parseMessages(allItem, Integer.parseInt(new Session(ActivityChat.this).getUserId())));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // A page shorter than 50 is treated as the last one. For example, 50 messages
                    // leaves paging on, while 37 ends it. A page of exactly 50 followed by an
                    // empty page also ends there.
                    if (ac.data.messageLists.size() < 50) {
                        paginate.setHasMoreDataToLoad(false);
                        loadEnded = true;
                    }

                } else {
                    // A false status and an unreadable body both offer a retry of the same page
                    // with the same ids.
                    showError(() -> getDataFromWeb(page, chatId, postId));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aaaa",error.toString());
                showError(() -> getDataFromWeb(page, chatId, postId));
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getEachChatMessages");
                params.put("page", String.valueOf(page));
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", ActivityChat.this.session.getUserId());
                params.put("post_id", String.valueOf(postId));
                return params;
            }
        };
        // Caching is off, so every page and every retry is fetched from the server.
        str.setShouldCache(false);
        General.getInstance().addToRequestQueue(str);
    }

    /**
     * Builds and queues the multipart POST for one outgoing message. The listeners re-enable
     * input, then on success build a ChatItem from the response, put a copy into allItem and call
     * adapter.updateMessage(chatItem, false). On failure they pass sendInfoToServer with true.
     * Both outcomes end by clearing the reply selection.
     */
    private void sendMessage(final String s, Object attachment) {
        Session session = new Session(this);

        String url = session.getSiteScheme() + getResources().getString(R.string.host_address)+"?app_version=v9";


        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, response -> {
            setInteractionEnabled(true);
            try {
                String responseString = new String(response.data, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(responseString);
                // A missing status field counts as a failed send.
                boolean status = jsonObject.optBoolean("status", false);
                cha_lav_empty_chat.setVisibility(View.GONE);

                if (status) {
                    // The shared preference entry "a2" is set to "true" after each successful
                    // send, the same as after a successful delete.
                    Helper.saveTokenToSharedPreferences(this, "a2", "true");
                    cha_lav_empty_chat.setVisibility(View.GONE);
                    final ChatItem chatItem = new ChatItem();
                    // A missing field makes getString throw JSONException. The catch below then
                    // passes sendInfoToServer to updateMessage with true.
                    chatItem.content = jsonObject.getString("content");
                    // createdAt keeps only HH:mm, while dateAndTime keeps the full timestamp. An
                    // unparseable created_at throws ParseException, which is rethrown below and
                    // stops the app.
                    chatItem.createdAt = formatTime(jsonObject.getString("created_at"));
                    // Type 1 is used for the user's own messages, here and in sendMessageInfo.
                    // onMessageReceived uses type 2 for received ones.
                    chatItem.type = 1;
                    chatItem.id = Integer.parseInt(jsonObject.getString("id"));
                    chatItem.userId = Integer.parseInt(jsonObject.getString("user_id"));
                    chatItem.dateAndTime = formatDateTime(jsonObject.getString("created_at"));

                    // message_replied arrives as a JSON string. If it cannot be parsed, the error
                    // is logged and the rest of the message is still kept.
                    if(Helper.checkString(jsonObject.getString("message_replied")))
                    {
                        try {
                            JSONObject item = new JSONObject(jsonObject.getString("message_replied"));

                            chatItem.messageReplied = new ChatItem.MessageReplied();
                            chatItem.messageReplied.id = Integer.parseInt(item.getString("id"));
                            chatItem.messageReplied.userId = Integer.parseInt(item.getString("user_id"));
                            chatItem.messageReplied.content = item.getString("content");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The conversation id is taken from the response so later sends include
                    // chat_id and its notices come to this screen. An empty value gives 0.
                    chatItem.chatId = chatId = General.notificationChatId = Helper.checkString(jsonObject.getString("chat_id")) ? Integer.parseInt(jsonObject.getString("chat_id")) : 0;
                    // Media is optional, and each of its two fields is copied only when present.
                    if (jsonObject.has("media") && !jsonObject.isNull("media")) {
                        JSONObject mediaObject = jsonObject.getJSONObject("media");
                        chatItem.media = new ChatItem.Media();
                        if (mediaObject.has("media_url")) {
                            chatItem.media.mediaUrl = mediaObject.getString("media_url");
                        }
                        if (mediaObject.has("media_type")) {
                            chatItem.media.mediaType = mediaObject.getString("media_type");
                        }
                    }
                    // The copy stored in allItem is inserted at index 0 as the newest raw item.
                    // Later page rebuilds then include this message and the duplicate check skips
                    // it.
                    allItem.add(0, new ChatItem(chatItem.id, chatId, 1, chatItem.content, chatItem.dateAndTime, chatItem.userId, chatItem.messageReplied, chatItem.media, null, null, null, chatItem.dateAndTime));
                    adapter.updateMessage(chatItem, false);
                    sendInfoToServer = new ChatItem();
                } else {
                    // On a false status the item in sendInfoToServer is passed with true. If
                    // block_status is set, only blockedMe changes, and later sends show the
                    // blocked snackbar.
                    adapter.updateMessage(sendInfoToServer, true);
                    boolean blockStatus = jsonObject.optBoolean("block_status", false);
                    if (blockStatus) {
                        // به‌روزرسانی وضعیت بلاک
                        blockedMe = true;
                    } else {
                        // در غیر این صورت نمایش پیام خطای مربوط به ارسال پیام
                        Toast.makeText(ActivityChat.this, getString(R.string.error_send_message), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                cha_lav_empty_chat.setVisibility(View.GONE);
                adapter.updateMessage(sendInfoToServer, true);
                e.printStackTrace();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            SelectMessageForReplied = new ChatItem.MessageReplied();
        }, error -> {
            cha_lav_empty_chat.setVisibility(View.GONE);
            setInteractionEnabled(true);
            adapter.updateMessage(sendInfoToServer, true);
            Log.e("SendImageError", "Error: " + error.toString());
            Toast.makeText(ActivityChat.this, getString(R.string.error_communicating_with_the_server), Toast.LENGTH_SHORT).show();
            SelectMessageForReplied = new ChatItem.MessageReplied();
        });
        // Queued parameters: the action, chat_id only when known, post, user, text (empty when
        // null) and the replied message id.
        cha_lav_empty_chat.setVisibility(View.GONE);
        multipartRequest.addParam("action", "createNewMessage");

        if (chatId != 0) {
            multipartRequest.addParam("chat_id", String.valueOf(chatId));
        }
        multipartRequest.addParam("post_id", String.valueOf(postId));
        multipartRequest.addParam("user_id", session.getUserId());
        multipartRequest.addParam("message_content", s != null ? s : "");
        multipartRequest.addParam("message_replied_id", String.valueOf(SelectMessageForReplied.id));

        // An attachment of any other type, or a read error, is logged or ignored, and the message
        // is sent without a file.
        if (attachment != null) {
            // if is uri
            if (attachment instanceof Uri) {
                // A content URI is read fully into memory in 1024-byte chunks. Its MIME type comes
                // from the content resolver, with image/jpeg used when none is reported.
                Uri uriImage = (Uri) attachment;
                try (InputStream inputStream = getContentResolver().openInputStream(uriImage)) {
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }

                    byte[] fileData = byteBuffer.toByteArray();
                    String mimeType = getContentResolver().getType(uriImage);
                    Log.d("FileData", Arrays.toString(fileData));
                    multipartRequest.addFile("file", fileData, "uploaded_image.jpg", mimeType != null ? mimeType : "image/jpeg");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // if is bitmap
            else if (attachment instanceof Bitmap) {
                // A camera bitmap is compressed to JPEG at quality 70, the same setting
                // isImageSizeValid measures, so the checked size matches the uploaded bytes.
                Bitmap bitmap = (Bitmap) attachment;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                multipartRequest.addFile("file", byteArrayOutputStream.toByteArray(), "captured_image.jpg", "image/jpeg");
            }
            // if is file
            else if (attachment instanceof File) {
                // A voice recording is sent under its own file name as audio/aac, and only if the
                // file still exists.
                File voiceFile = (File) attachment;
                if (voiceFile.exists()) {
                    try (FileInputStream inputStream = new FileInputStream(voiceFile)) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        int bufferSize = 1024;
                        byte[] buffer = new byte[bufferSize];

                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            byteArrayOutputStream.write(buffer, 0, len);
                        }

                        byte[] fileData = byteArrayOutputStream.toByteArray();
                        multipartRequest.addFile("file", fileData, voiceFile.getName(), "audio/aac");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Allows 20 seconds per attempt, with Volley's default retry count and backoff multiplier.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        General.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * Asks the server to unblock the other user. On success it shows the block icon and the input
     * bar again and hides the blocked bar. Any failure, including an exception while handling the
     * response, offers a retry of the same call with the same ids.
     */
    private void unBlockUser(Context context, int chatId, int chatUserId) {
        showLoading();
        StringRequest str = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissAll();
                Status status = null;
                try {
                    status = Helper.gsonCustom().fromJson(response, Status.class);
                } catch (Exception ss) {
                    ss.printStackTrace();
                }
                try {
                    if (status != null && status.status) {
                        cha_iv_block.setVisibility(View.VISIBLE);
                        cha_ll_block.setVisibility(View.GONE);
                        cha_ll_view_voice_file_type.setVisibility(View.VISIBLE);
                    } else {
                        ActivityChat.this.showError(new Runnable() {
                            @Override
                            public void run() {
                                unBlockUser(context, chatId, chatUserId);
                            }
                        });
                    }
                } catch (Exception e) {
                    ActivityChat.this.showError(new Runnable() {
                        @Override
                        public void run() {
                            unBlockUser(context, chatId, chatUserId);

                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAll();
                ActivityChat.this.showError(new Runnable() {
                    @Override
                    public void run() {
                        unBlockUser(context, chatId, chatUserId);
                    }
                });

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "unblockUser");
                params.put("blocked_user_id", String.valueOf(chatUserId));
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        str.setShouldCache(false);
        // A zero timeout with a negative retry count gives no automatic Volley retry. Retrying is
        // left to the showError callback.
        str.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(str);
    }

    /**
     * Asks the server to block the other user. It takes the chat id first, then the user id, and
     * on success hides the block icon and the input bar and shows the blocked bar. Failures offer
     * a retry with the same arguments.
     */
    private void BlockUser(Context context, int chatId, int chatUserId) {
        showLoading();
        StringRequest str = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissAll();
                Status status = null;
                try {
                    status = Helper.gsonCustom().fromJson(response, Status.class);
                } catch (Exception ss) {
                    ss.printStackTrace();
                }
                try {
                    if (status != null && status.status) {
                        cha_iv_block.setVisibility(View.GONE);
                        cha_ll_block.setVisibility(View.VISIBLE);
                        cha_ll_view_voice_file_type.setVisibility(View.GONE);
                    } else {
                        ActivityChat.this.showError(new Runnable() {
                            @Override
                            public void run() {
                                BlockUser(context, chatId, chatUserId);
                            }
                        });
                    }
                } catch (Exception e) {
                    ActivityChat.this.showError(new Runnable() {
                        @Override
                        public void run() {
                            BlockUser(context, chatId, chatUserId);

                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAll();
                ActivityChat.this.showError(new Runnable() {
                    @Override
                    public void run() {
                        BlockUser(context, chatId, chatUserId);
                    }
                });

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "blockUser");
                params.put("blocked_user_id", String.valueOf(chatUserId));
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        str.setShouldCache(false);
        str.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(str);
    }

    /**
     * Deletes one message, for this user alone or for both sides depending on toBoth, which is
     * sent as "true" or "false". On success it removes the entry at position from messageLists,
     * notifies the adapter and drops the raw item from allItem. A false status shows the server's
     * message or a default text.
     */
    private void DeleteMessage(Context context, int messageId, int chatId, int position,boolean toBoth) {
        StringRequest str = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissAll();
                Status status = null;
                try {
                    status = Helper.gsonCustom().fromJson(response, Status.class);
                } catch (Exception ss) {
                    ss.printStackTrace();
                }
                try {
                    if (status != null && status.status) {

                        Helper.saveTokenToSharedPreferences(ActivityChat.this, "a2", "true");
                        // position was captured when the delete dialog opened, so it refers to the
                        // list as it was then.
                        messageLists.remove(position);
                        adapter.notifyItemRemoved(position);
                        allItem.remove(findItem(messageId));
                    } else {
                        if (Helper.checkString(status.message))
                            Toast.makeText(context, status.message, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, context.getString(R.string.message_cannot_be_deleted), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    ActivityChat.this.showError(new Runnable() {
                        @Override
                        public void run() {
                            DeleteMessage(context, messageId, chatId, position,toBoth);
                        }
                    });
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAll();
                ActivityChat.this.showError(new Runnable() {
                    @Override
                    public void run() {
                        DeleteMessage(context, messageId, chatId, position,toBoth);
                    }
                });

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "deleteMessage");
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                params.put("message_id", String.valueOf(messageId));
                params.put("delete_for_both", String.valueOf(toBoth));
                return params;
            }
        };
        str.setShouldCache(false);
        str.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(str);
    }

    /**
     * Reports this conversation as read. The response body is not used, and an error opens
     * showError with a retry that does nothing.
     */
    private void SeenMessage(int chatId) {
        StringRequest str = new StringRequest(Request.Method.POST, General.getInstance().getSiteUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissAll();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAll();
                ActivityChat.this.showError(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "updateSeenStatus");
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        str.setShouldCache(false);
        str.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(str);
    }

    /**
     * Replaces any current adapter with one over messageLists, whose resend handler sends a failed
     * item again. It then attaches Paginate: onLoadMore requests the next page number, and
     * isLoading and hasLoadedAllItems read the two flags. The info argument only supplies the
     * usernames.
     */
    private void makePaginate(ArrayList<ChatItem> messageLists, GetSingleChat.Info info) {
        Paginate.Callbacks callbacks = new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                defPage++;
                isLoadingInProgress = true;
                getDataFromWeb(defPage, chatId, postId);
            }

            @Override
            public boolean isLoading() {
                return isLoadingInProgress;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return loadEnded;
            }
        };

        if (cha_rv_message_list.getAdapter() != null) {
            cha_rv_message_list.setAdapter(null);
        }

        if (messageLists != null) {
            adapter = new ChatAdapter(ActivityChat.this, messageLists,info != null ? info.reciver.username : null,info != null ? info.sender.username : null, new ChatAdapter.ViewHolderClicks() {
                @Override
                public void onClickReply(ChatItem item,int position,String username_reply,String username) {
                    clickForReply(item,username_reply,username);
                }

                @Override
                public void onClickDelete(ChatItem item, int position) {
                    ShowDeleteMessageDialog(ActivityChat.this,item.id,item.chatId,position);
                }

                @Override
                public void onClickResendMessage(ChatItem item) {
                    // The attachment is chosen by which field is set, in the order URI, bitmap,
                    // then voice file. A voice file is resent with empty text. sendMessage is
                    // called directly, so no new list item is added, and the result goes through
                    // the same listeners as a first send.
                    if (item.uriImage!=null)
                        sendMessage(item.content,item.uriImage);
                    else if (item.bitmapImage!=null)
                        sendMessage(item.content,item.bitmapImage);
                    else if (item.fileVoice!=null)
                        sendMessage("",item.fileVoice);
                    else {
                        sendMessage(item.content, null );
                    }
                }
            });
            cha_rv_message_list.setAdapter(adapter);
            // A threshold of 1 starts loading when the list is within one item of its end. In this
            // reversed layout that end is the oldest message at the top. A loading row is shown
            // while the page is pending.
            paginate = Paginate.with(cha_rv_message_list, callbacks)
                    .setLoadingTriggerThreshold(1)
                    .addLoadingListItem(true)
                    .build();
            // An empty conversation unbinds the paginator, so no older page is requested for a
            // chat with no messages.
            if (messageLists.size() == 0)
                paginate.unbind();
        }
    }
    /**
     * Wires RecordView to the record button. onStart records into a new random .aac file in app
     * storage. onFinish keeps the file and sends it. A cancel, or a recording shorter than a
     * second, deletes the file. The permission handler lets a recording start only when microphone
     * access is already granted.
     */
    private void recordVoice()
    {
        audioRecorder = new AudioRecorder();
        recordButton.setRecordView(recordView);


        recordView.setCancelBounds(8); // فاصله برای لغو ضبط
        recordView.setLessThanSecondAllowed(false); // عدم اجازه ضبط‌های کوتاه‌تر از ۱ ثانیه
        recordView.setSlideToCancelText(getString(R.string.swipe_left_to_cancel));
        recordView.setSoundEnabled(false);

        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                // A recording still marked as running is stopped and its file kept before the new
                // one starts.
                if (isRecording) {
                    Log.d("RecordView", "Recording already in progress. Stopping previous recording...");
                    stopRecording(false); // توقف ضبط قبلی
                }
                cha_ll_type.setVisibility(View.GONE);

                try {
                    // مقداردهی مجدد audioRecorder
                    audioRecorder = new AudioRecorder();

                    // تنظیم فایل برای ذخیره ضبط
                    recordFile = new File(getFilesDir(), UUID.randomUUID().toString() + ".aac"); // فایل موقت با فرمت AAC
                    if (!recordFile.exists()) {
                        recordFile.createNewFile();
                    }

                    // If starting throws IOException, the error is only logged and isRecording
                    // stays false.
                    audioRecorder.start(recordFile.getPath());
                    isRecording = true; // پرچم فعال شدن ضبط

                    Log.d("RecordView", "Recording started.");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("RecordView", "Failed to start recording: " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                stopRecording(true); // توقف ضبط و حذف فایل
                // After a cancel, the input bar comes back after a one-second delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cha_ll_type.setVisibility(View.VISIBLE);
                    }
                }, 1000); // 1000 میلی‌ثانیه = 1 ثانیه

            }

            @Override
            public void onFinish(long recordTime, boolean limitReached) {
                // The file is kept. sendMessageInfo gets a null input, so the blank-text rule for
                // the main input does not apply and the voice message is sent with empty text.
                stopRecording(false); // توقف ضبط و نگه داشتن فایل

                try {
                    // The list item keeps the file so the resend handler can upload it again.
                    sendInfoToServer.fileVoice=recordFile;
                    sendMessageInfo(null,recordFile);
                } catch (ParseException e) {
                    Log.e("RecordView", "Error sending file: " + e.getMessage());
                }

                // The formatted duration is only logged.
                String time = getHumanTimeText(recordTime);
                Log.d("RecordTime", "Recorded Time: " + time);
                cha_ll_type.setVisibility(View.VISIBLE);

            }

            @Override
            public void onLessThanSecond() {
                stopRecording(true); // توقف ضبط و حذف فایل
                cha_ll_type.setVisibility(View.VISIBLE);

            }

            @Override
            public void onLock() {
                Log.d("RecordView", "Recording locked.");
            }
        });


        // Returns whether microphone access is granted now, so a press without it never starts
        // recording. The first missing-permission press asks directly. Later presses show a
        // rationale dialog when the system allows one, and otherwise a dialog that opens app
        // settings. Example: count 0 asks; after a denial, count 1 shows the rationale; after a
        // permanent denial, the settings dialog appears.
        recordView.setRecordPermissionHandler(() -> {
            // بررسی نسخه اندروید
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true; // در اندروید پایین‌تر از 6، مجوزها در زمان نصب داده می‌شوند
            }

            // استفاده از SharedPreferences برای ذخیره شمارش تعداد درخواست‌ها
            SharedPreferences prefs = getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
            int requestCount = prefs.getInt("request_count", 0);

            // بررسی آیا مجوز از قبل داده شده است؟
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            if (!isPermissionGranted) {
                if (requestCount == 0) {
                    // درخواست مجوز بدون نمایش دیالوگ
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                } else {
                    // بررسی اینکه آیا کاربر مجوز را مسدود کرده یا صرفاً لغو کرده است؟
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        // کاربر فقط لغو کرده است
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.microphone_access))
                                .setMessage(getString(R.string.we_need_microphone_access_to_record_audio_Please_allow_it))
                                .setPositiveButton(getString(R.string.access), (dialog, which) -> {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                                })
                                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                                .show();
                    } else {
                        // کاربر مجوز را به طور کامل مسدود کرده است
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.access_blocked))
                                .setMessage(getString(R.string.you_have_disabled_microphone_access_Please_enable_it_in_settings))
                                .setPositiveButton(getString(R.string.settings), (dialog, which) -> {
                                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    settingsIntent.setData(uri);
                                    startActivity(settingsIntent);
                                })
                                .setNegativeButton("لغو", (dialog, which) -> dialog.dismiss())
                                .show();
                    }
                }

                // افزایش شمارنده درخواست‌ها
                prefs.edit().putInt("request_count", requestCount + 1).apply();
            }
            return isPermissionGranted;
        });
    }

    /**
     * Acts only while a recorder exists. Setting it to null afterwards makes a second call do
     * nothing. With shouldDelete the file is removed, and otherwise it is kept for sending.
     * Exceptions from the recorder are only logged.
     */
    private void stopRecording(boolean shouldDelete) {
        try {
            if (audioRecorder != null) {
                audioRecorder.stop();
                audioRecorder.release();
                audioRecorder = null; // آزاد کردن منبع
                isRecording = false;

                // مدیریت فایل ضبط‌شده
                if (recordFile != null && shouldDelete) {
                    if (recordFile.exists()) {
                        boolean deleted = recordFile.delete();
                        Log.d("RecordView", "File deleted: " + deleted);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RecordView", "Error stopping recording: " + e.getMessage());
        }
    }


    /**
     * Returns whole minutes and the seconds left over, each padded to two digits. Example: 75,000
     * ms gives 1 minute and 75 - 60 = 15 seconds, so "01:15". Minutes above 99 print with more
     * digits.
     */
    private String getHumanTimeText(long milliseconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE || requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // مجوزها داده شده‌اند، دوربین یا گالری را باز کن
                if (selectCameraFromAttach)
                    openCamera();
                else
                    openGallery();

            } else {
                // مجوزها رد شده‌اند
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Android 13 and later use the system image picker action. Older versions pick from external
     * images. The result goes to galleryLauncher.
     */
    private void openGallery() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 or above
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);  // Use Activity Action
        } else {
            // Below API 33
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intent.setType("image/*");  // Set to allow images
        galleryLauncher.launch(intent);

    }
    /**
     * Opens the camera at once when access is already granted or when the system is older than
     * Android 6. Otherwise it asks, and the answer arrives in onRequestPermissionsResult under
     * REQUEST_CAMERA_PERMISSION.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    /**
     * When no app can handle the capture intent, nothing happens and no message is shown.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            cameraLauncher.launch(takePictureIntent);
        }
    }
    /**
     * Shows the delete confirmation. Only the confirm button acts, passing the checkbox state as
     * delete-for-both. Closing the dialog any other way deletes nothing.
     */
    private void ShowDeleteMessageDialog(Context context, int messageId, int chatId, int position) {
        // ساختن دیالوگ
        final Dialog dialog = new Dialog(context);
        // تنظیم محتوای دیالوگ
        dialog.setContentView(R.layout.dialog_delete_message);
        TextView title_tv = dialog.findViewById(R.id.title_tv);
        TextView desc_tv = dialog.findViewById(R.id.desc_tv);

        CheckBox chb_delete_for_both = dialog.findViewById(R.id.chb_delete_for_both);

        title_tv.setText(context.getString(R.string.delete_messge));
        desc_tv.setText(context.getString(R.string.are_you_sure_message_chat));
        // تنظیم کلیک دکمه‌های دیالوگ
        View yes = dialog.findViewById(R.id.yes);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteMessage(context, messageId, chatId, position,chb_delete_for_both.isChecked());
            }
        });
        // تنظیم پس‌زمینه دیالوگ
        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    /**
     * Takes the user id first and the chat id second. BlockUser expects the chat id first, so the
     * two are swapped in the call below.
     */
    private void ShowBlockChatDialog(Context context, int blockChatUserId,int blockChatId) {
        // ساختن دیالوگ
        final Dialog dialog = new Dialog(context);
        // تنظیم محتوای دیالوگ
        dialog.setContentView(R.layout.dialog_normal);
        TextView title_tv = dialog.findViewById(R.id.title_tv);
        TextView desc_tv = dialog.findViewById(R.id.desc_tv);
        title_tv.setText(context.getString(R.string.block_user));
        desc_tv.setText(context.getString(R.string.are_you_sure_block_user));
        // تنظیم کلیک دکمه‌های دیالوگ
        View yes = dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivityChat.this.BlockUser(context, blockChatId, blockChatUserId);
            }
        });
        // تنظیم پس‌زمینه دیالوگ
        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    /**
     * Previews an image before sending and takes an optional caption. The attachment is stored in
     * sendInfoToServer, with the other attachment fields cleared, so a resend picks the right
     * kind. The input bar and reply bar are hidden while the dialog is open, and the dismiss
     * listener shows them again.
     */
    private void sendImageDialog(Context context, Object imageUri) {
        // ایجاد دیالوگ
        final Dialog dialog = new Dialog(context);
        // تنظیم محتوای دیالوگ
        dialog.setContentView(R.layout.dialog_send_image);
        ImageView dialog_iv_message = dialog.findViewById(R.id.dialog_iv_message);

        ImageView dialog_iv_send = dialog.findViewById(R.id.dialog_iv_send);
        ImageView dialog_iv_close = dialog.findViewById(R.id.dialog_iv_close);
        ImageView dialog_iv_cancel_reply = dialog.findViewById(R.id.dialog_iv_cancel_reply);

        EditText dialog_et_message_input = dialog.findViewById(R.id.dialog_et_message_input);
        LinearLayout dialog_reply_view = dialog.findViewById(R.id.dialog_reply_view);
        TextView dialog_user_name_reply = dialog.findViewById(R.id.dialog_user_name_reply);
        TextView dialog_text_reply = dialog.findViewById(R.id.dialog_text_reply);
        cha_ll_view_voice_file_type.setVisibility(View.GONE); cha_ll_reply.setVisibility(View.GONE);
        // A null or zero-id selection means no reply. Otherwise the reply is shown in the dialog,
        // attached to the outgoing item, and the caption field is focused with the keyboard opened
        // after 100 ms.
        if (SelectMessageForReplied==null || SelectMessageForReplied.id==0)
        {
            dialog_reply_view.setVisibility(View.GONE);
        }
        else
        {
            dialog_reply_view.setVisibility(View.VISIBLE);
            dialog_text_reply.setText(SelectMessageForReplied.content);
            if (Helper.checkString(SelectMessageForReplied.userName))
                dialog_user_name_reply.setText(SelectMessageForReplied.userName);
            sendInfoToServer.messageReplied=SelectMessageForReplied;
            dialog_et_message_input.requestFocus();
            dialog_et_message_input.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(dialog_et_message_input, InputMethodManager.SHOW_IMPLICIT);
            }, 100);

        }
        // نمایش تصویر در ImageView
        if (imageUri!=null) {
            if (imageUri instanceof Uri)
            {
                sendInfoToServer.bitmapImage=null;
                sendInfoToServer.fileVoice=null;
                Uri uri = (Uri) imageUri;
                sendInfoToServer.uriImage=uri;
                Glide.with(context).load(uri)
                        .apply(RequestOptions.bitmapTransform(
                                new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(12)
                                )
                        ))
                        .into(dialog_iv_message);
            }
            else if (imageUri instanceof Bitmap)
            {
                Bitmap bitmap=(Bitmap) imageUri;
                sendInfoToServer.bitmapImage=bitmap;
                sendInfoToServer.fileVoice=null;
                sendInfoToServer.uriImage=null;
                dialog_iv_message.setImageBitmap(bitmap);
            }
        }


        // تنظیم کلیک دکمه ارسال
        dialog_iv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog's own field is passed, so an empty caption is allowed. The
                    // blank-text check applies only to the main chat input.
                    sendMessageInfo(dialog_et_message_input,imageUri);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                dialog.dismiss();

            }
        });

        dialog_iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
    // تنظیم کلیک دکمه لغو پاسخ (Cancel Reply)
        dialog_iv_cancel_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // پاک کردن پیام انتخابی از حالت پاسخ
                SelectMessageForReplied = new ChatItem.MessageReplied();
                reply_view.setVisibility(View.GONE);
                dialog_reply_view.setVisibility(View.GONE);
            }
        });
        dialog.setOnDismissListener(dialog1 -> {
            cha_ll_view_voice_file_type.setVisibility(View.VISIBLE);
            cha_ll_reply.setVisibility(View.VISIBLE);
        });

        // تنظیم پس‌زمینه دیالوگ
        final Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Asks for media read access that fits the Android version, under REQUEST_CODE. A grant opens
     * the gallery through onRequestPermissionsResult. Before Android 6 no runtime request exists,
     * so the gallery opens directly.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // اندروید 14
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                    REQUEST_CODE);
        }
        // درخواست مجوزها بسته به نسخه اندروید
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 (API 33)
            // مجوزهای جدید API 33 را درخواست کن
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                    REQUEST_CODE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23-32
            // مجوزهای قدیمی را درخواست کن
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE);
        } else {
            // نسخه‌های قدیمی‌تر از M مجوزها را به صورت خودکار مدیریت می‌کنند
            openGallery();
        }
    }

    /**
     * Assigned in onCreate. registerForActivityResult cannot be called once the activity has
     * started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;

    /**
     * Fills the header from the chat info and sets the block state. A blocked receiver hides the
     * block icon and the input bar and shows the unblock bar. An empty username falls back to a
     * formatted string with the app name. An empty avatar URL loads the session's default image,
     * and every image is limited to 200 by 200.
     */
    private void setInfo(GetSingleChat.Info infoChat) {
        if (infoChat!=null) {
            blockedMe = infoChat.reciver.blockedMe;
            if(infoChat.reciver.blockedUser)
            {
                cha_iv_block.setVisibility(View.GONE);
                cha_ll_block.setVisibility(View.VISIBLE);
                cha_ll_view_voice_file_type.setVisibility(View.GONE);
            }
            else
            {
                cha_iv_block.setVisibility(View.VISIBLE);
                cha_ll_block.setVisibility(View.GONE);
                cha_ll_view_voice_file_type.setVisibility(View.VISIBLE);
            }
            if(Helper.checkString(infoChat.reciver.username))
                cha_tv_user_name.setText(infoChat.reciver.username);
            else
                cha_tv_user_name.setText(String.format(getString(R.string.user_app_),getString(R.string.app_name)));

            if(!Helper.checkString(infoChat.reciver.avatarUrl)) {
                Glide.with(this)
                        .load(new Session(this).getDefaultImage())
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                        .apply(new RequestOptions().override(200, 200)) // تنظیم سایز دلخواه
                        .into(cha_iv_ad);

            }
            else
            {
                RequestOptions options = new RequestOptions().override(200, 200);
                Glide.with(this)
                        .load(infoChat.reciver.avatarUrl) // URL تصویر از سرور
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(12)))
                        .apply(RequestOptions.bitmapTransform(
                                new MultiTransformation<>(
                                        new CenterCrop(),
                                        new RoundedCorners(12)
                                )
                        ))
                        .apply(options) // تنظیم سایز دلخواه
                        .into(cha_iv_ad);
            }

            if(Helper.checkString(infoChat.reciver.postTitle))
                cha_tv_title_ad.setText(infoChat.reciver.postTitle);
        }
    }
    /**
     * Sets every button's listener. This runs again for each page that carries info, so the block
     * and unblock buttons use the newest info. chatId is read when the button is clicked, so an id
     * learned from a later send is used.
     */
    private void setClickListeners(GetSingleChat.Info info) {
        cha_iv_attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachOptionsBottomSheet bottomSheet = new AttachOptionsBottomSheet();
                bottomSheet.setListener(new AttachOptionsBottomSheet.AttachOptionsListener() {
                    @Override
                    public void onCamera() {
                        selectCameraFromAttach=true;
                        requestCameraPermission();
                    }

                    @Override
                    public void onSelectImage() {
                        selectCameraFromAttach=false;
                        // On Android 14 and later the system photo picker is used without asking
                        // for storage permission. Older versions go through requestPermission, and
                        // then openGallery.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // اندروید 14
                            pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build());
                        }
                        else
                            requestPermission();
                    }
                });
                bottomSheet.show(getSupportFragmentManager(), "AttachOptionsBottomSheet");
            }
        });

        // The back arrow goes through onBackPressed, so the read status is reported here as well.
        cha_iv_back.setOnClickListener(v -> {
            onBackPressed();
        });

        cha_btn_un_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unBlockUser(ActivityChat.this, chatId, info.reciver.userId);
            }
        });

        cha_iv_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowBlockChatDialog(ActivityChat.this, info.reciver.userId,chatId);
            }
        });
        cha_iv_cancel_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // پاک کردن پیام انتخابی از حالت پاسخ
                SelectMessageForReplied = new ChatItem.MessageReplied();
                reply_view.setVisibility(View.GONE);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Sends from the main input. sendMessageInfo returns early on blank text.
                    sendMessageInfo(cha_et_message_input,null);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        cha_ll_info_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ActivityChat.this,ActivitySingleAdvertise.class);
                intent.putExtra("postId",String.valueOf(postId));
                startActivity(intent);
            }
        });
    }

    /**
     * Turns the outgoing button from 0 to -90 degrees, then the incoming one from 90 to 0, each in
     * 200 ms, for 400 ms in total. The two buttons swap visibility when the first turn ends.
     * isSendIcon changes at the start, so the text watcher does not start the same switch again
     * during the animation.
     */
    private void changeIcon(boolean isSend) {
        isSendIcon = isSend;

        ObjectAnimator firstRotation;
        ObjectAnimator secondRotation;

        if (isSend) {
            // دگرگونی از رکورد به ارسال
            firstRotation = ObjectAnimator.ofFloat(recordButton, "rotation", 0f, -90f);
            firstRotation.setDuration(200);
            secondRotation = ObjectAnimator.ofFloat(sendButton, "rotation", 90f, 0f);
            secondRotation.setDuration(200);
        } else {
            // دگرگونی از ارسال به رکورد
            firstRotation = ObjectAnimator.ofFloat(sendButton, "rotation", 0f, -90f);
            firstRotation.setDuration(200);
            secondRotation = ObjectAnimator.ofFloat(recordButton, "rotation", 90f, 0f);
            secondRotation.setDuration(200);
        }

        // اضافه کردن listener برای مدیریت وضعیت بعد از اتمام انیمیشن
        firstRotation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isSend) {
                    recordButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    recordButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }
            }
        });

        // ترکیب و اجرای انیمیشن‌ها
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(firstRotation, secondRotation);
        animatorSet.start();
    }
    /**
     * Sends a message from the main input, from the image dialog's caption field, or with a null
     * input for voice. The request is queued first. Then sendInfoToServer gets the text, a local
     * timestamp and type 1, is added to the list with the current reply, and is replaced by a
     * fresh item. Whatever happens, the given input is cleared at the end, including when blocked.
     */
    private void sendMessageInfo(EditText dialog_et_message_input,Object attachment) throws ParseException {
        // Until the first page has built the list there is nowhere to show the message.
        if (adapter == null)
            return;
        String inputText = "";
        if (dialog_et_message_input != null)
            inputText = dialog_et_message_input.getText().toString().trim();

        // برای ورودی اصلی چت، ارسال متن خالی مجاز نیست
        if (dialog_et_message_input != null && dialog_et_message_input == cha_et_message_input) {
            if (inputText.isEmpty()) {
                // فقط در صورت خالی بودن متن اجازه خروج از تابع داده می‌شود
                return;
            }
        }

        // بررسی وضعیت ارتباط
        if (blockedMe) {
            // نمایش پیام مربوط به بلاک شدن
            Snackbar snackbar = Snackbar.make(rootView, getString(R.string.you_have_been_blocked_by_this_contact), Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {
            // غیرفعال کردن تعاملات
            setInteractionEnabled(false);

            if (attachment!=null) {
                sendMessage(inputText, attachment);
            }
            else
            {
                sendMessage(inputText, null);
            }

            sendInfoToServer.content = inputText;
            // The device clock gives the local time, in the same pattern formatTime and
            // formatDateTime parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateTime = sdf.format(new Date());
            sendInfoToServer.createdAt = currentDateTime;
            sendInfoToServer.type = 1;

            adapter.addMessageWithDateCheck(sendInfoToServer,SelectMessageForReplied, false);
            // The next message starts from a fresh item, whatever becomes of this one.
            sendInfoToServer = new ChatItem();
            // اسکرول به آخرین پیام در RecyclerView
            cha_rv_message_list.scrollToPosition(0);
            // Only the reply bar is hidden here. The selection itself is reset by the send
            // request's listeners.
            reply_view.setVisibility(View.GONE);
        }

        // پاک کردن محتوای ورودی پس از ارسال
        if (dialog_et_message_input != null)
            dialog_et_message_input.setText("");
    }

    /**
     * Marks a message as the one being answered. Its text is used as the preview, or a placeholder
     * when it holds only audio or an image. The name shown is username when the message is the
     * current user's own, and username_reply otherwise. The keyboard is requested 100 ms later,
     * once the input has focus.
     */
    private void clickForReply(ChatItem chatItem,String username_reply,String username) {
        SelectMessageForReplied.id=chatItem.id;
        SelectMessageForReplied.userId=chatItem.userId;
        if(Helper.checkString(chatItem.content))
        {
            SelectMessageForReplied.content=chatItem.content;
        }
        else if (chatItem.media!=null && Helper.checkString(chatItem.media.mediaUrl))
        {
            // The placeholder is chosen by the media type's prefix, for example "audio/aac" gives
            // the audio text and "image/jpeg" gives the image text.
            if (chatItem.media.mediaType.startsWith("audio"))
            {
                SelectMessageForReplied.content = getString(R.string.audio_file);
            }
            else if (chatItem.media.mediaType.startsWith("image"))
            {
                SelectMessageForReplied.content = getString(R.string.image);
            }

        }
        else
        {
            SelectMessageForReplied.content=chatItem.content;
        }
        reply_view.setVisibility(View.VISIBLE);
        text_reply.setText(SelectMessageForReplied.content);

        if (SelectMessageForReplied.userId==Integer.parseInt(session.getUserId()))
        {
            SelectMessageForReplied.userName=username;
            user_name_reply.setText(username);
        }
        else
        {
            SelectMessageForReplied.userName=username_reply;
            user_name_reply.setText(username_reply);
        }
        sendInfoToServer.messageReplied=SelectMessageForReplied;
        cha_et_message_input.requestFocus();
        cha_et_message_input.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(cha_et_message_input, InputMethodManager.SHOW_IMPLICIT);
        }, 100);
    }

    /**
     * Limits images to 2 * 1024 * 1024 = 2,097,152 bytes. A URI is read to its end to count its
     * bytes, and a read error returns false. A bitmap is measured as JPEG at quality 70, the same
     * encoding the upload uses. Example: 2,097,152 bytes passes and 2,097,153 fails. Other types
     * return false.
     */
    private boolean isImageSizeValid(Object image) {
        if (image instanceof Uri) {
            try {
                InputStream inputStream = getContentResolver().openInputStream((Uri) image);
                long sizeInBytes = ByteStreams.exhaust(inputStream);
                inputStream.close();
                return sizeInBytes <= 2 * 1024 * 1024;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else if (image instanceof Bitmap) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ((Bitmap) image).compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
            return outputStream.toByteArray().length <= 2 * 1024 * 1024;
        }
        return false;
    }

    private byte[] getFileDataFromPath(String path) throws IOException {
        File file = new File(path);
        FileInputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        inputStream.close();
        return byteBuffer.toByteArray();
    }

    /**
     * Keeps only the hour and minute of a "yyyy-MM-dd HH:mm:ss" string. An input whose time part
     * is 14:05:09 returns "14:05". Text that does not match the pattern throws ParseException.
     */
    private String formatTime(String dateString) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = inputFormat.parse(dateString);
        // return the time part only
        SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return timeOnlyFormat.format(date);
    }

    /**
     * Parses and reformats with the same pattern. This checks the string and normalises its
     * fields: the default lenient parse rolls an hour of 25 over to 01 of the next day.
     */
    private String formatDateTime(String dateString) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = inputFormat.parse(dateString);
        // return the date and time
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return outputFormat.format(date);
    }
    /**
     * Enables or disables the attach icon, the record button and the text input, by looking up
     * their ids. Disabled views are dimmed to half opacity.
     */
    private void setInteractionEnabled(boolean enable) {
        findViewById(R.id.cha_iv_attach).setEnabled(enable);
        findViewById(R.id.cha_record_button).setEnabled(enable);
        findViewById(R.id.cha_et_message_input).setEnabled(enable);

        // تغییر شفافیت برای بصری کردن وضعیت
        if (!enable) {
            findViewById(R.id.cha_iv_attach).setAlpha(0.5f);
            findViewById(R.id.cha_record_button).setAlpha(0.5f);
            findViewById(R.id.cha_et_message_input).setAlpha(0.5f);
        } else {
            findViewById(R.id.cha_iv_attach).setAlpha(1.0f);
            findViewById(R.id.cha_record_button).setAlpha(1.0f);
            findViewById(R.id.cha_et_message_input).setAlpha(1.0f);
        }
    }
    @Override
    public void onMessageReceived(ChatItem item) {
            // Marks the message as received. It is put at the front of allItem, as the newest, and
            // added to the adapter before the list scrolls to it.
            item.type=2;
            allItem.add(0, item);
        try {
            adapter.addMessageWithDateCheck(item,item.messageReplied, false);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        cha_rv_message_list.scrollToPosition(0);
    }
    private void setLottieAnimation() {
        // نمایش Lottie
        cha_lav_empty_chat.setVisibility(View.VISIBLE);
        cha_lav_empty_chat.setAnimation("first_data/f0");
        cha_lav_empty_chat.playAnimation();
        cha_lav_empty_chat.setRepeatCount(LottieDrawable.INFINITE); // پخش بی‌نهایت
    }
    @Override
    public void onMessageDelete(int deletedId) {
        allItem.remove(findItem(deletedId));
        if (Helper.checkArrayList(messageLists)) {
            for (int i = 0; i < messageLists.size(); i++) {
                if (messageLists.get(i).id == deletedId) {

                    // حذف آیتم از لیست
                    messageLists.remove(i);

                    // اطلاع‌رسانی به ریسایکلر ویو
                    adapter.notifyItemRemoved(i);
                    return; // پس از یافتن و حذف، از حلقه خارج شوید
                }
            }
        }
    }

    /**
     * The message in allItem with this id, or null.
     */
    private ChatItem findItem(int id) {
        for (ChatItem item : allItem) {
            if (item.id == id)
                return item;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        if (chatId!=0) {
            SeenMessage(chatId);
            Helper.saveTokenToSharedPreferences(ActivityChat.this, "a3", String.valueOf(chatId));
        }
        ActivityChat.this.finish();
        super.onBackPressed();

    }
}
