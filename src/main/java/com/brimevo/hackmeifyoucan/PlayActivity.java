/*
 * Runs one timed guessing round against a chosen user: a random two-letter password and a list of
 * two-letter trap codes are made at start, and the first edit of the guess field starts a
 * two-minute countdown driven by a main-thread Handler. Each two-or-more-letter guess either wins,
 * hits a trap, or is cleared 100 ms later. Running out of time reveals the password. A win shows a
 * message box whose text, with the stopped timer reading appended, is posted to the server by an
 * AsyncTask. Any pause of the activity ends the round by finishing it.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PlayActivity extends AppCompatActivity {

    LinearLayout paLinearLayoutOuter, paLinearLayoutTimerWrapper, paLinearLayoutSendMessage;
    ImageView imageView;
    TextView username, actext, timerMin, timerSec, timerMilliSec, messageText, playPassText;
    ImageButton sendMessageButton;
    EditText sendMessageEditText;
    SharedPreferences sharedPreferences;
    String imagePath;
    /**
     * Two lowercase letters made once in onCreate; a guess matching it, ignoring case, wins.
     */
    String playPassword;
    /**
     * Holds trapCount codes made like the password, so a code may equal the password or repeat
     * another trap.
     */
    List<String> traps;
    int uidFromIntent;
    RelativeLayout loadingPanelSmall;

    Handler handler, chronoHandler;
    /**
     * isPlaying turns true on the first text change so the countdown starts only once; isTrap is
     * set when a trap code ends the round.
     */
    boolean isPlaying = false, isTrap = false;

    /**
     * Uptime at round start; the timer subtracts it from the current uptime, so deep-sleep time is
     * not counted.
     */
    long startTime = 0L;
    long timeInMilliSeconds = 0L, updateTime = 0L;
    int clickCount = 0;

    /**
     * Round length in ms: 2 * 60 * 1000 = 120000, i.e. two minutes.
     */
    long playTime = 2 * 60 * 1000;
    /**
     * trapCount sets how many trap codes onCreate builds; playOpt is loaded from shared
     * preferences in onCreate.
     */
    int  trapCount = 2, playOpt =1;

    /**
     * Clears the guess field; posted 100 ms after a guess that is neither the password nor a trap,
     * so a wrong guess shows briefly before the field empties.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            playPassText.setText("");
        }
    };
    /**
     * Computes remaining time as playTime minus elapsed uptime and splits it for display, e.g.
     * elapsed 65432 ms leaves 54568 ms, giving secs 54, mins 0, ms 568, shown as "00:", "54:",
     * "568".
     */
    public Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliSeconds = SystemClock.uptimeMillis() - startTime;
            updateTime = playTime - timeInMilliSeconds;
            int secs = (int) (updateTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updateTime % 1000);

            timerMin.setText(String.format("%02d", mins) + ":");
            timerSec.setText(String.format("%02d", secs) + ":");
            timerMilliSec.setText(String.format("%03d", milliseconds));
            if(updateTime >0) {
                // A zero delay re-queues the update on the main looper right away, so the display
                // refreshes as often as the thread allows until time runs out.
                chronoHandler.postDelayed(updateTimerThread, 0);
            }else{
                // Remaining time reached zero or below: option 1 runs the timeout branch that
                // reveals the password.
                stopChronometer(1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarpa);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                finish();
            }
        });

        handler = new Handler();
        chronoHandler = new Handler();
        // This preferences file also holds the cookie values that SaveMessage sends and updates.
        sharedPreferences = getSharedPreferences("com.brimevo.hackmeifyoucan", Context.MODE_PRIVATE);
        playOpt = sharedPreferences.getInt("playActPlayOpt", 1);

        loadingPanelSmall = (RelativeLayout) findViewById(R.id.loadingPanelPaSmall);

        paLinearLayoutOuter = (LinearLayout) findViewById(R.id.paLinearLayoutOuter);
        paLinearLayoutTimerWrapper = (LinearLayout) findViewById(R.id.paLinearLayoutTimerWrapper);
        imageView = (ImageView) findViewById(R.id.paImageView);
        username = (TextView) findViewById(R.id.paNameTextView);
        actext = (TextView) findViewById(R.id.paTitleTextView);
        timerMin = (TextView) findViewById(R.id.paTextViewTimerMin);
        timerSec = (TextView) findViewById(R.id.paTextViewTimerSec);
        timerMilliSec = (TextView) findViewById(R.id.paTextViewTimerMilliSec);
        messageText = (TextView) findViewById(R.id.paTextViewHacked);

        paLinearLayoutSendMessage = (LinearLayout) findViewById(R.id.paLinearLayoutSendMessage);
        sendMessageEditText = (EditText) findViewById(R.id.sendMessageEditText);
        sendMessageButton = (ImageButton) findViewById(R.id.sendMessageButton);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is the trimmed text plus the three timer labels, e.g. "nice" + "01:"
                // + "23:" + "456" gives "nice01:23:456", so the server receives the time left when
                // the password was found.
                doSaveMessage(String.valueOf(uidFromIntent), sendMessageEditText.getText().toString().trim() + timerMin.getText().toString() + timerSec.getText().toString() + timerMilliSec.getText().toString());
            }
        });

        playPassText = (TextView) findViewById(R.id.paEditTextPass);
        playPassword = generateRandomAlphaCharacterPair();
        Log.i("-xxmp---pass----", "-----------------------" + playPassword);
        traps  = new ArrayList<>();
        for(int i=0; i<trapCount; i++){
            String trapPass = generateRandomAlphaCharacterPair();
            traps.add(trapPass);
        }

        for(String p : traps){
            Log.i("-xxmp trap-pass-trap--", "-----------------------" + p);
        }
        playPassText.setText("");
        playPassText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any new edit cancels a pending clear, so text typed within 100 ms of a wrong
                // guess is not wiped by the earlier guess's clear.
                if(handler != null){
                    handler.removeCallbacks(runnable);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The first change of the field starts the countdown; later changes, including the
                // clears done by code, leave it running.
                if(!isPlaying){
                    startChronometer();
                }
                isPlaying = true;
                // Shorter text, such as the empty string left by a clear, is ignored, which keeps
                // the clears from counting as guesses.
                if(playPassText.getText().toString().length() >= 2){
                    boolean hasTrap = false;
                    for(String trapPass : traps){
                        if(trapPass.equalsIgnoreCase(playPassText.getText().toString())){
                            hasTrap = true;
                            break;
                        }
                    }
                    // The password is tested before the trap result, so if a trap code equals the
                    // password the guess still wins.
                    if(playPassText.getText().toString().equalsIgnoreCase(playPassword)){
                        stopChronometer(2);
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setTextColor(getResources().getColor(R.color.colorGreen));
                        messageText.setText("H A C K E D");
                        paLinearLayoutSendMessage.setVisibility(View.VISIBLE);
                        // The message box becomes editable and the guess field stops taking focus,
                        // so no further guesses follow a win.
                        sendMessageEditText.setFocusableInTouchMode(true);
                        playPassText.setFocusable(false);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
                    }else if(hasTrap){
                        isTrap = true;
                        stopChronometer(2);
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setTextColor(getResources().getColor(R.color.colorAccent));
                        messageText.setText("TRAP - Game Over");
                        playPassText.setFocusable(false);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
                    }else{
                        // Wrong but harmless guess: schedule the clear so the player can try
                        // another pair.
                        handler.postDelayed(runnable, 100);
                    }
                    // Counts each guess of two or more letters, whatever its outcome.
                    clickCount++;
                }
            }
        });

        uidFromIntent = getIntent().getExtras().getInt("userid") ;
        // A missing or non-positive user id ends the activity; the id is later sent as the
        // message's uid.
        if(uidFromIntent <=0 ) finish();
        username.setText(getIntent().getExtras().getString("username"));
        actext.setText(getIntent().getExtras().getString("actext"));
        imagePath = getIntent().getExtras().getString("imagePath");
        // The default image name is replaced by an empty name, so Picasso loads the bare uploads
        // path and shows the launcher placeholder until it loads or fails.
        String imageName = imagePath.equalsIgnoreCase("pimagedefault.png") ? "" : imagePath;
        Picasso.with(PlayActivity.this)
                .load("http://www.gameserver.example/uploads/" + imageName)
                .placeholder(R.mipmap.ic_launcher_round)   // optional
                .transform(new CircleTransform())
                .into(imageView);

        paLinearLayoutOuter.setVisibility(View.VISIBLE);
        paLinearLayoutTimerWrapper.setVisibility(View.VISIBLE);
        playPassText.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the player can type the first guess at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Each letter is nextInt(26) offset from 'a', e.g. 7 gives 'h'; there are 26 * 26 = 676
     * possible pairs.
     */
    public String generateRandomAlphaCharacterPair(){
        char c1 = (char)(new Random().nextInt(26) + 'a');
        char c2 = (char)(new Random().nextInt(26) + 'a');
        return String.valueOf(c1)+String.valueOf(c2);
    }

    /**
     * Hides the keyboard, stops the countdown and finishes, so a round can never be resumed.
     */
    public void resetAll(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
        chronoHandler.removeCallbacks(updateTimerThread);
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground for any reason ends the round through resetAll.
        resetAll();
        super.onPause();
    }

    public void startChronometer(){
        startTime = SystemClock.uptimeMillis();
        chronoHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Option 1 is the timeout path: zeroes the display, hides and empties the guess field and
     * shows the password. Any other option only logs. Both remove the pending timer update.
     */
    public void stopChronometer(int opt){
        if(opt == 1){
            Log.i("-xxmp CHRONO STOPPED--", "--------CHRONO STOPPED--OPT 1-----");
            timerMin.setText("00:");
            timerSec.setText("00:");
            timerMilliSec.setText("000");
            playPassText.setText("");
            playPassText.setFocusable(false);
            playPassText.setVisibility(View.INVISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(playPassText.getWindowToken(), 0);

            messageText.setVisibility(View.VISIBLE);
            messageText.setTextColor(getResources().getColor(R.color.colorAccent));
            messageText.setText("GAME OVER - " + playPassword);
        }else{
            Log.i("-xxmp CHRONO STOPPED--", "--------CHRONO STOPPED--OPT 2----");
        }
        chronoHandler.removeCallbacks(updateTimerThread);
        Log.i("-xxmp CHRONO STOPPED--", "--------CHRONO STOPPED---------");
    }

    /**
     * ids[0] is the user id string and ids[1] the message; an empty id sends nothing. The loading
     * panel shown here is hidden again in onPostExecute.
     */
    public void doSaveMessage(String... ids){
        if(ids[0].equalsIgnoreCase("")){
            return;
        }
        SaveMessage saveMessageAsyncTask = new SaveMessage();
        try {
            loadingPanelSmall.setVisibility(View.VISIBLE);
            saveMessageAsyncTask.execute(ids);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the message on a background thread and handles the JSON reply on the main thread.
     */
    public class SaveMessage extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... targets) {
            try {
                JSONObject postDataParams = new JSONObject();
                // The form always carries fid "4" plus the uid and message passed to execute.
                postDataParams.put("fid", "4");
                postDataParams.put("uid", targets[0]);
                postDataParams.put("message", targets[1]);

                StringBuilder result = new StringBuilder();
                URL url = new URL("https://www.gameserver.example/start.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                String sessData = "";
                String sessOut = sharedPreferences.getString("tmnsnictbiwtsma", null);
                // Each stored cookie is sent as name=value; only when present, and the Cookie
                // header is set only if at least one exists.
                if(sessOut != null) {
                    sessData = "tmnsnictbiwtsma" + "=" + sessOut + ";";
                }
                Log.i(">>>>>:", this.getClass().getName() + ">>>>>>>>" + "SESS OUT" + ">>>>>>>>>>>>" + (sessOut != null));

                String slcData = "";
                String slcCookie = sharedPreferences.getString("slc", null);
                if(slcCookie != null) {
                    slcData = "slc" + "=" + slcCookie + ";";
                }
                if(!sessData.equalsIgnoreCase("") || !slcData.equalsIgnoreCase("")){
                    conn.setRequestProperty("Cookie", sessData + slcData);
                }
                Log.i(">>>>>:", this.getClass().getName() + ">>>>>>>>" + "SLC OUT" + ">>>>>>>>>>>>" + (slcCookie != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = headerFields.get("Set-Cookie");
                // Store the session cookie returned by the server
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        String[] foundCookies = cookie.split(";");
                        for (int i = 0; i < foundCookies.length; i++) {
                            // A header like "NAME=abc; path=/" splits on ";" into "NAME=abc", then
                            // on "=" into ["NAME", "abc"]; when the session cookie name matches,
                            // the next piece "abc" is stored for later requests.
                            String[] sessionId = foundCookies[i].split("=", -1);
                            for (int j = 0; j < sessionId.length; j++) {
                                if (sessionId[j].equalsIgnoreCase("tmnsnictbiwtsma")) {
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", sessionId[j + 1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    while ((line = br.readLine()) != null) {
                        result.append(line + System.getProperty("line.separator"));
                    }
                    br.close();
                    conn.disconnect();
                } else {
                    // Neither this string nor "Failed" is JSON, so both end in the catch of
                    // onPostExecute and show the "Error" toast.
                    return "false : " + responseCode;
                }
                return result.toString();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return "Failed";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("---message-------" ,  "--------------------------------------" + result);
            try {
                loadingPanelSmall.setVisibility(View.INVISIBLE);
                JSONObject outerRespJsonObj = new JSONObject(result);
                // state and loggedin must both be "true"; otherwise the login screen opens.
                String isServiceRequestSatisfied = outerRespJsonObj.getString("state");
                String isLoggedIn = outerRespJsonObj.getString("loggedin");

                if(isServiceRequestSatisfied.equalsIgnoreCase("true") && isLoggedIn.equalsIgnoreCase("true")){
                    String innerResponseJsonString = outerRespJsonObj.getString("response") ;
                    // The reply nests JSON as strings: response holds an object whose class field
                    // holds another object with the textsaved flag.
                    JSONObject innerJsonObj = new JSONObject(innerResponseJsonString);
                    String dataString = innerJsonObj.getString("class");
                    JSONObject dataObj = new JSONObject(dataString);

                    String savedMessageFlag = dataObj.getString("textsaved");

                    // Flag "1" is success, "2" an error and "3" the daily limit; codes 1 to 3 all
                    // empty and hide the message box, and any other value changes nothing beyond
                    // hiding the loading panel.
                    if(savedMessageFlag.equalsIgnoreCase("1")){
                        Toast.makeText(PlayActivity.this, "Message sent", Toast.LENGTH_LONG).show();
                        sendMessageEditText.setText("");
                        paLinearLayoutSendMessage.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(sendMessageEditText.getWindowToken(), 0);
                    }else if(savedMessageFlag.equalsIgnoreCase("2")){
                        sendMessageEditText.setText("");
                        paLinearLayoutSendMessage.setVisibility(View.GONE);
                        Toast.makeText(PlayActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }else if(savedMessageFlag.equalsIgnoreCase("3")){
                        sendMessageEditText.setText("");
                        paLinearLayoutSendMessage.setVisibility(View.GONE);
                        Toast.makeText(PlayActivity.this, "Max 40 in a day", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Intent intent = new Intent(PlayActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(PlayActivity.this, "Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a form body by URL-encoding each key and value as UTF-8 and joining pairs with "&",
     * e.g. fid 4 and uid 12 give "fid=4&uid=12"; spaces become "+".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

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
}
