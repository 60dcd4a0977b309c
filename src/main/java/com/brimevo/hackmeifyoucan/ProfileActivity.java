/*
 * Shows and edits the user's profile: a name, a second text called actext, a round profile image,
 * and account deletion behind two dialogs. Every server call is a POST to one server address, made
 * by an AsyncTask whose doInBackground sends either url-encoded form fields built by
 * getPostDataString or, for the image, a multipart body built by POST_Data. Each request carries a
 * Cookie header rebuilt from the tmnsnictbiwtsma and slc values in sharedPreferences. The form
 * tasks also store a new tmnsnictbiwtsma value from Set-Cookie, then their onPostExecute parses a
 * JSON reply whose state and loggedin fields decide between updating the screen and opening
 * LoginActivity. Saving a text or uploading an image ends by running GetPersonalInfoTask again to
 * redraw the profile.
 */
package com.brimevo.hackmeifyoucan;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the views and the state the tasks share. realPath and response carry data from the image
 * picker to SendImage, progress is the upload dialog, and sharedPreferences is the cookie store
 * that every request reads.
 */
public class ProfileActivity extends AppCompatActivity
{
    /**
     * Content container, made visible only from the Picasso callbacks when the profile image load
     * for option "1" finishes.
     */
    LinearLayout outerLinearLayout;
    /**
     * Spinner panel. It is made visible while a text save runs. It is hidden when a save replies,
     * when a profile image load succeeds or fails, or when a profile fetch fails.
     */
    RelativeLayout loadingPanel;
    TextView textView, textViewActext, deleteAccountOpenerTexView;
    ImageView imageView;
    Button chooseButton, setDefaultImageButton, nameSaveButton, actextSaveButton;
    RelativeLayout nameEditRelativeLayout, actextEditRelativeLayout;
    EditText nameEditText, actextEditText;
    SharedPreferences sharedPreferences;
    /**
     * Target of the multipart image upload in POST_Data; the form tasks write the same address
     * inline.
     */
    String UPLOAD_SERVER = "https://www.app-backend.example/start.php";
    /**
     * File path of the picked image, set in onActivityResult on the main thread and read by
     * SendImage on its worker thread.
     */
    String realPath;
    /**
     * Upload outcome passed from SendImage.doInBackground to onPostExecute: either the server's
     * reply text or a fixed failure message.
     */
    String response;
    /**
     * Non-cancelable upload dialog, created in SendImage.onPreExecute and dismissed when the
     * upload ends, whether it worked or not.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbarpr);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow finishes this activity rather than starting a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanelpr);
        outerLinearLayout = (LinearLayout) findViewById(R.id.pAOuterLinearLayoutOne);
        textView = (TextView) findViewById(R.id.pANametextView);
        imageView =(ImageView) findViewById(R.id.pAProfileImageView);

        chooseButton = (Button) findViewById(R.id.chooseButton);
        chooseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Verify User has permission to upload
                if (ContextCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    // True when the user has turned the request down before, so a short toast
                    // explains the need before the system asks again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(ProfileActivity.this, "External Storage permission is needed to upload image", Toast.LENGTH_SHORT).show();
                    }
                    // The picker is not opened here. Request code 1234 routes the user's answer to
                    // onRequestPermissionsResult, which opens the picker if permission is granted.
                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
                    return;
                }
                // Any image type can be picked; the chosen item comes back to onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });
        setDefaultImageButton = (Button) findViewById(R.id.setDefaultImageButton);
        setDefaultImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks the server to reset the image; SetDefaultImageJsonTask reloads the image
                // view if the server reports success.
                doSetDefaultImageJsonTask();
            }
        });

        textViewActext =   (TextView) findViewById(R.id.pAActextTextView);

        nameEditRelativeLayout = (RelativeLayout) findViewById(R.id.pANameEditRelativeLayout);
        nameEditText = (EditText) findViewById(R.id.pANameEditText);
        nameSaveButton = (Button) findViewById(R.id.pANameSaveButton);
        nameSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Option "1" marks the name; doSavePersonalInfoTask drops names shorter than two
                // characters after trimming.
                doSavePersonalInfoTask("1", nameEditText.getText().toString());
            }
        });

        actextEditRelativeLayout = (RelativeLayout) findViewById(R.id.pAActextEditRelativeLayout);
        actextEditText = (EditText) findViewById(R.id.pAActextEditText);
        actextSaveButton = (Button) findViewById(R.id.pAActextSaveButton);
        actextSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Option "2" sends the actext text, which has no client-side length check.
                doSavePersonalInfoTask("2", actextEditText.getText().toString());
            }
        });

        deleteAccountOpenerTexView = (TextView) findViewById(R.id.deleteAccountOpenerTexView);
        deleteAccountOpenerTexView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the first of two confirmation dialogs; the password is only asked for in
                // the second one.
                alertDialogeDeleteAccount().show();
            }
        });

        // Must be set before doPersonalInfoTask below, because every task reads its cookies from
        // these preferences on the worker thread.
        sharedPreferences = this.getSharedPreferences("com.brimevo.hackmeifyoucan", Context.MODE_PRIVATE);
        // Option "1" loads the name, the actext and the image; the image load is what reveals the
        // content.
        doPersonalInfoTask("1");
    }

    /**
     * Creates a new task on each call, because an AsyncTask instance can run only once; a failure
     * to start is only logged.
     */
    public void doSetDefaultImageJsonTask()
    {
        SetDefaultImageJsonTask task = new SetDefaultImageJsonTask();
        try
        {
            task.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // 1234 matches the request code that the choose button passes to requestPermissions.
            case 1234:
                // An empty grantResults array means the request was interrupted, so it is handled
                // the same way as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 0);
                } else
                {
                    Toast.makeText(this, "External Storage permission was not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Request codes this activity did not issue are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelling the picker gives a result other than RESULT_OK, and then nothing happens.
        if (resultCode == RESULT_OK)
        {
            if (data == null)
            {
                return;
            }
            // The content Uri is turned into a file path by a PathOfImage method chosen by API
            // level: one for below 11, one for 11 to 18, and one for 19 and higher.
            if (Build.VERSION.SDK_INT < 11)
                realPath = PathOfImage.PathAPI11(this, data.getData());

                // SDK >= 11 && SDK < 19
            else if (Build.VERSION.SDK_INT < 19)
                realPath = PathOfImage.Path_API18(this, data.getData());

                // SDK >= 19 (Android 4.4)
            else
                realPath = PathOfImage.Path_API19(this, data.getData());

            // The upload runs off the main thread; SendImage reads the realPath set just above.
            new SendImage().execute();
        }
    }


    /**
     * Uploads the file at filePath as one multipart/form-data part named image. It returns the
     * reply body when the server answers 200. Any other status, or any I/O error, ends in an
     * exception, which the catch below rethrows unchanged to SendImage.
     */
    public String POST_Data(String filePath) throws Exception
    {
        try
        {
            // The boundary puts the current time in milliseconds between five asterisks on each
            // side, so it changes with each upload.
            String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
            // Each chunk read from the file is at most 1 MiB (1048576 bytes).
            int maxBufferSize = 1024 * 1024;


            // The last path segment becomes the part's filename. For example, /sdcard/DCIM/a.jpg
            // splits into an empty string, sdcard, DCIM and a.jpg, and idx 3 picks a.jpg.
            String[] pathParts = filePath.split("/");
            int idx = pathParts.length - 1;

            File file = new File(filePath);
            Log.i("------------", filePath);

            // The file is opened before the connection, so a bad path throws FileNotFoundException
            // before any network traffic.
            FileInputStream fileInputStream = new FileInputStream(file);

            URL url = new URL(UPLOAD_SERVER);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            // setDoOutput allows a request body. Caching is off, so the upload always goes to the
            // server.
            con.setDoOutput(true);
            con.setUseCaches(false);

            con.setRequestMethod("POST");

            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // The server splits the body at this boundary, so it must match the boundary lines
            // written below.
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);



            // The Cookie header is built from the stored values. With both present it is
            // tmnsnictbiwtsma=X;slc=Y;, with only slc it is slc=Y;, and with neither no Cookie
            // header is sent.
            String sessionCookie = "";
            String sessionCookieVal = sharedPreferences.getString("tmnsnictbiwtsma", null);
            if(sessionCookieVal != null)
            {
                sessionCookie = "tmnsnictbiwtsma="+sessionCookieVal+";";
            }
            // super.getClass() still returns the runtime class, so the log names ProfileActivity.
            // Only whether each cookie exists is logged, not its value.
            Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookieVal != null));
            String somethingLikeCookie = "";
            String somethingLikeCookieVal = sharedPreferences.getString("slc", null);
            if(somethingLikeCookieVal != null)
            {
                somethingLikeCookie = "slc="+somethingLikeCookieVal+";";
            }
            if(!sessionCookie.equalsIgnoreCase("") || !somethingLikeCookie.equalsIgnoreCase("") )
            {
                con.setRequestProperty("Cookie", sessionCookie + somethingLikeCookie);
            }
            Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(somethingLikeCookieVal != null));



            // getOutputStream opens the connection, so every request header has to be set before
            // this line.
            DataOutputStream request = new DataOutputStream(con.getOutputStream());

            // Part headers: the opening boundary, a disposition with field name image and the
            // filename, and a fixed image/jpeg type whatever the file holds. The empty line
            // written after them ends the headers.
            request.writeBytes("--" + boundary + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"" + pathParts[idx] + "\"" + "\r\n");
            request.writeBytes("Content-Type: image/jpeg" + "\r\n");
            request.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");

            request.writeBytes("\r\n");

            // available() sizes each chunk from the bytes left, capped at maxBufferSize. A 2.5 MiB
            // file is read as 1 MiB, 1 MiB and 0.5 MiB. Then available() returns 0, a read of
            // length 0 returns 0 and the loop stops. An empty file never enters the loop.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // The buffer is allocated once at the first chunk size; later sizes can only be equal
            // or smaller.
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            // A CRLF ends the file data, and the closing boundary with a trailing -- ends the
            // multipart body.
            request.writeBytes("\r\n");
            request.writeBytes("--" + boundary + "--" + "\r\n");


            // Asking for the response completes the request; the status code is checked after
            // that.
            InputStream in = con.getInputStream();
            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Lines are joined without separators; the streams and the connection are closed
                // before the text is returned.
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null)
                {
                    response.append(line);
                }
                in.close();
                con.disconnect();
                fileInputStream.close();
                request.flush();
                request.close();
                return response.toString();
            }
            else
            {
                // Any other status releases the file and the connection, then throws, so SendImage
                // shows its own failure message.
                fileInputStream.close();
                request.close();
                con.disconnect();
                throw new Exception("Non ok response returned");
            }

        }
        catch (Exception e)
        {
            // The exception is rethrown unchanged, so callers see the original error.
            throw e;
        }
    }


    /**
     * Encodes every key and value of params as UTF-8 form text joined by &, turning each value
     * into a string with toString. For example, fid 13, opt 1 and texts "a b&c" give
     * fid=13&opt=1&texts=a+b%26c, in the order keys() yields them. An empty object gives an empty
     * string.
     */
    public String getPostDataString(JSONObject params) throws Exception
    {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();
        while (itr.hasNext())
        {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
            {
                // The first pair gets no leading &; every later pair gets one.
                first = false;
            }
            else
            {
                result.append("&");
            }
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Expects at least two arguments: the option ("1" for the name, "2" for actext) and the text.
     * A name under two characters after trimming, such as " a ", is dropped with no request and no
     * message. Otherwise the spinner is shown and the save task starts; its onPostExecute hides
     * the spinner again.
     */
    public void doSavePersonalInfoTask(String ... param)
    {
        if(param[0].equalsIgnoreCase("1") && param[1].trim().length()<2)
        {
            return;
        }
        SaveNameActextInServerTask task = new SaveNameActextInServerTask();
        try
        {
            // Shown before execute, so the spinner is visible for the whole request.
            loadingPanel.setVisibility(View.VISIBLE);
            task.execute(param[0], param[1]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts a profile fetch. The task keeps param[0] as opt: "1" also reloads the image, and any
     * other value refreshes only the two texts.
     */
    public void doPersonalInfoTask(String ... param)
    {
        GetPersonalInfoTask task = new GetPersonalInfoTask();
        try
        {
            task.execute(param[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Switches the editor of the clicked opener between VISIBLE and GONE. An INVISIBLE editor
     * counts as shown and becomes GONE. Views with any other id are ignored.
     */
    public void openNameOrActext(View v)
    {
        if(v.getId() ==  R.id.pANameEditTextOpener)
        {
            if(nameEditRelativeLayout.getVisibility() == View.GONE)
            {
                nameEditRelativeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                nameEditRelativeLayout.setVisibility(View.GONE);
            }
        }
        else if(v.getId() ==  R.id.pAActextEditTextOpener)
        {
            if(actextEditRelativeLayout.getVisibility() == View.GONE)
            {
                actextEditRelativeLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                actextEditRelativeLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Builds, but does not show, the first confirmation dialog from a custom layout. Yes opens the
     * password dialog and No only closes. Both buttons hide the soft keyboard and clear focus from
     * the delete opener.
     */
    public AlertDialog alertDialogeDeleteAccount()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated with a null parent because the dialog gives the view its own container when
        // setView is called.
        View customAlertDialogView = inflater.inflate(R.layout.delete_account_custom_dialog, null);

        builder.setView(customAlertDialogView);
        Button btnNo = (Button) customAlertDialogView.findViewById(R.id.cDialogDeleteAccountBtnNo);
        Button btnYes = (Button) customAlertDialogView.findViewById(R.id.cDialogDeleteAccountBtnYes);

        // Created before the listeners and declared final, so the anonymous click handlers can
        // capture it and dismiss it.
        final AlertDialog dialog = builder.create();

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The password dialog is shown before this one is dismissed, so one dialog stays
                // on screen during the switch.
                alertDialogeDeleteAccountDo().show();
                dialog.dismiss();
                // The window token comes from the root view reached through the opener, which is
                // enough to hide the keyboard for this window.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(deleteAccountOpenerTexView.getRootView().getWindowToken(), 0);
                deleteAccountOpenerTexView.clearFocus();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(deleteAccountOpenerTexView.getRootView().getWindowToken(), 0);
                deleteAccountOpenerTexView.clearFocus();
            }
        });

        return dialog;
    }



    /**
     * Builds the second dialog, which asks for the password. Yes with a blank or whitespace-only
     * entry does nothing and leaves the dialog open. Otherwise it starts the delete request with
     * the untrimmed text and closes.
     */
    public AlertDialog alertDialogeDeleteAccountDo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View customAlertDialogView = inflater.inflate(R.layout.delete_account_custom_dialog_do, null);

        builder.setView(customAlertDialogView);
        final EditText cDialogDeleteAccountDoTitleEditText = (EditText) customAlertDialogView.findViewById(R.id.cDialogDeleteAccountDoTitleEditText);
        Button btnNo = (Button) customAlertDialogView.findViewById(R.id.cDialogDeleteAccountDoBtnNo);
        Button btnYes = (Button) customAlertDialogView.findViewById(R.id.cDialogDeleteAccountDoBtnYes);

       final AlertDialog dialog = builder.create();

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String pass = cDialogDeleteAccountDoTitleEditText.getText().toString();
                if(pass.trim().equalsIgnoreCase(""))
                {
                    // The return comes before dismiss, so an empty entry keeps the dialog up for
                    // another try.
                    return;
                }
                doUserAccountDelete(pass);
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(deleteAccountOpenerTexView.getRootView().getWindowToken(), 0);
                deleteAccountOpenerTexView.clearFocus();

            }
        });
        btnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(deleteAccountOpenerTexView.getRootView().getWindowToken(), 0);
                deleteAccountOpenerTexView.clearFocus();
            }
        });

        return dialog;
    }

    /**
     * Checks for blank input again, so no caller can send an empty password. The text is sent as
     * given, with any surrounding spaces.
     */
    public void doUserAccountDelete(String param)
    {
        UserAccountDeleteTask task = new UserAccountDeleteTask();
        try
        {
            if(param.trim().equalsIgnoreCase("") )
            {
                return;
            }
            task.execute(param);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts fid 99 and the password as pwfordelete. It returns the raw reply text, or "false : "
     * followed by the status for a non-200 answer, or "Failed" on any exception. onPostExecute
     * then acts on the JSON reply.
     */
    public class UserAccountDeleteTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... param)
        {
            try
            {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("fid", "99");
                postDataParams.put("pwfordelete", param[0]);

                StringBuilder result = new StringBuilder();

                URL url = new URL("https://www.app-backend.example/start.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a Content-Length. Both timeouts are 15 seconds.
                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Same Cookie rule as POST_Data: each stored value adds name=value;, and no header
                // is sent when neither value exists.
                String sessionCookie = "";
                String sessionCookieVal = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sessionCookieVal != null)
                {
                    sessionCookie = "tmnsnictbiwtsma="+sessionCookieVal+";";
                }
                // Inside the task, super.getClass() gives the task's own class, so the log names
                // UserAccountDeleteTask.
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookieVal != null));
                String somethingLikeCookie = "";
                String somethingLikeCookieVal = sharedPreferences.getString("slc", null);
                if(somethingLikeCookieVal != null)
                {
                    somethingLikeCookie = "slc="+somethingLikeCookieVal+";";
                }
                if(!sessionCookie.equalsIgnoreCase("") || !somethingLikeCookie.equalsIgnoreCase("") )
                {
                    conn.setRequestProperty("Cookie", sessionCookie + somethingLikeCookie);
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(somethingLikeCookieVal != null));

                // Writing the form opens the connection. The writer is flushed and closed to
                // finish the body before the reply is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                // The connection is already open from getOutputStream, so this call is ignored.
                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                // Each Set-Cookie header is split on ; and each piece on =. For example,
                // tmnsnictbiwtsma=abc; path=/ stores abc. The slc value is never updated here.
                List<String> hf = headerFields.get("Set-Cookie");
                if(hf != null)
                {
                    for (String setCookie: hf)
                    {
                        String[] sc = setCookie.split(";");
                        for(int i = 0; i < sc.length; i++)
                        {
                            // A limit of -1 keeps trailing empty strings, so tmnsnictbiwtsma=
                            // splits into the name and an empty value, and the empty value is
                            // stored.
                            String[] pair = sc[i].split("=", -1);
                            for(int j = 0; j < pair.length; j++)
                            {
                                // Only a piece equal to the cookie name, ignoring case, matches;
                                // the value is the piece right after it.
                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma"))
                                {
                                    // apply updates the in-memory preferences at once, so the next
                                    // request already sends the new value.
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                // Only a 200 status has its body read.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        // The platform line separator is added back to each line, so the returned
                        // text keeps its line breaks.
                        result.append(line + System.getProperty("line.separator"));
                    }
                    reader.close();
                    conn.disconnect();
                    return result.toString();
                }
                else
                {
                    // This text is not JSON, so onPostExecute's parse throws and the user sees the
                    // generic error toast; "Failed" below ends the same way.
                    return "false : " + responseCode;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "Failed";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                // The reply holds string fields state and loggedin. Its response field holds JSON
                // text, and that text's class field holds JSON text again; each level is parsed in
                // turn from what getString returns.
                JSONObject jsonObject = new JSONObject(result);
                String state =jsonObject.getString("state");
                String loggedin =jsonObject.getString("loggedin");
                // Both flags must be the text true, in any letter case; any other value is handled
                // as logged out.
                if(state.equalsIgnoreCase("true") && loggedin.equalsIgnoreCase("true"))//user logged in
                {
                    String response = jsonObject.getString("response");
                    String rclass = new JSONObject(response).getString("class");
                    String userDeleted = new JSONObject(rclass).getString("adeleted");
                    // adeleted true shows the deleted toast and opens LoginActivity; any other
                    // value is reported as a wrong password.
                    if(userDeleted.equalsIgnoreCase("true"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastaccounthasbeendeleted), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                    else
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastincorrectpassword), Toast.LENGTH_LONG).show();
                    }
                }
                else //user is not logged in apparently
                {
                    // A logged-out reply sends the user to the login screen.
                    Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
            catch (Exception e)
            {
                // Bad JSON, missing fields, "Failed" and "false : " results all end here with the
                // generic error toast.
                e.printStackTrace();
                Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts fid 13 with opt and texts taken from the two arguments. Request, cookie and reply
     * handling match UserAccountDeleteTask. onPostExecute turns the server's textsaved code into a
     * screen update or a toast.
     */
    public class SaveNameActextInServerTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... param)
        {
            try
            {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("fid", "13");
                postDataParams.put("opt", param[0]);
                postDataParams.put("texts", param[1]);

                StringBuilder result = new StringBuilder();

                URL url = new URL("https://www.app-backend.example/start.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Cookie header built as in POST_Data.
                String sessionCookie = "";
                String sessionCookieVal = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sessionCookieVal != null)
                {
                    sessionCookie = "tmnsnictbiwtsma="+sessionCookieVal+";";
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookieVal != null));
                String somethingLikeCookie = "";
                String somethingLikeCookieVal = sharedPreferences.getString("slc", null);
                if(somethingLikeCookieVal != null)
                {
                    somethingLikeCookie = "slc="+somethingLikeCookieVal+";";
                }
                if(!sessionCookie.equalsIgnoreCase("") || !somethingLikeCookie.equalsIgnoreCase("") )
                {
                    conn.setRequestProperty("Cookie", sessionCookie + somethingLikeCookie);
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(somethingLikeCookieVal != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> hf = headerFields.get("Set-Cookie");
                // Stores a refreshed tmnsnictbiwtsma value as UserAccountDeleteTask does.
                if(hf != null)
                {
                    for (String setCookie: hf)
                    {
                        String[] sc = setCookie.split(";");
                        for(int i = 0; i < sc.length; i++)
                        {
                            String[] pair = sc[i].split("=", -1);
                            for(int j = 0; j < pair.length; j++)
                            {
                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma"))
                                {
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        result.append(line + System.getProperty("line.separator"));
                    }
                    reader.close();
                    conn.disconnect();
                    return result.toString();
                }
                else
                {
                    return "false : " + responseCode;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "Failed";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                // Hidden first, so the spinner started in doSavePersonalInfoTask goes away
                // whatever the reply holds, even if parsing then throws.
                loadingPanel.setVisibility(View.INVISIBLE);
                JSONObject jsonObject = new JSONObject(result);
                String state =jsonObject.getString("state");
                String loggedin =jsonObject.getString("loggedin");
                if(state.equalsIgnoreCase("true") && loggedin.equalsIgnoreCase("true"))//user logged in
                {
                    String response = jsonObject.getString("response");
                    String rclass = new JSONObject(response).getString("class");
                    String saved = new JSONObject(rclass).getString("textsaved");

                    // Code 1 means the name was saved. Its editor is cleared and closed, the
                    // profile is reloaded with option "2" so only the texts refresh, and the
                    // keyboard is hidden.
                    if(saved.equalsIgnoreCase("1"))
                    {
                        nameEditText.setText("");
                        nameEditRelativeLayout.setVisibility(View.GONE);
                        doPersonalInfoTask("2");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    }
                    else if(saved.equalsIgnoreCase("10"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastusernamefieldempty), Toast.LENGTH_SHORT).show();
                    }
                    else if(saved.equalsIgnoreCase("11"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastusernamenotvalid), Toast.LENGTH_SHORT).show();
                    }
                    else if(saved.equalsIgnoreCase("12"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastminmax), Toast.LENGTH_LONG).show();
                    }
                    else if(saved.equalsIgnoreCase("13"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastusernamealreadyexists), Toast.LENGTH_LONG).show();
                    }
                    else if(saved.equalsIgnoreCase("14"))
                    {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
                    }
                    else if(saved.equalsIgnoreCase("2"))
                    {
                        actextEditText.setText("");
                        actextEditRelativeLayout.setVisibility(View.GONE);
                        doPersonalInfoTask("2");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(actextEditText.getWindowToken(), 0);
                    }
                }
                else  //user is not logged in apparently
                {
                    // A logged-out reply opens LoginActivity.
                    Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads realPath through POST_Data behind a non-cancelable progress dialog and stores the
     * outcome in response. It then reloads the profile with option "1" so the new image is
     * fetched.
     */
    public class SendImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the main thread before doInBackground, so the dialog is up
            // before any network work starts.
            progress = new ProgressDialog(ProfileActivity.this);
            progress.setTitle(getResources().getString( R.string.cpopupuploading));
            progress.setMessage(getResources().getString( R.string.cpopupuploadingtext));
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A reply from POST_Data is kept as it is. Any exception, including a non-200
                // status, replaces it with a fixed message.
                response = POST_Data(realPath);
                progress.dismiss();

            } catch (Exception e) {
                response = "Image was not uploaded!";
                progress.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Any text that does not contain success, whether a reply or the failure message, is
            // shown as a long toast. The profile is reloaded either way.
            if(!response.contains("success"))
            {
                Toast.makeText(ProfileActivity.this, response, Toast.LENGTH_LONG).show();
            }
            doPersonalInfoTask("1");
        }
    }

    /**
     * Posts fid 12 and, on a logged-in reply, fills the name and actext views. With opt "1" it
     * also loads the profile image through Picasso, whose callbacks reveal the content and hide
     * the spinner.
     */
    public class GetPersonalInfoTask extends AsyncTask<String, Void, String>
    {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the worker's writes
         * visible to the main-thread callback.
         */
        private String opt;
        @Override
        protected String doInBackground(String... param)
        {
            opt = param[0];
            try
            {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("fid", "12");

                StringBuilder result = new StringBuilder();

                URL url = new URL("https://www.app-backend.example/start.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Cookie header built as in POST_Data.
                String sessionCookie = "";
                String sessionCookieVal = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sessionCookieVal != null)
                {
                    sessionCookie = "tmnsnictbiwtsma="+sessionCookieVal+";";
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookieVal != null));
                String somethingLikeCookie = "";
                String somethingLikeCookieVal = sharedPreferences.getString("slc", null);
                if(somethingLikeCookieVal != null)
                {
                    somethingLikeCookie = "slc="+somethingLikeCookieVal+";";
                }
                if(!sessionCookie.equalsIgnoreCase("") || !somethingLikeCookie.equalsIgnoreCase("") )
                {
                    conn.setRequestProperty("Cookie", sessionCookie + somethingLikeCookie);
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(somethingLikeCookieVal != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> hf = headerFields.get("Set-Cookie");
                // Stores a refreshed tmnsnictbiwtsma value as the other form tasks do.
                if(hf != null)
                {
                    for (String setCookie: hf)
                    {
                        String[] sc = setCookie.split(";");
                        for(int i = 0; i < sc.length; i++)
                        {
                            String[] pair = sc[i].split("=", -1);
                            for(int j = 0; j < pair.length; j++)
                            {
                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma"))
                                {
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        result.append(line + System.getProperty("line.separator"));
                    }
                    reader.close();
                    conn.disconnect();
                    return result.toString();
                }
                else
                {
                    return "false : " + responseCode;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "Failed";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Logs the time, the raw reply and the stored preference key names, but not their
            // values.
            Log.i("--------------",String.valueOf(new Timestamp(System.currentTimeMillis())));
            Log.i("--startActivity--XXX--",result);
            Log.i(sharedPreferences.getAll().keySet().toString(), "sharedpreference");
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                String state =jsonObject.getString("state");
                String loggedin =jsonObject.getString("loggedin");
                if(state.equalsIgnoreCase("true") && loggedin.equalsIgnoreCase("true"))//user logged in
                {
                    String response = jsonObject.getString("response");
                    String rclass = new JSONObject(response).getString("class");
                    // The class object must hold userid as an integer and imageone, username and
                    // actext as strings. If any of them is missing, an exception sends control to
                    // the catch.
                    JSONObject persinf = new JSONObject(rclass);
                    persinf.getInt("userid");
                    String imageone = persinf.getString("imageone");
                    String username = persinf.getString("username");
                    String actext = persinf.getString("actext");

                    if(opt.equals("1"))
                    {
                        String imageoneimg;
                        // The default image name maps to an empty file name, so the load targets
                        // the uploads folder itself. For example, a.jpg loads uploads/a.jpg, while
                        // pimagedefault.png loads uploads/.
                        if(imageone.equalsIgnoreCase("pimagedefault.png"))
                        {
                            imageoneimg = "";
                        }
                        else
                        {
                            imageoneimg=imageone;
                        }

                        // Memory and network caches are bypassed, so a newly uploaded image with
                        // an unchanged name is fetched again. The placeholder shows until the load
                        // ends, and CircleTransform is applied to the loaded bitmap.
                        Picasso.with(ProfileActivity.this)
                                .load("http://www.app-backend.example/uploads/" + imageoneimg)
                                .placeholder(R.mipmap.ic_launcher_round).transform(new CircleTransform())
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .into(imageView, new com.squareup.picasso.Callback()
                                {
                                    // Success and error do the same thing, so the content appears
                                    // even when the image cannot be loaded.
                                    @Override
                                    public void onSuccess()
                                    {
                                        imageView.setVisibility(View.VISIBLE);
                                        loadingPanel.setVisibility(View.INVISIBLE);
                                        outerLinearLayout.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onError()
                                    {
                                        imageView.setVisibility(View.VISIBLE);
                                        loadingPanel.setVisibility(View.INVISIBLE);
                                        outerLinearLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                    }

                    // The texts are set for every opt, right after the image load has been
                    // started.
                    textView.setText(username);
                    textViewActext.setText(actext);
                }
                else  //user is not logged in apparently
                {
                    // A logged-out reply opens LoginActivity.
                    Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The spinner is hidden here too, because no image callback will run after a
                // failed reply.
                loadingPanel.setVisibility(View.INVISIBLE);
                Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts only fid 18. A successcode of 1 reloads the image view from the uploads folder with no
     * file name. Any other code shows a short Error toast.
     */
    public class SetDefaultImageJsonTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... param)
        {
            try
            {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("fid", "18");

                StringBuilder result = new StringBuilder();

                URL url = new URL("https://www.app-backend.example/start.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Cookie header built as in POST_Data.
                String sessionCookie = "";
                String sessionCookieVal = sharedPreferences.getString("tmnsnictbiwtsma", null);
                if(sessionCookieVal != null)
                {
                    sessionCookie = "tmnsnictbiwtsma="+sessionCookieVal+";";
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookieVal != null));
                String somethingLikeCookie = "";
                String somethingLikeCookieVal = sharedPreferences.getString("slc", null);
                if(somethingLikeCookieVal != null)
                {
                    somethingLikeCookie = "slc="+somethingLikeCookieVal+";";
                }
                if(!sessionCookie.equalsIgnoreCase("") || !somethingLikeCookie.equalsIgnoreCase("") )
                {
                    conn.setRequestProperty("Cookie", sessionCookie + somethingLikeCookie);
                }
                Log.i(">>>>>:", super.getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(somethingLikeCookieVal != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> hf = headerFields.get("Set-Cookie");
                // Stores a refreshed tmnsnictbiwtsma value as the other form tasks do.
                if(hf != null)
                {
                    for (String setCookie: hf)
                    {
                        String[] sc = setCookie.split(";");
                        for(int i = 0; i < sc.length; i++)
                        {
                            String[] pair = sc[i].split("=", -1);
                            for(int j = 0; j < pair.length; j++)
                            {
                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma"))
                                {
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }
                        }
                    }
                }

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; )
                    {
                        result.append(line + System.getProperty("line.separator"));
                    }
                    reader.close();
                    conn.disconnect();
                    return result.toString();
                }
                else
                {
                    return "false : " + responseCode;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "Failed";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Same logging as GetPersonalInfoTask: time, raw reply and preference key names.
            Log.i("--------------",String.valueOf(new Timestamp(System.currentTimeMillis())));
            Log.i("--startActivity--XXX--",result);
            Log.i(sharedPreferences.getAll().keySet().toString(), "sharedpreference");
            try
            {
                JSONObject jsonObject = new JSONObject(result);
                String state =jsonObject.getString("state");
                String loggedin =jsonObject.getString("loggedin");
                if(state.equalsIgnoreCase("true") && loggedin.equalsIgnoreCase("true"))//user logged in
                {
                    String response = jsonObject.getString("response");
                    String rclass = new JSONObject(response).getString("class");
                    // successcode is read as an int; a missing or non-numeric value sends control
                    // to the catch.
                    int successcode = new JSONObject(rclass).getInt("successcode");
                    if(successcode == 1)
                    {
                        // Same load as the default-image case in GetPersonalInfoTask, but with no
                        // callback, so the spinner and outer layout keep their current visibility.
                        Picasso.with(ProfileActivity.this)
                                .load("http://www.app-backend.example/uploads/")
                                .placeholder(R.mipmap.ic_launcher_round).transform(new CircleTransform())
                                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                 .into(imageView);
                    }
                    else
                    {
                        Toast.makeText(ProfileActivity.this, "Error", Toast.LENGTH_SHORT).show();
                    }
                }
                else  //user is not logged in apparently
                {
                    // A logged-out reply opens LoginActivity.
                    Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
            catch (Exception e)
            {
                // Bad JSON, missing fields, "Failed" and "false : " results all end here with the
                // generic error toast.
                e.printStackTrace();
                Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString( R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
            }
        }
    }
}
