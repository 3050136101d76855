package com.sytelor.app.charsoogh.fragment;

import static com.sytelor.app.charsoogh.util.Helper.checkArrayList;
import static com.sytelor.app.charsoogh.util.Helper.checkString;
import static com.sytelor.app.charsoogh.util.Helper.getTokenFromSharedPreferences;
import static com.sytelor.app.charsoogh.util.Helper.saveTokenToSharedPreferences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.widget.PullRefreshLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.paginate.Paginate;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivityChat;
import com.sytelor.app.charsoogh.activity.BaseActivity;
import com.sytelor.app.charsoogh.adapters.ChatListAdapter;
import com.sytelor.app.charsoogh.model.ChatList;
import com.sytelor.app.charsoogh.model.GetChatList;
import com.sytelor.app.charsoogh.model.Status;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class ChatListFragment extends Fragment implements BaseActivity.NotificationListener{

    public ChatListAdapter adapter;
    RecyclerView recyclerView;
    Session session;
    LinearLayout error_ll, loading_ll, ll_access_notification;
    CardView retry;
    ProgressBar progressBar;
    String title;
    View ll_no_item;
    private Paginate paginate;
    private boolean isLoadingInProgress = false, loadEnded = false;
    private int defPage = 0;
    PullRefreshLayout swipeRefreshLayout;
    ChipGroup chipGroup;
    Chip chipUnread;
    TextView tv_not_chat;
    ImageView iv_alert;

    public ArrayList<ChatList> dataLast = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getResources().getString(R.string.default_lang).equalsIgnoreCase("en")) {

            Configuration configuration = getResources().getConfiguration();
            configuration.setLayoutDirection(Locale.ENGLISH);
            configuration.setLocale(Locale.ENGLISH);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        } else {

            Configuration configuration = getResources().getConfiguration();
            configuration.setLayoutDirection(new Locale("fa"));
            configuration.setLocale(new Locale("fa"));
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }

        View v = inflater.inflate(R.layout.chat_list_fragment, container, false);

        recyclerView = v.findViewById(R.id.recycler_main);
        error_ll = v.findViewById(R.id.error_ll);
        loading_ll = v.findViewById(R.id.loading_ll);
        progressBar = v.findViewById(R.id.progressBar);
        retry = v.findViewById(R.id.retry);
        ll_no_item = v.findViewById(R.id.ll_no_item);
        ll_access_notification = v.findViewById(R.id.ll_access_notification);
        iv_alert = v.findViewById(R.id.iv_alert);
        ll_access_notification.setVisibility(View.GONE);
        chipGroup = v.findViewById(R.id.chipGroup);
        chipUnread = v.findViewById(R.id.chipUnread);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        tv_not_chat = v.findViewById(R.id.tv_not_chat);

        ll_access_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationAlert(v.getContext());
            }
        });

        chipUnread.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (checkArrayList(dataLast))
                if (isChecked) {

                    filterUnreadChats();
                } else {

                    showAllChats();
                }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        openFragment();
    }

    @Override
    public void setInitialSavedState(@Nullable SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            General.notificationChatId = -1;
            defPage = 0;
            loadEnded = false;
            openFragment();
        }
    }

    private void openFragment() {
        session = new Session(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                defPage = 0;
                getDataFromWebRefresh(defPage);
            }
        });
        getDataFromWeb(defPage);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean refreshChats = Boolean.parseBoolean(getTokenFromSharedPreferences(getActivity(), "a2"));
        String savedChatId = getTokenFromSharedPreferences(getActivity(), "a3");
        int rChatId = 0;
        if (checkString(savedChatId))
            rChatId = Integer.parseInt(savedChatId);
        if (refreshChats) {
            defPage = 0;
            getDataFromWebRefresh(defPage);
        } else {
            if (rChatId != 0 && checkArrayList(dataLast)) {
                for (int i = 0; i < dataLast.size(); i++) {
                    if (dataLast.get(i).id == rChatId) {
                        dataLast.get(i).unreadCount = 0;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        saveTokenToSharedPreferences(getActivity(), "a3", "");
        saveTokenToSharedPreferences(getActivity(), "a2", "false");
        General.notificationChatId = -1;
        checkNotificationAccess(getActivity());
    }

    void getDataFromWebRefresh(int page) {
        isLoadingInProgress = true;
        loadEnded = false;
        swipeRefreshLayout.setRefreshing(true);
        StringRequest jsonObjectRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoadingInProgress = false;
                        swipeRefreshLayout.setRefreshing(false);
                        GetChatList data = null;
                        try {
                            data = Helper.gsonCustom().fromJson(response, GetChatList.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (data != null && checkArrayList(data.chatLists)) {
                            dataLast = new ArrayList<>();
                            if (adapter != null)
                                adapter.clear();
                            makePaginate(dataLast = data.chatLists);
                            tv_not_chat.setVisibility(View.GONE);
                        } else
                            tv_not_chat.setVisibility(View.VISIBLE);
                        try {
                            if (adapter != null)
                                adapter.reload(dataLast);
                            if (chipUnread.isChecked())
                                filterUnreadChats();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (checkArrayList(dataLast) && dataLast.size() < 20) {
                            paginate.setHasMoreDataToLoad(false);
                            loadEnded = true;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("aaaa", error.toString());
                        isLoadingInProgress = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getUserChats");
                params.put("page", page + "");
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void getDataFromWeb(int page) {
        if (page == 0) showLoading();
        isLoadingInProgress = true;
        saveTokenToSharedPreferences(getActivity(), "a2", "false");
        StringRequest jsonObjectRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        isLoadingInProgress = false;
                        dismissAll();
                        GetChatList data = null;
                        try {
                            data = Helper.gsonCustom().fromJson(response, GetChatList.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A reply that is not a chat list fails like a network error.
                        if (data == null || data.chatLists == null) {
                            if (page == 0)
                                showError(new Runnable() {
                                    @Override
                                    public void run() {
                                        getDataFromWeb(page);
                                    }
                                });
                            else
                                defPage--;
                            return;
                        }
                        if (data != null && checkArrayList(data.chatLists)) {
                            tv_not_chat.setVisibility(View.GONE);
                            Log.i("ppppppppppppp", "" + dataLast.size());
                        } else if (page == 0)
                            tv_not_chat.setVisibility(View.VISIBLE);
                        if (page == 0)
                            makePaginate(dataLast = data.chatLists);
                        else if (chipUnread.isChecked()) {
                            dataLast.addAll(data.chatLists);
                            filterUnreadChats();
                        } else {
                            try {
                                adapter.add(data.chatLists);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (data.chatLists.size() < 20) {
                            paginate.setHasMoreDataToLoad(false);
                            loadEnded = true;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoadingInProgress = false;
                        // A later page that fails is asked for again at the next scroll to the end.
                        if (page == 0)
                            showError(new Runnable() {
                                @Override
                                public void run() {
                                    getDataFromWeb(page);
                                }
                            });
                        else
                            defPage--;
                        Log.e("aaaa", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "getUserChats");
                params.put("page", page + "");
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        General.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void makePaginate(ArrayList<ChatList> chatArrayList) {

        Paginate.Callbacks callbacks = new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                defPage++;
                isLoadingInProgress = true;
                getDataFromWeb(defPage);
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

        if (paginate != null) paginate.unbind();
        if (recyclerView.getAdapter() != null)
            recyclerView.setAdapter(null);
        adapter = new ChatListAdapter(getActivity(),
                chatArrayList,
                new ChatListAdapter.ViewHolderClicks() {

                    @Override
                    public void onClickDeleteChat(ChatList chat, int pos) {
                        ShowDeleteChatDialog(getActivity(), chat.id, pos);
                    }

                    @Override
                    public void onClickBlockChat(ChatList chat, int pos) {
                        ShowBlockChatDialog(getActivity(), chat.reciver.id, chat.id, pos);
                    }

                    @Override
                    public void onClickGoToChat(ChatList chat, int pos) {
                        Intent intent = new Intent(getActivity(), ActivityChat.class);
                        intent.putExtra("p0", chat.id);
                        intent.putExtra("p1", chat.postId);
                        getActivity().startActivity(intent);
                    }
                });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        paginate = Paginate.with(recyclerView, callbacks)
                .setLoadingTriggerThreshold(1)
                .addLoadingListItem(true)
                .build();
        if (dataLast.size() == 0) {
            paginate.unbind();
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else recyclerView.setVisibility(View.VISIBLE);
    }


    public void showLoading() {
        try {
            error_ll.setVisibility(View.GONE);
            loading_ll.setVisibility(View.VISIBLE);
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#" + session.getPrimaryColor())));
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + session.getPrimaryColor())));
        } catch (Exception ignored) {
        }
    }

    public void dismissAll() {
        try {
            error_ll.setVisibility(View.GONE);
            loading_ll.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    public void showError(Runnable runnable) {
        try {
            error_ll.setVisibility(View.VISIBLE);
            loading_ll.setVisibility(View.GONE);
            retry.setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runnable.run();
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void filterUnreadChats() {
        ArrayList<ChatList> filteredList = new ArrayList<>();
        for (ChatList chat : dataLast) {
            if (chat.unreadCount > 0) {
                filteredList.add(chat);
            }
        }
        adapter.updateData(filteredList);
    }

    private void showAllChats() {
        adapter.updateData(dataLast);
    }

    private void ShowDeleteChatDialog(Context context, int chatId, int position) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_normal);
        TextView title_tv = dialog.findViewById(R.id.title_tv), desc_tv = dialog.findViewById(R.id.desc_tv);
        title_tv.setText(context.getString(R.string.delete_chat));
        desc_tv.setText(context.getString(R.string.are_you_sure_delete_chat));
        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteChat(context, chatId, position);
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void ShowBlockChatDialog(Context context, int userId, int chatId, int position) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_normal);
        TextView title_tv = dialog.findViewById(R.id.title_tv), desc_tv = dialog.findViewById(R.id.desc_tv);
        title_tv.setText(context.getString(R.string.block_user));
        desc_tv.setText(context.getString(R.string.are_you_sure_block_user));
        dialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BlockUser(context, chatId, userId, position);
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void DeleteChat(Context context, int chatId, int position) {
        showLoading();
        StringRequest jsonObjectRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissAll();
                        Status data = null;
                        try {

                            data = Helper.gsonCustom().fromJson(response, Status.class);
                            if (data != null && data.status) {
                                dataLast.remove(findItemPositionById(chatId));
                                if (chipUnread.isChecked())
                                    filterUnreadChats();
                                else
                                    adapter.notifyItemRemoved(position);
                                Toast.makeText(context, context.getString(R.string.your_chat_deleted_successfully), Toast.LENGTH_SHORT).show();
                                if (dataLast.size() == 0) tv_not_chat.setVisibility(View.VISIBLE);
                            } else {
                                showError(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeleteChat(context, chatId, position);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(new Runnable() {
                                @Override
                                public void run() {
                                    DeleteChat(context, chatId, position);
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissAll();
                        showError(new Runnable() {
                            @Override
                            public void run() {
                                DeleteChat(context, chatId, position);
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "deleteChat");
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void BlockUser(Context context, int chatId, int userId, int position) {
        StringRequest jsonObjectRequest = new StringRequest(
                Request.Method.POST,
                General.getInstance().getSiteUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissAll();
                        Status data = null;
                        try {

                            data = Helper.gsonCustom().fromJson(response, Status.class);
                            if (data != null && data.status) {
                                dataLast.get(findItemPositionById(chatId)).blockStatus = true;
                                adapter.updateBlockUser(position);
                            } else {
                                showError(new Runnable() {
                                    @Override
                                    public void run() {
                                        BlockUser(context, chatId, userId, position);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(new Runnable() {
                                @Override
                                public void run() {
                                    BlockUser(context, chatId, userId, position);
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissAll();
                        showError(new Runnable() {
                            @Override
                            public void run() {
                                BlockUser(context, chatId, userId, position);
                            }
                        });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("action", "blockUser");
                params.put("blocked_user_id", String.valueOf(userId));
                params.put("chat_id", String.valueOf(chatId));
                params.put("user_id", session.getUserId());
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        General.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void checkNotificationAccess(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            ll_access_notification.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_animation);
            iv_alert.startAnimation(animation);
        } else {
            ll_access_notification.setVisibility(View.GONE);
            iv_alert.clearAnimation();
        }
    }

    private void showNotificationAlert(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.notification_access));
        builder.setMessage(context.getString(R.string.notifications_are_disabled_Please_enable_them_in_the_settings));
        builder.setNegativeButton(context.getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openNotificationSettings();
            }
        });
        builder.setPositiveButton(context.getString(R.string.cancel), null);
        builder.create().show();
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        startActivity(intent);
    }

    @Override
    public void onNotificationReceived(ChatList chat) {
        if (chat != null) {
            updateChatList(chat);
        }
    }

    private void updateChatList(ChatList newChat) {
        if (adapter == null || dataLast == null) return;
        recyclerView.setVisibility(View.VISIBLE);
        tv_not_chat.setVisibility(View.GONE);

        int existingChatIndex = findItemPositionById(newChat.id);
        if (existingChatIndex >= 0) {

            dataLast.remove(existingChatIndex);
            adapter.notifyItemRemoved(existingChatIndex);
        }

        dataLast.add(0, newChat);
        if (chipUnread.isChecked())
            filterUnreadChats();
        else
            adapter.notifyItemInserted(0);

    }

    private int findItemPositionById(int chatId) {
        for (int i = 0; i < dataLast.size(); i++) {
            if (dataLast.get(i).id == chatId) {
                return i;
            }
        }
        return -1;
    }

}
