/*
 * Runs the sign-up form: phone, email and password, with the email field and its title hidden when
 * the session's SMS panel setting is "without_email". A tap on the send card validates the fields
 * first and posts a "registerWithEmail" action only if validation passes. In that setting the
 * email sent is the phone number followed by "@" and the domain resource. On success the session
 * stores the phone, the returned userId and the email. The fragment then either just finishes the
 * host or opens MainActivity and finishes the host. The host must be a LoginActivity, whose
 * showLoading, dismissAll and fromActivity are used throughout.
 */
package com.sytelor.app.charsoogh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sytelor.app.charsoogh.R;
import com.sytelor.app.charsoogh.activity.ActivityPage;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.util.AllEnum;
import com.sytelor.app.charsoogh.util.Helper;
import com.sytelor.app.charsoogh.utils.General;
import com.sytelor.app.charsoogh.utils.Session;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
   EditText phone_et, pass_et, email_et;
   TextView rules_tv;
   CardView sendRegisterToServer;
   Session session;
   /**
    * Set in onActivityCreated. The click handlers and request callbacks call it, so they rely on
    * that step having run.
    */
   LoginActivity activity;
   TextView title_email;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The session is created first because the SMS panel setting is read below, before the view is
    // returned.
    session = new Session(getActivity());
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
    View v = LayoutInflater.from(getActivity()).inflate(R.layout.register_frag, container, false);
    phone_et = v.findViewById(R.id.phone_et);
    rules_tv = v.findViewById(R.id.rules_tv);
    email_et = v.findViewById(R.id.email_et);
    pass_et = v.findViewById(R.id.pass_et);
    title_email = v.findViewById(R.id.title_email);
    sendRegisterToServer = v.findViewById(R.id.sendRegisterToServer);

    if (session.getSmsPanel().equalsIgnoreCase("without_email")) {
      email_et.setVisibility(View.GONE);
      title_email.setVisibility(View.GONE);

    }

    return v;

  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // This cast throws a ClassCastException if the fragment is attached to any activity other than
    // LoginActivity.
    activity = (LoginActivity) getActivity();
    sendRegisterToServer.setCardBackgroundColor(Color.parseColor("#" + Session.getInstance(getActivity()).getPrimaryColor()));

    sendRegisterToServer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (validate()) {
          SendDataToServer();
        }
      }
    });
    rules_tv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), ActivityPage.class);
        intent.putExtra("title", getString(R.string.rules_and_regulation));
        // The rules page id comes from the session, and ActivityPage is opened with that id and a
        // localized title.
        intent.putExtra("pageId", new Session(getActivity()).getRulesID());

        startActivity(intent);
      }
    });
  }

  /**
   * Checks the rules in order and toasts only the first one that fails. The phone must start with
   * "0" and have at least 10 characters, so a ten-character value starting with 0 passes and a
   * nine-character one fails. The email is checked only when the email field is shown. The
   * password needs at least 6 characters, so "12345" fails and "123456" passes.
   */
  private boolean validate() {
    if (phone_et.getText().toString().startsWith("0") && phone_et.getText().toString().length() > 9) {

      if (session.getSmsPanel().equalsIgnoreCase("without_email")) {
        if (pass_et.getText().toString().length() > 5)
          return true;
        else {
          ToastText(getString(R.string.password_should_be_at_least_6));

          return false;
        }
      } else if (isValidEmail(email_et.getText().toString())) {
        if (pass_et.getText().toString().length() > 5)
          return true;
        else {
          ToastText(getString(R.string.password_should_be_at_least_6));

          return false;
        }
      } else {
        ToastText(getString(R.string.wrong_email));
        return false;
      }
    } else {
      ToastText(getString(R.string.wrong_number_notice));
      return false;
    }
  }

  /**
   * Null or empty input returns false before the pattern is tried. Any other input must fully
   * match Android's EMAIL_ADDRESS pattern.
   */
  public static boolean isValidEmail(CharSequence target) {
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
  }

  /**
   * Hides the soft keyboard first so the toast is not covered by it. When nothing has focus, a new
   * unattached View is used, and its window token is then null. Any failure while hiding is
   * ignored, and the toast is still shown.
   */
  private void ToastText(String s) {
    try {
      InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      View currentFocusedView = getActivity().getCurrentFocus();
      if (currentFocusedView == null) {
        currentFocusedView = new View(getActivity());
      }
      inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    } catch (Exception e) {
    }
    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
  }

  private void SendDataToServer() {
    // The loading state comes from the host activity. Both the response path and the error path
    // call its dismissAll.
    activity.showLoading();
    // The session keeps the address that is sent: without an email field, the one made from the
    // phone.
    final String email = session.getSmsPanel().equalsIgnoreCase("without_email") ? phone_et.getText().toString() + "@" + getString(R.string.domain) : email_et.getText().toString();
    StringRequest stringRequest = new StringRequest(Request.Method.POST,
      General.getInstance().getSiteUrl(),
      new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
          activity.dismissAll();
          try {
            JSONObject jsonObject = new JSONObject(s);
            // A "state" of "false", in any letter case, shows the server's "msg" as a toast and
            // leaves the form open. Any other value is treated as success.
            if (jsonObject.get("state").toString().equalsIgnoreCase("false"))
              ToastText(jsonObject.get("msg").toString());
            else {
              // Sign-up started from a single-advertise screen writes the session and just closes
              // back to it.
              if (Helper.checkString(activity.fromActivity)) {
                if (activity.fromActivity.equals(AllEnum.TypeOfActivity.ActivitySingleAdvertise.name())) {
                  Session session = Session.getInstance(getActivity());
                  session.setUserNumber(phone_et.getText().toString());
                  // The userId returned by the server is stored as the session's login value.
                  session.setLogin(jsonObject.get("userId").toString());
                  session.setUserEmail(email);
                  activity.finish();
                } else {
                  ToastText(getString(R.string.registered_successfully));

                  // Stores the phone, the returned userId as the login and the sent email, then
                  // opens MainActivity and closes the login screen.
                  Session session = Session.getInstance(getActivity());
                  session.setUserNumber(phone_et.getText().toString());
                  session.setLogin(jsonObject.get("userId").toString());
                  session.setUserEmail(email);

                  Intent i = new Intent(getActivity(), MainActivity.class);
                  startActivity(i);
                  activity.finish();
                }
              } else {
                ToastText(getString(R.string.registered_successfully));

                Session session = Session.getInstance(getActivity());
                session.setUserNumber(phone_et.getText().toString());
                session.setLogin(jsonObject.get("userId").toString());
                session.setUserEmail(email);

                Intent i = new Intent(getActivity(), MainActivity.class);
                startActivity(i);
                activity.finish();


              }
            }
          } catch (Exception e) {
            e.printStackTrace();
            ToastText(getString(R.string.connection_problem));

          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          ToastText(getString(R.string.connection_problem));
          activity.dismissAll();
        }
      }) {
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> map = new HashMap<>();
        map.put("action", "registerWithEmail");
        // Builds the same email value as the one computed at the start of this method, so the
        // server and the session receive the same address.
        if (session.getSmsPanel().equalsIgnoreCase("without_email")) {
          map.put("email", phone_et.getText().toString() + "@" + getActivity().getString(R.string.domain));

        } else {
          map.put("email", email_et.getText().toString());
        }
        map.put("phone", phone_et.getText().toString());
        map.put("password", pass_et.getText().toString());

        return map;
      }
    };
    stringRequest.setShouldCache(false);
    // A retry count below zero makes Volley's DefaultRetryPolicy refuse at its first retry check,
    // so the registration POST is not resent.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    General.getInstance().addToRequestQueue(stringRequest);
  }
}
