/*
 * Base class for the app's screens. Before any view exists it switches resources to English or
 * Persian, chosen by a string resource. On create it locks the screen to portrait, paints the
 * status bar black and opens a Session, which supplies colours, logo and toolbar style. Between
 * onResume and onPause it listens for the app's NOTIFY broadcast: new-message events become in-app
 * banners, fragment callbacks or chat-listener calls, and delete events become
 * MessageDeleteListener calls. searchSetup puts one of three toolbar layouts into R.id.toolbar_ll
 * and wires an expandable search box that opens SearchActivity, which onBackPressed closes first,
 * while showLoading, showError and dismissAll switch the shared loading and error panels.
 */
package com.sytelor.app.charsoogh.activity;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.tapadoo.alerter.OnShowAlertListener;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.model.ChatItem;
import com.sytelor.app.charsoogh.model.ChatList;
import com.sytelor.app.charsoogh.model.NotificationMessage;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate and read by searchSetup, showLoading, showError and the toolbar code for
     * the primary colour, logo and toolbar style, so none of these can run before onCreate.
     */
    public Session session;
    /**
     * The toolbar view that the latest searchSetup call inflated; it stays null until then, which
     * is why onBackPressed checks it.
     */
    View toolbar;
    /**
     * This class only reads this field: when no chat is open, a fragment held here that implements
     * NotificationListener is told of each new message.
     */
    protected Fragment currentFragmentBase;
    /**
     * True while the search card is shown; the search icon's click handler and onBackPressed flip
     * it back.
     */
    public boolean isOpenSearch = false;
    /**
     * Only one listener is held; each setOnMessageReceivedListener call replaces the previous one,
     * and null turns delivery off.
     */
    private OnMessageReceivedListener messageReceivedListener;
    /**
     * One receiver instance is registered in every onResume and unregistered in every onPause, so
     * those two calls must stay paired.
     */
    public BroadcastReceiver broadcastReceiverPari = new BroadcastReceiverPari();

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so wrapping the context here makes every later
        // resource lookup and layout inflation use the chosen locale.
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    /**
     * The value of R.string.default_lang decides the locale: "en" in any case gives English and
     * any other value gives Persian ("fa"). Locale.setDefault also changes the JVM-wide default
     * that formatting calls use.
     */
    private Context updateBaseContextLocale(Context context) {
        Locale defaultLocale;

        if (context.getResources().getString(R.string.default_lang).equalsIgnoreCase("en")) {
            defaultLocale = Locale.ENGLISH;
        } else {
            defaultLocale = new Locale("fa");
        }

        Locale.setDefault(defaultLocale);

        // Only API levels above 24 get a new configuration context; API 24 itself and older
        // versions take the legacy path that changes resources in place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, defaultLocale);
        } else {
            return updateResourcesLocaleLegacy(context, defaultLocale);
        }
    }

    private Context updateResourcesLocale(Context context, Locale locale) {
        // Copying the configuration leaves the incoming context unchanged;
        // createConfigurationContext returns a new context whose resources resolve in the given
        // locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Changes the Resources object of the given context in place and returns that same context,
     * because updateConfiguration has no separate context to return.
     */
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        session = new Session(this);
        Window window = this.getWindow();
        // setStatusBarColor only takes effect when the window draws its own system bar backgrounds
        // and the translucent status flag is off, so both flag changes must come before the
        // colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
    }

    public void setOnMessageReceivedListener(OnMessageReceivedListener listener) {
        this.messageReceivedListener = listener;
    }

    /**
     * Does nothing when no listener is set. The receiver calls this only inside ActivityChat, when
     * the incoming chat is the one already open.
     */
    protected void notifyMessageReceived(ChatItem chatItem) {
        if (messageReceivedListener != null) {
            messageReceivedListener.onMessageReceived(chatItem);
        }
    }

    /**
     * On a delete event the receiver casts any ActivityChat to this interface, so ActivityChat has
     * to implement it or the cast throws ClassCastException.
     */
    public interface MessageDeleteListener {
        void onMessageDelete(int messageId);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(ChatItem chatItem);
    }

    /**
     * An inner, non-static class, so it can reach the activity's fields, its fragment and its
     * listener.
     */
    public class BroadcastReceiverPari extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction() != null) {
                Bundle bundle = intent.getExtras();
                // Only the app's NOTIFY action is handled. The "p4" extra selects the event, "p3"
                // carries the NotificationMessage for a new message and "p5" carries the id of a
                // deleted message.
                if (intent.getAction().equals("com.sytelor.app.charsoogh.NOTIFY")) {
                    if (bundle != null) {
                        String type = bundle.getString("p4");
                        if (type.equals("application_create_message")) {
                            NotificationMessage notificationMessage = (NotificationMessage) bundle.getSerializable("p3");
                            // A value of -1 means no chat is open, so the user sees a banner and
                            // any current fragment is told. If another chat is open, only a banner
                            // appears. If the same chat is open in ActivityChat, the message goes
                            // straight to the listener with no banner. For example, with chat 12
                            // open, a message for chat 12 reaches the listener and one for chat 7
                            // shows a banner.
                            if (General.notificationChatId == -1) {
                                ShowInternalNotification(notificationMessage.chatItem);
                                if (currentFragmentBase instanceof NotificationListener) {
                                    ((NotificationListener) currentFragmentBase)
                                            .onNotificationReceived(notificationMessage.chatItem);
                                }
                            } else if (General.notificationChatId !=
                                    notificationMessage.chatItem.id) {
                                ShowInternalNotification(notificationMessage.chatItem);
                            } else if (BaseActivity.this instanceof ActivityChat) {
                                notifyMessageReceived(notificationMessage.messageItem);
                            }
                        } else if (type.equals("application_delete_message")) {
                            // The id arrives as a string and Integer.parseInt converts it; text
                            // that is not a number throws NumberFormatException on the main
                            // thread.
                            String messageId = bundle.getString("p5");
                            // Only ActivityChat reacts to a deletion; other screens ignore the
                            // event.
                            if (BaseActivity.this instanceof ActivityChat) {
                                ((MessageDeleteListener) BaseActivity.this)
                                        .onMessageDelete(Integer.parseInt(messageId));
                            }
                        }
                    } else {
                        // A NOTIFY intent that arrives with no extras only shows this toast.
                        Toast.makeText(context, "error load notif", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter holds the NOTIFY action alone. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from within this app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sytelor.app.charsoogh.NOTIFY");
        ContextCompat.registerReceiver(this, broadcastReceiverPari,
                intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Call this after setContentView with a layout that contains R.id.toolbar_ll, or addView fails
     * on a null container. "material" is matched with case, "sharp" without case, and any other
     * style falls through to the final toolbar layout. Each call inflates a new toolbar and
     * replaces the previous one.
     */
    public void searchSetup(Context ctx, String title, String subTitle) {
        if (session.getToolbarStyle().equals("material")) {
            // Inflating with a null parent ignores the root's layout_ attributes; toolbar_ll
            // supplies default layout params when the view is added.
            toolbar = LayoutInflater.from(ctx).inflate(R.layout.material_toolbar, null, false);
            // If the inflated layout has no search_iv, the search icon, colours, logo and keyboard
            // wiring are all skipped.
            if (toolbar.findViewById(R.id.search_iv) != null) {
                toolbar.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageView searchIV = toolbar.findViewById(R.id.search_iv);

                        // Opening slides the card in over 300 ms and makes it visible when the
                        // animation starts, so it does not flash before the slide. Closing hides
                        // it at once, with no animation.
                        if (!isOpenSearch) {
                            isOpenSearch = true;

                            // By the time anyone can click, the toolbar is already attached under
                            // toolbar_ll, so the activity-wide findViewById reaches the card
                            // inside it.
                            YoYo.with(Techniques.SlideInDown)
                                    .repeat(0)
                                    .duration(300)
                                    .onStart(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            toolbar.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .playOn(findViewById(R.id.card_search));

                            searchIV.setImageResource(R.drawable.ic_close2);

                            // The search button's listener is set again on every opening and
                            // replaces the one before, so only one handler is ever attached.
                            toolbar.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditText edt = toolbar.findViewById(R.id.search_edt);
                                    // The raw text goes out as the "term" extra, even when it is
                                    // empty.
                                    Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                                    intSearch.putExtra("term", edt.getText().toString());
                                    startActivity(intSearch);
                                }
                            });
                        } else {
                            toolbar.findViewById(R.id.card_search).setVisibility(View.GONE);
                            isOpenSearch = false;
                            searchIV.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });

                ((ImageView) toolbar.findViewById(R.id.search_iv)).setColorFilter(Color.parseColor("#ffffff"));
                ((LinearLayout) toolbar.findViewById(R.id.toolbar_main)).setBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
                ((CardView) toolbar.findViewById(R.id.goForSearch)).setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));

                ImageView logo = toolbar.findViewById(R.id.logo_toolbar);

                // override(150) makes Glide decode the logo at 150 × 150 pixels before scaling it
                // into the ImageView.
                Glide.with(this).load(session.getAppLogo()).apply(new RequestOptions().override(150)).into(logo);

                EditText edt = toolbar.findViewById(R.id.search_edt);
                edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Only the keyboard's search action starts a search, in the same way as
                        // the search button. Returning true consumes that action; returning false
                        // lets any other action keep its default behaviour.
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                            intSearch.putExtra("term", edt.getText().toString());
                            startActivity(intSearch);
                            return true;
                        }
                        return false;
                    }
                });
            }

            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            // Removing the old children keeps repeated calls from stacking toolbars on top of each
            // other.
            if (toolbarLL.getChildCount() > 0) {
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbar, 0);

            // A null title keeps the layout's own text. A non-null title needs a non-null
            // subTitle, because its length is read; an empty subtitle hides the subtitle line.
            if (title != null) {
                TextView titleTV = toolbar.findViewById(R.id.title_tv);
                TextView subTitleTV = toolbar.findViewById(R.id.subtitle_tv);

                titleTV.setText(title);

                if (subTitle.length() > 0) {
                    subTitleTV.setText(subTitle);
                } else {
                    subTitleTV.setVisibility(View.GONE);
                }
            }

            if (toolbar != null) {
                // inv_tool is an optional spacer. Its height can only match the toolbar after the
                // first layout pass, since getHeight is 0 before that. The listener removes
                // itself, so it runs once; for example, a toolbar 168 px tall gives a spacer of
                // 168 px.
                if (findViewById(R.id.inv_tool) != null) {
                    toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View view = findViewById(R.id.inv_tool);
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = toolbar.getHeight();
                            view.setLayoutParams(params);
                            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        } else if (session.getToolbarStyle().equalsIgnoreCase("sharp")) {
            // The sharp style uses a white bar with a search icon and title in the primary colour
            // and a black city icon and name.
            toolbar = LayoutInflater.from(ctx).inflate(R.layout.toolbar_sharp, null, false);
            if (toolbar.findViewById(R.id.search_iv) != null) {
                toolbar.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageView searchIV = toolbar.findViewById(R.id.search_iv);

                        if (!isOpenSearch) {
                            isOpenSearch = true;

                            YoYo.with(Techniques.SlideInDown)
                                    .repeat(0)
                                    .duration(300)
                                    .onStart(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            toolbar.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .playOn(findViewById(R.id.card_search));

                            searchIV.setImageResource(R.drawable.ic_close2);

                            toolbar.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditText edt = toolbar.findViewById(R.id.search_edt);
                                    Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                                    intSearch.putExtra("term", edt.getText().toString());
                                    startActivity(intSearch);
                                }
                            });
                        } else {
                            toolbar.findViewById(R.id.card_search).setVisibility(View.GONE);
                            isOpenSearch = false;
                            searchIV.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });

                // If toolbar_main is absent or is not a LinearLayout, the exception is ignored and
                // the bar keeps the background it was inflated with.
                try {
                    ((LinearLayout) toolbar.findViewById(R.id.toolbar_main)).setBackgroundColor(Color.parseColor("#ffffff"));
                } catch (Exception e) {
                }

                ((ImageView) toolbar.findViewById(R.id.search_iv)).setColorFilter(Color.parseColor("#" + session.getPrimaryColor()));
                ((ImageView) toolbar.findViewById(R.id.city_iv)).setColorFilter(Color.BLACK);
                ((TextView) toolbar.findViewById(R.id.city_name_tv)).setTextColor(Color.BLACK);
                ((CardView) toolbar.findViewById(R.id.goForSearch)).setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));

                ImageView logo = toolbar.findViewById(R.id.logo_toolbar);

                // As in the material branch, the logo is decoded at 150 pixels.
                Glide.with(this).load(session.getAppLogo()).apply(new RequestOptions().override(150)).into(logo);

                EditText edt = toolbar.findViewById(R.id.search_edt);
                edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                            intSearch.putExtra("term", edt.getText().toString());
                            startActivity(intSearch);
                            return true;
                        }
                        return false;
                    }
                });
            }

            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            // As in the material branch, removing the old toolbar keeps repeated calls from
            // stacking.
            if (toolbarLL.getChildCount() > 0) {
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbar, 0);

            // This style sets only the title, in the primary colour, and leaves the subtitle
            // argument unused.
            if (title != null) {
                TextView titleTV = toolbar.findViewById(R.id.title_tv);
                titleTV.setText(title);
                titleTV.setTextColor(Color.parseColor("#" + session.getPrimaryColor()));
            }

            if (toolbar != null) {
                // As in the material branch, the spacer matches the toolbar's full height once.
                if (findViewById(R.id.inv_tool) != null) {
                    toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View view = findViewById(R.id.inv_tool);
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            params.height = toolbar.getHeight();
                            view.setLayoutParams(params);
                            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        } else {
            // The default style loads no logo. It tints the search icon, city icon, city name and
            // search button with the primary colour.
            toolbar = LayoutInflater.from(ctx).inflate(R.layout.final_toolbar, null, false);
            if (toolbar.findViewById(R.id.search_iv) != null) {
                toolbar.findViewById(R.id.search_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView searchIV = toolbar.findViewById(R.id.search_iv);

                        if (!isOpenSearch) {
                            isOpenSearch = true;

                            YoYo.with(Techniques.SlideInDown)
                                    .repeat(0)
                                    .duration(300)
                                    .onStart(new YoYo.AnimatorCallback() {
                                        @Override
                                        public void call(Animator animator) {
                                            toolbar.findViewById(R.id.card_search).setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .playOn(findViewById(R.id.card_search));

                            searchIV.setImageResource(R.drawable.ic_close2);

                            toolbar.findViewById(R.id.goForSearch).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditText edt = toolbar.findViewById(R.id.search_edt);
                                    Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                                    intSearch.putExtra("term", edt.getText().toString());
                                    startActivity(intSearch);
                                }
                            });
                        } else {
                            toolbar.findViewById(R.id.card_search).setVisibility(View.GONE);
                            isOpenSearch = false;
                            searchIV.setImageResource(R.drawable.thick_search_iv);
                        }
                    }
                });

                ((ImageView) toolbar.findViewById(R.id.search_iv))
                        .setColorFilter(Color.parseColor("#" + session.getPrimaryColor()));
                ((ImageView) toolbar.findViewById(R.id.city_iv))
                        .setColorFilter(Color.parseColor("#" + session.getPrimaryColor()));
                ((TextView) toolbar.findViewById(R.id.city_name_tv))
                        .setTextColor(Color.parseColor("#" + session.getPrimaryColor()));
                ((CardView) toolbar.findViewById(R.id.goForSearch))
                        .setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));

                EditText edt = toolbar.findViewById(R.id.search_edt);
                edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            Intent intSearch = new Intent(BaseActivity.this, SearchActivity.class);
                            intSearch.putExtra("term", edt.getText().toString());
                            startActivity(intSearch);
                            return true;
                        }
                        return false;
                    }
                });
            }

            // The secondary bar is optional in this layout and is coloured only when present.
            if (toolbar.findViewById(R.id.secondaryToolbar) != null) {
                ((LinearLayout) toolbar.findViewById(R.id.secondaryToolbar))
                        .setBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
            }

            LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
            // As in the other branches, removing the old toolbar keeps repeated calls from
            // stacking.
            if (toolbarLL.getChildCount() > 0) {
                toolbarLL.removeAllViews();
            }
            toolbarLL.addView(toolbar, 0);

            if (title != null) {
                TextView titleTV = toolbar.findViewById(R.id.title_tv);
                TextView subTitleTV = toolbar.findViewById(R.id.subtitle_tv);

                titleTV.setText(title);

                if (subTitle.length() > 0) {
                    subTitleTV.setText(subTitle);
                } else {
                    subTitleTV.setVisibility(View.GONE);
                }
            }

            if (toolbar != null) {
                if (findViewById(R.id.inv_tool) != null) {
                    toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View view = findViewById(R.id.inv_tool);
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            // This style makes the spacer 20 raw pixels shorter than the toolbar,
                            // not 20 dp: a toolbar 180 px tall gives a spacer of 160 px.
                            params.height = toolbar.getHeight() - 20;
                            view.setLayoutParams(params);
                            toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Call this only after searchSetup has added a toolbar with search_iv; otherwise the lookup
     * returns null and the call throws. The icon is hidden, disabled and made unclickable.
     */
    public void hideSearchButton() {
        LinearLayout toolbarLL = findViewById(R.id.toolbar_ll);
        toolbarLL.findViewById(R.id.search_iv).setVisibility(View.GONE);
        toolbarLL.findViewById(R.id.search_iv).setEnabled(false);
        toolbarLL.findViewById(R.id.search_iv).setClickable(false);
    }

    /**
     * Tints the spinner with the session's primary colour, then hides the error panel and shows
     * the loading panel. Any exception, such as a missing panel or a bad colour string, is
     * swallowed, so screens without these panels can still call it.
     */
    public void showLoading() {
        try {
            ProgressBar progressBar = findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#" + session.getPrimaryColor())));
                progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#" + session.getPrimaryColor())));
            }
            findViewById(R.id.error_ll).setVisibility(View.GONE);
            findViewById(R.id.loading_ll).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * Hides both panels. It also tolerates screens that lack them.
     */
    public void dismissAll() {
        try {
            findViewById(R.id.error_ll).setVisibility(View.GONE);
            findViewById(R.id.loading_ll).setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Each call replaces the retry listener. A retry tap runs the runnable without changing either
     * panel itself, so the runnable decides what the screen shows next.
     */
    public void showError(final Runnable runnable) {
        try {
            findViewById(R.id.error_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_ll).setVisibility(View.GONE);

            ((CardView) findViewById(R.id.retry)).setCardBackgroundColor(Color.parseColor("#" + session.getPrimaryColor()));
            findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runnable.run();
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // While the search card is open, the first back press only closes it; the next back press
        // runs the normal back handling.
        if (toolbar != null && isOpenSearch) {
            ((ImageView) toolbar.findViewById(R.id.search_iv)).setImageResource(R.drawable.search_ic);
            toolbar.findViewById(R.id.card_search).setVisibility(View.GONE);
            isOpenSearch = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tapping the footer finishes the activity. On screens without footerContainer, this does
     * nothing.
     */
    public void setupBackFooter() throws Exception {
        LinearLayout footerContainer = findViewById(R.id.footerContainer);
        if (footerContainer != null) {
            footerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * Shows a swipe-dismissable banner for 7000 ms. Prefixing "" turns a null sender name or
     * message content into the text "null" rather than throwing.
     */
    public void ShowInternalNotification(final ChatList message) {
        Alerter.create(BaseActivity.this)
                .setTitle("" + message.sender.name)
                .setText("" + message.lastMessage.content)
                .setDuration(7000)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.internal_notification_bg)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens ActivityChat, passing the chat id as "p0" and the post id as
                        // "p1", then hides the banner.
                        Intent intChat = new Intent(getApplicationContext(), ActivityChat.class);
                        intChat.putExtra("p0", message.id);
                        intChat.putExtra("p1", message.postId);
                        startActivity(intChat);
                        Alerter.hide();
                    }
                })
                .setOnShowListener(new OnShowAlertListener() {
                    @Override
                    public void onShow() {

                    }
                })
                .setOnHideListener(new OnHideAlertListener() {
                    @Override
                    public void onHide() {

                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Since the receiver is registered in every onResume, this unregisters it on each matching
        // pause, so no broadcast reaches a screen in the background.
        if (broadcastReceiverPari != null) {
            unregisterReceiver(broadcastReceiverPari);
        }
    }

    /**
     * Fragments held in currentFragmentBase implement this to learn of new messages while no chat
     * is open.
     */
    public interface NotificationListener {
        void onNotificationReceived(ChatList message);
    }
}
