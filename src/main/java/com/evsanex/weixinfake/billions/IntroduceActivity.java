/*
 * Shows the user's stored identity and lets them submit another identity to the server, sending
 * their own as introducer and the typed one as introducee. Two background tasks call server pages:
 * one submits the pair and maps the reply to a success view or a warning, the other asks whether
 * the user's identity is already recorded as an introducee. Results are saved as flags in the
 * SETTING preferences, so finished steps stay hidden on later visits without asking the server
 * again. Without a stored identity the screen closes immediately.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Util;

public class IntroduceActivity extends Activity implements TextWatcher, View.OnClickListener {
    public static final String IDENTITY = "identity";
    public static final String INTRODUCED = "introduced";
    public static final String INTRODUCEED = "introduceed";

    private TextView identity;
    private ViewGroup introducing;
    private EditText introducee;
    private ViewGroup introduceLoadingGroup;
    private Button introduceButton;
    private TextView warning;
    private TextView introducedMessage;
    private TextView introduceeMessage;
    private Button backButton;

    public IntroduceActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The identity must have been saved under IDENTITY earlier; if it is absent the activity
        // finishes before any layout is set.
        SharedPreferences settingSharedPreferences = getSharedPreferences(WeChatedActivity.SETTING, MODE_PRIVATE);
        String identityString = settingSharedPreferences.getString(IDENTITY, null);
        if (identityString != null) {
            setContentView(R.layout.introduce);
            introducing = (ViewGroup) findViewById(R.id.introducing);
            introducee = (EditText) findViewById(R.id.introducee);
            introducee.addTextChangedListener(this);
            introduceButton = (Button) findViewById(R.id.introduce_button);
            introduceButton.setOnClickListener(this);
            introduceLoadingGroup = (ViewGroup) findViewById(R.id.introduce_loading);
            introduceLoadingGroup.setVisibility(View.GONE);
            warning = (TextView) findViewById(R.id.warning);
            warning.setVisibility(View.GONE);
            identity = (TextView) findViewById(R.id.identity);
            identity.setText(identityString);
            introducedMessage = (TextView) findViewById(R.id.introduced);
            introducedMessage.setVisibility(View.GONE);
            introduceeMessage = (TextView) findViewById(R.id.introducee_message);
            backButton = (Button) findViewById(R.id.back);
            backButton.setOnClickListener(this);
            // website
            View slogan = findViewById(R.id.introduce_slogan);
            View website = findViewById(R.id.websiteAddress);
            String mode = Atmosphere.getMode();
            if (Atmosphere.WEBSITE.equals(mode)) {
                slogan.setVisibility(View.GONE);
                TextView websiteLinkTextView = (TextView) findViewById(R.id.websiteLink);
                String websiteLink = websiteLinkTextView.getText().toString();
                // The text becomes a clickable link only if it starts with "http" and ends with
                // ".php"; otherwise it stays plain text.
                if (websiteLink.startsWith("http") && websiteLink.endsWith(".php")) {
                    websiteLinkTextView.setText(Html.fromHtml("<a href=\"" + websiteLink + "\">" + websiteLink + "</a>"));
                    websiteLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else
                website.setVisibility(View.GONE);
            // The introducee check runs only while INTRODUCEED is unset, so once the server has
            // answered true it is not asked again.
            boolean introduced = settingSharedPreferences.getBoolean(INTRODUCED, false);
            if (introduced)
                showIntroduced();
            boolean introduceed = settingSharedPreferences.getBoolean(INTRODUCEED, false);
            if (introduceed)
                showIntroduceed();
            else
                new IntroduceeCheck().execute();
        } else
            finish();
    }

    @Override
    public void onClick(View view) {
        if (view == introduceButton) {
            String introduceeIdentity = introducee.getText().toString();
            // Whitespace-only input is ignored, but the untrimmed text is what gets sent; the
            // loading state locks the field until onPostExecute clears it.
            if (introduceeIdentity.trim().length() > 0) {
                new Introduce().execute(introduceeIdentity);
                introduceLoading(true);
            }
        } else if (view == backButton)
            finish();
    }

    /**
     * The loading state is read from the spinner group's visibility rather than from a separate
     * flag.
     */
    private boolean introduceLoading() {
        return introduceLoadingGroup.getVisibility() == View.VISIBLE;
    }

    private void introduceLoading(boolean on) {
        introduceLoadingGroup.setVisibility(on ? View.VISIBLE : View.GONE);
        introduceButton.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        introducee.setEnabled(!on);
        // TYPE_NULL blocks typing while loading; clearing it sets a number-only input type
        // whatever the layout had declared.
        introducee.setInputType(on ? InputType.TYPE_NULL : InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * The flag is stored before updating the views, so reopening the screen shows the introduced
     * state straight from onCreate.
     */
    private void setIntroduced() {
        Util.SharedPreferences preferences = new Util.SharedPreferences(this, WeChatedActivity.SETTING);
        preferences.putBoolean(INTRODUCED, true);
        showIntroduced();
    }

    private void showIntroduced() {
        introducing.setVisibility(View.GONE);
        introducedMessage.setVisibility(View.VISIBLE);
    }

    private void showWarning(int warningId) {
        warning.setVisibility(View.VISIBLE);
        warning.setText(warningId);
    }

    private void showIntroduceed() {
        introduceeMessage.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // While a request is running the warning and button are left as they are; otherwise
        // editing hides the warning and shows the button only when the field has text.
        if (!introduceLoading()) {
            // hide warning
            warning.setVisibility(View.GONE);
            // button
            editable = introducee.getText();
            if (editable != null) {
                boolean hasText = editable.toString().length() > 0;
                introduceButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
            } else
                introduceButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private class Introduce extends AsyncTask<String, Boolean, String> {
        /**
         * Both limits are 5 seconds, so a failed request ends in the failure warning after about
         * that long at most.
         */
        private static final int CONNECT_TIMEOUT = 5000; // ms
        private static final int RESPONSE_TIMEOUT = 5000; // ms

        @Override
        protected String doInBackground(String... params) {
            if (params.length > 0) {
                InternetConsole internetConsole = new InternetConsole(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);
                String introducerIdentity = identity.getText().toString();
                // query values are encoded so user input cannot alter the request
                String result = internetConsole.httpSingleLine("wecheat_introduce.php?introducer=" + Uri.encode(introducerIdentity) + "&introducee=" + Uri.encode(params[0]));
                return result;
            } else
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "done" records success; four known replies pick specific warnings, and any other
            // reply or a failed request shows the general failure warning. Loading ends in every
            // case.
            if (result != null) {
                result = result.trim();
                if ("done".equals(result))
                    setIntroduced();
                else {
                    int warningId;
                    if ("memberless".equals(result))
                        warningId = R.string.introduce_memberless;
                    else if ("self introduce".equals(result))
                        warningId = R.string.introduce_self;
                    else if ("has been introduced".equals(result))
                        warningId = R.string.introduce_duplicated;
                    else if ("reverse introduction".equals(result))
                        warningId = R.string.introduce_reverse;
                    else
                        warningId = R.string.introduce_failure;
                    showWarning(warningId);
                }
            } else
                showWarning(R.string.introduce_failure);
            introduceLoading(false);
        }
    }

    /**
     * Asks the server about the user's own identity; only the exact reply "true" sets INTRODUCEED
     * and hides the message, so any other reply or a failure leaves it shown and the check repeats
     * on the next visit.
     */
    private class IntroduceeCheck extends AsyncTask<Integer, Boolean, String> {
        private static final int CONNECT_TIMEOUT = 5000; // ms
        private static final int RESPONSE_TIMEOUT = 5000; // ms

        @Override
        protected String doInBackground(Integer... params) {
            String introduceeIdentity = identity.getText().toString();
            InternetConsole internetConsole = new InternetConsole(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);
            String result = internetConsole.httpSingleLine("wecheat_introduceeCheck.php?introducee=" + Uri.encode(introduceeIdentity));
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ("true".equals(result)) {
                Util.SharedPreferences sharedPreferences = new Util.SharedPreferences(IntroduceActivity.this, WeChatedActivity.SETTING);
                sharedPreferences.putBoolean(INTRODUCEED, true);
                showIntroduceed();
            }
        }
    }
}
