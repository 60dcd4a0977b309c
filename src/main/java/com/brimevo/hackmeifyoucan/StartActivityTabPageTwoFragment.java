/*
 * Loads a list of players from the game server and shows it in a scrolling list on one tab of the
 * start screen. When the view is created, the fragment builds the list and its adapter and starts
 * a background task. The task posts a form with stored cookies, saves any new session cookie and
 * returns the response body. Its completion step parses the JSON into the shared users list and
 * refreshes the adapter. If the server reports the user is not logged in, the completion step
 * opens the login screen instead.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivityTabPageTwoFragment extends Fragment {
    /**
     * The adapter reads this list by position, so it must hold exactly the rows to show; it is
     * replaced in place, never reassigned after onCreateView.
     */
    public ArrayList<UsersHyOneItemClass> users;
    RecyclerView recyclerView;
    UsersHyRecyclerViewAdapter myAdapter;
    RelativeLayout loadingPanel;
    SharedPreferences sharedPreferences;
    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.activity_start_tab_page_two_fragment,
                container, false);
        loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanelTabFour);
        // The adapter gets the fragment itself and later reads users through it, so users must
        // exist before the list first asks for its item count.
        myAdapter=new UsersHyRecyclerViewAdapter(this);
        users=new ArrayList<UsersHyOneItemClass>();

        recyclerView=(RecyclerView) rootView.findViewById(R.id.tab2RecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(myAdapter);
        // The same preferences file holds the session and slc cookie values that the task sends
        // and updates.
        sharedPreferences=getActivity().getSharedPreferences("com.brimevo.hackmeifyoucan",Context.MODE_PRIVATE);

        // Every new view starts a fresh download, so recreating the view reloads the list.
        startGetHackersListJsonTask();
        return rootView;
    }

    public void startGetHackersListJsonTask(){
        GetHackersListJsonTask getHackersListJsonTask=new GetHackersListJsonTask();
        try {
            // The panel is shown before the task starts and is hidden again in onPostExecute,
            // whatever the outcome.
            loadingPanel.setVisibility(View.VISIBLE);
            getHackersListJsonTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the request off the main thread and returns either the raw body, "false : " plus the
     * HTTP code, or "Failed"; onPostExecute receives that string on the main thread.
     */
    public class GetHackersListJsonTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... strings) {
            try
            {
                URL url = new URL("https://www.gameserver.example/start.php");

                JSONObject jsonObject=new JSONObject();
                jsonObject.put("fid","3");
                jsonObject.put("opt","1");
                StringBuilder sb = new StringBuilder();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Chunk length 0 lets the platform pick its default chunk size, so the body is
                // streamed without a known length.
                conn.setChunkedStreamingMode(0);
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                /*send the cookie to the server whith header cookie*/
                String sessionHeader = "";
                String sessionCookie = sharedPreferences.getString("tmnsnictbiwtsma",null);
                if(sessionCookie != null) {
                    // Each present cookie becomes "name=value;", so with both stored the header
                    // reads "tmnsnictbiwtsma=A;slc=B;".
                    sessionHeader = "tmnsnictbiwtsma"+"="+sessionCookie+";";
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sessionCookie != null));

                String slcHeader = "";
                String slcCookie = sharedPreferences.getString("slc",null);
                if(slcCookie != null) {
                    slcHeader = "slc"+"="+slcCookie+";";
                }
                // The Cookie header is set only when at least one of the two values was stored;
                // with neither, the request goes out without it.
                if(!(sessionHeader.equalsIgnoreCase("")&&slcHeader.equalsIgnoreCase(""))){
                    conn.setRequestProperty("Cookie",sessionHeader+slcHeader);
                }
                Log.i(">>>>>:", super.getClass().getName() + ">>>>>>>>SLC OUT>>>>>>>>>>>>"+(slcCookie != null));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The JSON object is sent as a URL-encoded form, not as JSON.
                writer.write(getPostDataString(jsonObject));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

            /*try to get cookies and save them*/
                Map<String, List<String>> headers = conn.getHeaderFields();
                // Only the session cookie is read back from the response; the slc value is sent
                // but never updated here.
                List<String> cookiesHeader = headers.get("Set-Cookie");
                if (cookiesHeader != null) {
                    for (String cookie : cookiesHeader) {
                        String[] parts = cookie.split(";");
                        for(int i=0;i<parts.length;i++)
                        {
                            // The limit of -1 keeps a trailing empty piece, so "tmnsnictbiwtsma="
                            // stores an empty string. Pieces after the first ';' keep their
                            // leading space, so an exact name match there needs no space before
                            // the name.
                            String[] pair = parts[i].split("=", -1);
                            for(int j=0;j<pair.length;j++)
                            {
                                if(pair[j].equalsIgnoreCase("tmnsnictbiwtsma"))
                                {
                                    sharedPreferences.edit().putString("tmnsnictbiwtsma", pair[j+1]).apply();
                                }
                            }

                        }
                    }
                }

                int responseCode=conn.getResponseCode();

                // Only HTTP 200 returns the body; any other code returns text such as "false :
                // 500", which is not JSON and ends in the error toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                    while ((line=br.readLine()) != null) {
                        sb.append(line+System.getProperty("line.separator"));
                    }
                    br.close();
                    conn.disconnect();
                }
                else {
                    sb=new StringBuilder();
                    sb.append("false : "+responseCode);
                }


                return sb.toString();
            }
            catch(MalformedURLException ue) {
                ue.printStackTrace();
                return "Failed";
            }
            catch(Exception e) {
                e.printStackTrace();
                return "Failed";
            }


        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            Log.i("------------------", "-----------tzz---------------------"+s);
            try
            {
                // The panel is hidden before parsing, so a parse error still removes it.
                loadingPanel.setVisibility(View.INVISIBLE);
                JSONObject jsonobject = new JSONObject(s);
                String state=jsonobject.getString("state");
                String isloggedIn=jsonobject.getString("loggedin");

                // Both flags must be the string "true"; any other values open the login screen,
                // while a missing key throws and shows the toast instead.
                if (state.equalsIgnoreCase("true")&&isloggedIn.equalsIgnoreCase("true")) {
                    // The response and class fields hold JSON as strings, so each level is parsed
                    // again; only the first element of class supplies the users.
                    JSONObject jsonobject2 = new JSONObject(jsonobject.getString("response"));

                    JSONArray jsonarray = new JSONArray(jsonobject2.getString("class"));
                    JSONArray usersArray = new JSONArray(jsonarray.getJSONObject(0).getString("resultuser"));

                    // Clearing first makes a repeated load replace the rows rather than append to
                    // them.
                    users.clear();
                    for (int i=0; i<usersArray.length(); i++){
                        JSONObject tempJsonObject=usersArray.getJSONObject(i);

                        // uid arrives as a string and is parsed to an int, while hacktime is read
                        // as a number of seconds.
                        int id=Integer.parseInt(tempJsonObject.getString("uid"));
                        String imgPath=tempJsonObject.getString("foto");
                        String username=tempJsonObject.getString("uname");
                        String levelName=tempJsonObject.getString("text");
                        String actext=tempJsonObject.getString("actext");
                        long timestamp=tempJsonObject.getLong("hacktime");
                        users.add(new UsersHyOneItemClass(id,imgPath,username,levelName,actext,timestamp));
                    }

                    myAdapter.notifyDataSetChanged();
                }
                else
                {
                    Intent intent=new Intent(getActivity(),LoginActivity.class);
                    startActivity(intent);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Joins every key and value as key=value pairs separated by '&', encoding both as UTF-8, in
     * the order keys() yields them; for example fid "3" and opt "1" give "fid=3&opt=1", and an
     * empty object gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr=params.keys();
        while(itr.hasNext()){
            String key= itr.next();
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
