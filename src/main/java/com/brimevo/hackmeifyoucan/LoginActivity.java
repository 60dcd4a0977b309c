/*
 * Runs the account screen: one container whose second child is swapped among a login form, a
 * password-reset form, a sign-up form and two confirmation views, plus four background tasks that
 * POST to the server. Every swap goes through openLSFForm, which picks a layout by comparing a
 * label's text with string resources and records the choice in formType so the view can be rebuilt
 * after the activity is recreated. Form buttons call doSend, which starts the matching task. Each
 * task sends the cookies kept in SharedPreferences, stores the session cookie the server returns,
 * and hands the reply to onPostExecute, which turns short numeric codes into navigation or a
 * status message. A check started in onCreate leaves the screen when the server reports an active
 * session, and one main-thread Handler holds every delayed action so that each swap or send can
 * cancel them together.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Which view currently fills the container: 1 login, 2 password reset, 3 sign-up, 4 sign-up
     * confirmation, 5 reset confirmation. It starts at 1 because onCreate always opens the login
     * form. onSaveInstanceState persists it, and onRestoreInstanceState maps it back to the label
     * that reopens the same view.
     */
    int formType = 1;
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread, where views may be touched. It holds the five-second status-clearing runnables and
     * the two-second restart after sign-up, and doSend and both openLSFForm overloads empty it
     * with removeCallbacksAndMessages(null).
     */
    Handler handler;
    /**
     * Private preference store holding the cookie values between requests and across launches.
     * Every task reads it before sending and writes to it after the response headers arrive.
     */
    SharedPreferences sharedPreferences;

    /**
     * Sets up the toolbar, storage and handler first, because the forms and the tasks depend on
     * the last two. The auto-login check is started before the form is built, but it runs in the
     * background, so the form appears at once and the check's result arrives later on the main
     * thread, where it may leave this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbarloa);
        setSupportActionBar(toolbar);
        // Zero elevation removes the action bar's shadow so the toolbar sits flat against the form
        // container.
        getSupportActionBar().setElevation(0);

        //init local storage for saving data
        sharedPreferences = this.getSharedPreferences("com.brimevo.hackmeifyoucan", Context.MODE_PRIVATE);

        //init handler for delayed actions
        handler = new Handler();

        // Every request uses a new task object because an AsyncTask instance can be executed only
        // once. Started with execute(), it runs on AsyncTask's default serial executor, so a login
        // sent straight after launch waits behind this check and sends any session cookie the
        // check stored.
        AutoLoginTask autoLoginTask = new AutoLoginTask();

        try{
            autoLoginTask.execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // The emailTmp extra is put on the intent by the restart that follows a successful
        // sign-up, and the two-argument overload prefills that address on the login form. The
        // TextView is never attached to the screen; it only carries the label text that
        // openLSFForm dispatches on.
        if(getIntent().hasExtra("emailTmp")) {
            TextView formLabel = new TextView(this);
            formLabel.setText(getResources().getString(R.string.clogin));
            openLSFForm(formLabel, getIntent().getExtras().getString("emailTmp"));
        }else
        {
            TextView formLabel = new TextView(this);
            formLabel.setText(getResources().getString(R.string.clogin));
            // With no extra, the login form opens empty through the one-argument overload.
            openLSFForm(formLabel);
        }
    }

    /**
     * No screen-specific work on pause or resume; running tasks and runnables already posted to
     * the handler keep going.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a form-encoded request body from a flat JSONObject. Each key and the toString of its
     * value are URL-encoded as UTF-8 and joined as key=value pairs separated by &. Pairs follow
     * the order of the object's key iterator, and an empty object gives an empty string. For
     * example, {"email":"a b","password":"x&y"} becomes email=a+b&password=x%26y, because the
     * encoder writes a space as + and escapes &.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The first flag puts & only between pairs, never before the first pair or after the
            // last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Submit handler shared by the login, reset and sign-up forms. The button's visible text
     * selects the request, so the text on each layout's button must equal the string resource it
     * is compared with. A button whose text matches none of the three strings does nothing.
     */
    public void doSend(View v)
    {
        // Cancels every pending runnable, including a status line's delayed clear and a scheduled
        // restart, before the new request starts.
        handler.removeCallbacksAndMessages(null);

        Button b = (Button) v;

        // The login button carries the clogin text, the same string onCreate uses as a label to
        // open the login form. Here it selects LoginTask.
        if(b.getText().toString().equals(getResources().getString(R.string.clogin)))
        {
            LoginTask loginTask = new LoginTask();

            try{
                // Reads fields of the form currently attached, so these ids resolve only while the
                // login form fills the container. Argument order is email then password, which
                // LoginTask reads as params[0] and params[1].
                loginTask.execute(((EditText) findViewById(R.id.loginEditEmail)).getText().toString(), ((EditText) findViewById(R.id.loginEditPassword)).getText().toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        else if(b.getText().toString().equals(getResources().getString(R.string.crequest)))
        {
            ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask();

            try{
                // Arguments are the email address and then the new password, read as params[0] and
                // params[1] by ForgotPasswordTask.
                forgotPasswordTask.execute(((EditText) findViewById(R.id.fpEditEmail)).getText().toString(), ((EditText) findViewById(R.id.fpEditNewPassword)).getText().toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if(b.getText().toString().equals(getResources().getString(R.string.csignup)))
        {
            SignUpTask signUpTask = new SignUpTask();

            try{
                // Arguments are name, email and password in that order. SignUpTask keeps params[1]
                // so that the login form can be prefilled after success.
                signUpTask.execute(((EditText) findViewById(R.id.suEditName)).getText().toString(), ((EditText) findViewById(R.id.suEditEmail)).getText().toString(), ((EditText) findViewById(R.id.suEditPassword)).getText().toString());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the current form with the one named by the text of v. That view is either a clicked
     * link inside a form or an unattached TextView built by onCreate, a task or
     * onRestoreInstanceState. Each branch sets formType, inflates a layout, inserts it as child 1,
     * pins its top edge with a ConstraintSet, and then routes the form's links back here and its
     * submit button to doSend. If the text matches no branch, the old form is still removed and no
     * new one is added.
     */
    public void openLSFForm(View v)
    {
        // Pending runnables belong to the form that is about to go. Clearing them here stops a
        // five-second status clear from looking up a view that has already been removed.
        handler.removeCallbacksAndMessages(null);
        ConstraintLayout loginConstraint = (ConstraintLayout)  this.findViewById(R.id.loginConstraint);

        // Index 0 holds the container's fixed content and index 1 the current form, so a count of
        // two means a form is present. It is dropped before the new one is added at the same
        // index, and if the layout starts with one child, each call leaves at most two.
        if(loginConstraint.getChildCount()==2){
            loginConstraint.removeViewAt(1);
        }
        TextView b = (TextView) v;

        // The label is compared with the resource string for the current locale, so a link
        // navigates only when its displayed text is exactly that string.
        if(b.getText().toString().equals(getResources().getString(R.string.clogin))) {
            formType = 1;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent gives a detached view with no layout params. That is
            // why explicit MATCH_PARENT params are passed to addView.
            View loginView = inflater.inflate(R.layout.loginform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(loginView, 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // The set is cloned after addView so that it already includes the new child.
            // Connecting that child's top to the container's bottom with a margin of 100 and
            // applying the set writes the constraint back into the container.
            constraintSet.clone(rl);
            constraintSet.connect(loginView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            // The activity-wide findViewById finds ids inside the new form only because the form
            // is already attached. These lookups must stay after addView.
            TextView forgotPasswordTextButton = (TextView) findViewById(R.id.loginFpTextButton);
            // The link passes itself as the label, so its own text (here the reset-form string)
            // picks the next view.
            forgotPasswordTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            TextView signUpTextButton = (TextView) findViewById(R.id.loginSignUpTextButton);
            signUpTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            // The submit button goes to doSend, which checks the button's text against clogin
            // again before starting LoginTask.
            Button loginButton = (Button) findViewById(R.id.loginLoginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.cforgotpassword))) {
            // Reset form: the same insertion steps, with links back to login and sign-up and a
            // request button whose text must match crequest in doSend.
            formType = 2;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View loginView = inflater.inflate(R.layout.forgotpasswordform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(loginView, 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            constraintSet.clone(rl);
            constraintSet.connect(loginView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            TextView loginTextButton = (TextView) findViewById(R.id.fpLoginTextButton);
            loginTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            TextView signUpTextButton = (TextView) findViewById(R.id.fpSignUpTextButton);
            signUpTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });


            Button requestButton = (Button) findViewById(R.id.fpRequestButton);
            requestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.csignup))) {
            // The sign-up form gets only a login link, so it offers no direct route to the reset
            // form.
            formType = 3;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.signupform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            // Looked up through suView, the freshly inflated form. Because the form is already
            // attached, this finds the same view as an activity-wide lookup would.
            TextView loginTextButton = (TextView) suView.findViewById(R.id.suLoginTextButton);
            loginTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            Button signUpButton = (Button) findViewById(R.id.suSignUpButton);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.c1131))) {
            // Confirmation after sign-up: the shared success layout with its text set to the
            // sign-up message. This overload wires no listeners and schedules no navigation.
            formType = 4;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.successfull, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);
            TextView successTextView = (TextView) suView.findViewById(R.id.susuccesstextView);
            successTextView.setText(getResources().getString(R.string.c11311));


            // Hides the keyboard left open by the form that was just replaced. The container's
            // window token identifies the window whose soft input is closed.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

        } else if(b.getText().toString().equals(getResources().getString(R.string.c1121))) {
            // Confirmation after a password reset: the same success layout with the reset message.
            // Neither overload schedules navigation away from it.
            formType = 5;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.successfull, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);
            TextView successTextView = (TextView) suView.findViewById(R.id.susuccesstextView);
            successTextView.setText(getResources().getString(R.string.c12251));


            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);
        }
    }

    /**
     * Same dispatch as the one-argument overload, except in two branches that use emailTmp. The
     * login form gets the address filled in, with focus on the password field, and the sign-up
     * confirmation schedules a restart that carries the address forward. The other branches ignore
     * emailTmp. onCreate calls this overload with the intent extra, and SignUpTask calls it on
     * code 1131.
     */
    public void openLSFForm(View v, String emailTmp)
    {
        handler.removeCallbacksAndMessages(null);
        ConstraintLayout loginConstraint = (ConstraintLayout)  this.findViewById(R.id.loginConstraint);

        if(loginConstraint.getChildCount()==2){
            loginConstraint.removeViewAt(1);
        }
        TextView b = (TextView) v;

        if(b.getText().toString().equals(getResources().getString(R.string.clogin))) {
            formType = 1;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View loginView = inflater.inflate(R.layout.loginform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(loginView, 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            constraintSet.clone(rl);
            constraintSet.connect(loginView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            // Prefilling the address and focusing the password field lets a user who has just
            // registered sign in by typing only the password.
            EditText email = (EditText) findViewById(R.id.loginEditEmail);
            email.setText(emailTmp);

            EditText password = (EditText) findViewById(R.id.loginEditPassword);
            password.requestFocus();

            TextView forgotPasswordTextButton = (TextView) findViewById(R.id.loginFpTextButton);
            forgotPasswordTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            TextView signUpTextButton = (TextView) findViewById(R.id.loginSignUpTextButton);
            signUpTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            Button loginButton = (Button) findViewById(R.id.loginLoginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.cforgotpassword))) {
            formType = 2;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View loginView = inflater.inflate(R.layout.forgotpasswordform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(loginView, 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            constraintSet.clone(rl);
            constraintSet.connect(loginView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            TextView loginTextButton = (TextView) findViewById(R.id.fpLoginTextButton);
            loginTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            TextView signUpTextButton = (TextView) findViewById(R.id.fpSignUpTextButton);
            signUpTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });


            Button requestButton = (Button) findViewById(R.id.fpRequestButton);
            requestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.csignup))) {
            formType = 3;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.signupform, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);

            TextView loginTextButton = (TextView) suView.findViewById(R.id.suLoginTextButton);
            loginTextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openLSFForm(v);
                }
            });

            Button signUpButton = (Button) findViewById(R.id.suSignUpButton);
            signUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doSend(v);
                }
            });
        } else if(b.getText().toString().equals(getResources().getString(R.string.c1131))) {
            formType = 4;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.successfull, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);
            TextView successTextView = (TextView) suView.findViewById(R.id.susuccesstextView);
            successTextView.setText(getResources().getString(R.string.c11311));


            // Two seconds after the confirmation appears, LoginActivity is started again with the
            // address as the emailTmp extra, and the new instance's onCreate opens the login form
            // prefilled. Any doSend or openLSFForm call before then cancels this, because both
            // clear the handler. emailTmp is never reassigned, which lets the anonymous Runnable
            // capture it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(LoginActivity.this.getApplicationContext(), LoginActivity.class);
                    intent.putExtra("emailTmp", emailTmp);
                    startActivity(intent);
                }
            }, 2000);


            // Same keyboard dismissal as in the one-argument overload, done after the restart has
            // been scheduled.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

        } else if(b.getText().toString().equals(getResources().getString(R.string.c1121))) {
            // Reset confirmation behaves exactly as in the one-argument overload; emailTmp plays
            // no part here.
            formType = 5;
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View suView = inflater.inflate(R.layout.successfull, null);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout rl = (ConstraintLayout) this.findViewById(R.id.loginConstraint);
            rl.addView(suView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            constraintSet.clone(rl);
            constraintSet.connect(suView.getId(), ConstraintSet.TOP, rl.getId(), ConstraintSet.BOTTOM, 100);
            constraintSet.applyTo(rl);
            TextView successTextView = (TextView) suView.findViewById(R.id.susuccesstextView);
            successTextView.setText(getResources().getString(R.string.c12251));


            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);

            imm.hideSoftInputFromWindow(rl.getWindowToken(), 0);
        }
    }

    /**
     * Sends the login form's email and password and turns the server's reply code into navigation
     * or a status message. It is the only task that stores the slc cookie as well as the session
     * cookie.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Shows the login progress indicator on the main thread before the request.
            // doInBackground always returns a string, so onPostExecute always runs and hides the
            // indicator again.
            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallLogin).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // The three form tasks post to the same address and differ only in these fields:
                // loginbutton here, signupbutton and fpb in the other two.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("loginbutton", "true");
                postDataParams.put("email",params[0]);
                postDataParams.put("password",params[1]);

                URL url = new URL("https://www.backend.example/login.php");

                StringBuilder result = new StringBuilder();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // A chunk length of 0 selects chunked streaming with the default chunk size, so
                // the body is sent without a precomputed Content-Length.
                conn.setChunkedStreamingMode(0);


                // Connecting and each read give up after 15 seconds by throwing. The general catch
                // below turns that into the "Failed" result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Rebuilds the Cookie header from stored values. With both stored it reads
                // tmnsnictbiwtsma=A;slc=B; and with only one stored only that part appears. With
                // neither stored, the header is not set at all.
                String strsesscook = "";
                String sess = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sess!=null) {
                    strsesscook = "tmnsnictbiwtsma="+sess+";";
                }
                // The log records only whether each cookie exists, never its value.
                // super.getClass() returns the runtime class, so the log text names this inner
                // task class.
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SESS OUT>>>>>>>>>>>>" + (sess != null));
                String strslccook = "";
                String slc = sharedPreferences.getString("slc", null);
                if(slc!=null) {
                    strslccook = "slc="+slc+";";
                }
                if(!strsesscook.equalsIgnoreCase("")||!strslccook.equalsIgnoreCase("")) {
                    conn.setRequestProperty("Cookie", strsesscook+strslccook);
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SLC OUT>>>>>>>>>>>>" + (slc != null));

                // Opening the output stream sends the request line and headers. The body is
                // written as UTF-8, and both streams are closed before the headers are read. The
                // later connect() call has no effect because the connection is already open.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // keep the session and login cookies sent back by the server
                Map<String, List<String>> map = conn.getHeaderFields();
                // A response without Set-Cookie leaves the stored values as they were. Each header
                // is split at ; into attributes and each attribute at =. The limit of -1 keeps a
                // trailing empty value, so "slc=; Path=/" gives ["slc",""] and stores an empty
                // string. Pieces are not trimmed, so a name matches only at the start of a header
                // or directly after a ; with no space.
                List<String> cookies = map.get("Set-Cookie");
                if (cookies != null){
                    for (String cookie : cookies){

                        String[] parts=cookie.split(";");

                        for (int i=0; i<parts.length ;i++){
                            String[] pair = parts[i].split("=", -1);
                            for (int j=0; j<pair.length ;j++){

                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma")){
                                    // apply() updates the in-memory preferences at once and writes
                                    // to disk in the background, so the next request already sends
                                    // the new value.
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }else if (pair[j].equalsIgnoreCase("slc")){
                                    sharedPreferences.edit().putString("slc", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                // Only status 200 reads the body. Any other status returns "false : " plus the
                // code, for example "false : 500". No status branch in onPostExecute matches that,
                // so only the progress indicator is hidden.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    // Lines are joined without separators, so a body of 1111 followed by a line
                    // break still compares equal to "1111".
                    while ((line=br.readLine()) != null) {
                        result.append(line);
                    }
                    br.close();
                    conn.disconnect();
                }
                else {
                    return "false : "+responseCode;
                }

                return result.toString();

            } catch (MalformedURLException e) {

                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Reached only after a caught exception. onPostExecute handles "Failed" like the
            // generic error code 1214.
            return "Failed";
        }

        /**
         * Runs on the main thread with the reply. 1111 opens StartActivity. 1211 to 1214 each show
         * their own message in the login status line and clear it five seconds later, and "Failed"
         * shares 1214's message. Any other reply only hides the progress indicator.
         */
        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);

            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallLogin).setVisibility(View.INVISIBLE);

            if(results.equalsIgnoreCase("1111")) {
                Intent intent = new Intent(LoginActivity.this.getApplicationContext(), StartActivity.class);
                startActivity(intent);
            }
            else if(results.equalsIgnoreCase("1211")) {

                // The null check covers a reply that arrives after the user has switched to
                // another form, when the status view no longer exists. The clearing runnable looks
                // the view up again rather than reusing tv. Every form swap clears the handler
                // first, so the runnable only runs while the login form is still in place.
                if(findViewById(R.id.loginStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.loginStatusTextView);
                    tv.setText(getResources().getString(R.string.c1211));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.loginStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1212")) {

                // Same show-then-clear pattern as code 1211, with its own message.
                if(findViewById(R.id.loginStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.loginStatusTextView);
                    tv.setText(getResources().getString(R.string.c1212));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.loginStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1213")) {

                if(findViewById(R.id.loginStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.loginStatusTextView);
                    tv.setText(getResources().getString(R.string.c1213));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.loginStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1214") || results.equalsIgnoreCase("Failed")) {

                if(findViewById(R.id.loginStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.loginStatusTextView);
                    tv.setText(getResources().getString(R.string.c1214));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.loginStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Sends name, email and password. On success it shows the sign-up confirmation and, through
     * the two-argument openLSFForm, schedules the return to a prefilled login form.
     */
    public class SignUpTask extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes writes from the
         * background step visible to onPostExecute, so no extra synchronization is needed.
         */
        String emailTmp;

        @Override
        protected void onPreExecute() {
            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallSignUp).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // Copied before any network call, so it holds the address even if the request
                // later fails.
                emailTmp = params[1];

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("signupbutton", "true");
                postDataParams.put("uname",params[0]);
                postDataParams.put("email",params[1]);
                postDataParams.put("password",params[2]);

                URL url = new URL("https://www.backend.example/login.php");

                StringBuilder result = new StringBuilder();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Connection setup matches LoginTask: chunked body, 15-second timeouts, and a POST
                // carrying both stored cookies when they exist.
                conn.setChunkedStreamingMode(0);


                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                String strsesscook = "";
                String sess = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sess!=null) {
                    strsesscook = "tmnsnictbiwtsma="+sess+";";
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SESS OUT>>>>>>>>>>>>" + (sess != null));
                String strslccook = "";
                String slc = sharedPreferences.getString("slc", null);
                if(slc!=null) {
                    strslccook = "slc="+slc+";";
                }
                if(!strsesscook.equalsIgnoreCase("")||!strslccook.equalsIgnoreCase("")) {
                    conn.setRequestProperty("Cookie", strsesscook+strslccook);
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SLC OUT>>>>>>>>>>>>" + (slc != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // keep the session cookie sent back by the server
                Map<String, List<String>> map = conn.getHeaderFields();
                // Only the session cookie is taken from sign-up replies. A stored slc value is
                // sent but never replaced here.
                List<String> cookies = map.get("Set-Cookie");
                if (cookies != null){
                    for (String cookie : cookies){

                        String[] parts=cookie.split(";");

                        for (int i=0; i<parts.length ;i++){
                            String[] pair = parts[i].split("=", -1);
                            for (int j=0; j<pair.length ;j++){

                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma")){
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    while ((line=br.readLine()) != null) {
                        result.append(line);
                    }
                    br.close();
                    conn.disconnect();
                }
                else {
                    // A non-200 status gives a "false : " result that none of the codes below
                    // match.
                    return "false : "+responseCode;
                }

                return result.toString();

            } catch (MalformedURLException e) {

                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Failed";
        }


        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallSignUp).setVisibility(View.INVISIBLE);

            Log.i("LoginAct-su--LoginTask", results);
            if(results.equalsIgnoreCase("1131")) {
                TextView formLabel = new TextView(LoginActivity.this);
                formLabel.setText(getResources().getString(R.string.c1131));
                // Passing emailTmp selects the overload that schedules the restart into the
                // prefilled login form.
                openLSFForm(formLabel, emailTmp);
            }
            else if(results.equalsIgnoreCase("1231")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText("");
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1232")) {

                // The same null check and delayed clear as the login status line protect against a
                // form swap that happens mid-request.
                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1232));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1233")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1233));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1234")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1234));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("12341")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c12341));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1235")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1235));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1236")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText("");
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1237")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1237));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1238")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1238));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1239") || results.equalsIgnoreCase("Failed")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c1239));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("12310")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c12310));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("12311")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c12311));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("12312")) {

                if(findViewById(R.id.suStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.suStatusTextView);
                    tv.setText(getResources().getString(R.string.c12312));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.suStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Sends an address and the desired new password in one request. On success it shows the reset
     * confirmation and schedules no further navigation.
     */
    public class ForgotPasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallForgot).setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject postDataParams = new JSONObject();
                // The field names differ from the other forms: fpb is the marker, and npemail and
                // nppassword carry the values read from the reset form.
                postDataParams.put("fpb", "true");
                postDataParams.put("npemail",params[0]);
                postDataParams.put("nppassword",params[1]);

                URL url = new URL("https://www.backend.example/login.php");

                StringBuilder result = new StringBuilder();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setChunkedStreamingMode(0);


                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                String strsesscook = "";
                String sess = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sess!=null) {
                    strsesscook = "tmnsnictbiwtsma="+sess+";";
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SESS OUT>>>>>>>>>>>>" + (sess != null));
                String strslccook = "";
                String slc = sharedPreferences.getString("slc", null);
                if(slc!=null) {
                    strslccook = "slc="+slc+";";
                }
                if(!strsesscook.equalsIgnoreCase("")||!strslccook.equalsIgnoreCase("")) {
                    conn.setRequestProperty("Cookie", strsesscook+strslccook);
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SLC OUT>>>>>>>>>>>>" + (slc != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // keep the session cookie sent back by the server
                Map<String, List<String>> map = conn.getHeaderFields();
                // Only the session cookie is refreshed from reset replies, exactly as in sign-up.
                List<String> cookies = map.get("Set-Cookie");
                if (cookies != null){
                    for (String cookie : cookies){

                        String[] parts=cookie.split(";");

                        for (int i=0; i<parts.length ;i++){
                            String[] pair = parts[i].split("=", -1);
                            for (int j=0; j<pair.length ;j++){

                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma")){
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    while ((line=br.readLine()) != null) {
                        result.append(line);
                    }
                    br.close();
                    conn.disconnect();
                }
                else {
                    // Non-200 statuses produce a "false : " result, which onPostExecute handles by
                    // hiding the indicator only.
                    return "false : "+responseCode;
                }

                return result.toString();

            } catch (MalformedURLException e) {

                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Failed";
        }


        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            LoginActivity.this.findViewById(R.id.loadingPanelTabOneSmallForgot).setVisibility(View.INVISIBLE);

            Log.i("LoginAct fp--LoginTask", results);
            // 1121 shows the reset confirmation through the one-argument openLSFForm. The other
            // codes map to reset messages in fpStatusTextView, and "Failed" shares 1225's message.
            if(results.equalsIgnoreCase("1121")) {
                TextView formLabel = new TextView(LoginActivity.this);
                formLabel.setText(getResources().getString(R.string.c1121));
                openLSFForm(formLabel);
            }
            else if(results.equalsIgnoreCase("1221")) {

                // Guards against the reset form having been replaced before the reply arrived; the
                // delayed clear is cancelled by any later swap.
                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1221));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1222")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1222));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1223")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1223));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1224")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1224));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1225") || results.equalsIgnoreCase("Failed")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1225));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1226")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1226));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1227")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1227));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1228")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1228));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("1229")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c1229));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
            else if(results.equalsIgnoreCase("12210")) {

                if(findViewById(R.id.fpStatusTextView)!=null) {
                    TextView tv = (TextView)findViewById(R.id.fpStatusTextView);
                    tv.setText(getResources().getString(R.string.c12210));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(R.id.fpStatusTextView);
                            tv.setText("");
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Asks the start endpoint whether the stored session is still logged in and, if so, leaves
     * this screen for StartActivity. It has no progress indicator, so the form stays usable while
     * it runs.
     */
    public class AutoLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                JSONObject postDataParams = new JSONObject();
                // The only body field is fid=1; apart from that, the request depends on the
                // cookies attached below.
                postDataParams.put("fid", "1");

                URL url = new URL("https://www.backend.example/start.php");

                StringBuilder result = new StringBuilder();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setChunkedStreamingMode(0);


                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Sends the same stored cookies as the form tasks. On a fresh install neither
                // exists, so no Cookie header is sent.
                String strsesscook = "";
                String sess = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sess!=null) {
                    strsesscook = "tmnsnictbiwtsma="+sess+";";
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SESS OUT>>>>>>>>>>>>" + (sess != null));
                String strslccook = "";
                String slc = sharedPreferences.getString("slc", null);
                if(slc!=null) {
                    strslccook = "slc="+slc+";";
                }
                if(!strsesscook.equalsIgnoreCase("")||!strslccook.equalsIgnoreCase("")) {
                    conn.setRequestProperty("Cookie", strsesscook+strslccook);
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SLC OUT>>>>>>>>>>>>" + (slc != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // keep the session cookie sent back by the server
                Map<String, List<String>> map = conn.getHeaderFields();
                // Only the session cookie is refreshed from this reply, so a later login request
                // sends the newest value.
                List<String> cookies = map.get("Set-Cookie");
                if (cookies != null){
                    for (String cookie : cookies){

                        String[] parts=cookie.split(";");

                        for (int i=0; i<parts.length ;i++){
                            String[] pair = parts[i].split("=", -1);
                            for (int j=0; j<pair.length ;j++){

                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma")){
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    while ((line=br.readLine()) != null) {
                        // Unlike the form tasks, this keeps a line separator after each line. The
                        // reply is parsed as JSON, where trailing line breaks are insignificant
                        // whitespace.
                        result.append(line+System.getProperty("line.separator"));
                    }
                    br.close();
                    conn.disconnect();
                }
                else {
                    // A non-200 status gives "false : " plus the code, which then fails JSON
                    // parsing in onPostExecute and leaves the user on the form.
                    return "false : "+responseCode;
                }

                return result.toString();

            } catch (MalformedURLException e) {

                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "Failed";
        }

        /**
         * Expects a JSON object with fields state and loggedin, and starts StartActivity only when
         * both read "true", ignoring case. "Failed", a "false : " result, a non-JSON body or a
         * missing field throws inside the try. The exception is printed and the current form stays
         * on screen.
         */
        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            JSONObject json = null;
            try {
                json = new JSONObject(results);


                String state = json.getString("state");
                String loggedin = json.getString("loggedin");

                if(state.equalsIgnoreCase("true")&&loggedin.equalsIgnoreCase("true")) {

                    Intent intent = new Intent(LoginActivity.this.getApplicationContext(), StartActivity.class);
                    startActivity(intent);

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves only formType. The form's field contents are left to the framework's own saved view
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("formType", formType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after onCreate has already built the login form, and replaces it with the saved view by
     * turning formType back into the matching label. Calling super after the rebuild lets the
     * framework restore saved view state into the new form's views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        formType = savedInstanceState.getInt("formType");
        TextView formLabel = new TextView(this);
        if(formType == 1)
        {
            formLabel.setText(getResources().getString(R.string.clogin));
        }
        else if(formType == 2)
        {
            formLabel.setText(getResources().getString(R.string.cforgotpassword));
        }
        else if(formType == 3)
        {
            formLabel.setText(getResources().getString(R.string.csignup));
        }
        else if(formType == 4)
        {
            // The one-argument overload is used here, so a restored sign-up confirmation does not
            // schedule the restart into the login form.
            formLabel.setText(getResources().getString(R.string.c1131));
        }
        else if(formType == 5)
        {
            formLabel.setText(getResources().getString(R.string.c1121));
        }
        // openLSFForm clears the handler first, so runnables posted by onCreate's path are dropped
        // before the restored view is built.
        openLSFForm(formLabel);
        super.onRestoreInstanceState(savedInstanceState);
    }
}
