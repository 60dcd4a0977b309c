/*
 * Loads a list of user entries from the server when the view is built and shows them in a
 * RecyclerView. onCreateView sets up the list and preferences and then calls
 * startGetYouHackedListJsonTask. That shows the loading panel and runs GetYouHackedListJsonTask,
 * which posts fixed form fields with stored cookies on a background thread and saves a returned
 * tmnsnictbiwtsma cookie. onPostExecute parses the response into UsersYhOneItemClass entries, or
 * opens LoginActivity when the server reports a failed state or no login. There is no user input;
 * the list is refreshed only by another call to startGetYouHackedListJsonTask.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivityTabPageThreeFragment extends Fragment {
	SharedPreferences sharedPreferences;
    /**
     * Null until onCreateView runs; cleared and refilled on each accepted response before the
     * adapter is notified.
     */
    public ArrayList<UsersYhOneItemClass> users;
    RecyclerView recyclerView;
    UsersYhRecyclerViewAdapter myAdapter;
    RelativeLayout loadingPanel;
    View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_start_tab_page_three_fragment, container, false);
		loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanelTabFour);
		myAdapter = new UsersYhRecyclerViewAdapter(this);
		users = new ArrayList<>();
		recyclerView = (RecyclerView) rootView.findViewById(R.id.safrlRecyclerView);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(myAdapter);
		// Must come before the task starts, since doInBackground reads the cookie values from this
		// field.
		sharedPreferences = getActivity().getSharedPreferences("com.brimevo.hackmeifyoucan", Context.MODE_PRIVATE); 		
		
		startGetYouHackedListJsonTask();
		return rootView;
	}	
	/**
	 * An AsyncTask instance can run only once, so each call builds a new task. The panel is made
	 * visible here and hidden in onPostExecute.
	 */
	public void startGetYouHackedListJsonTask(){    		
		//Async Task Call
		GetYouHackedListJsonTask myTask = new GetYouHackedListJsonTask();
		try{
			loadingPanel.setVisibility(View.VISIBLE);			
			myTask.execute();
		} catch(Exception e){
			e.printStackTrace();
		} 	
	}	
	/**
	 * Takes no parameters. It returns the response body on HTTP 200, "false : " plus the status
	 * code otherwise, or "Failed" on any exception.
	 */
	public class GetYouHackedListJsonTask extends AsyncTask<String, Void, String> { 		
    	protected String doInBackground(String... parameter) { 
	    	String responseStr=null;	        
    		try{
    			// Both fields are fixed, so every request this task sends carries the same fid 3
    			// and opt 2.
    			JSONObject postDataParams =new JSONObject();
	    		postDataParams.put("fid","3");
	    		postDataParams.put("opt","2");	    		
	    		StringBuilder sb = new StringBuilder();
		    	URL url = new URL("https://api.sample-host.example/start.php");
		        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.setChunkedStreamingMode(0);
		        conn.setReadTimeout(15000);
		        conn.setConnectTimeout(15000);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true); 
		        conn.setDoOutput(true);
		        // The Cookie header is added only when tmnsnictbiwtsma or slc is stored, for
		        // example "tmnsnictbiwtsma=X;" when only the first exists.
		        String cookies="";
		    	String sess = sharedPreferences.getString("tmnsnictbiwtsma", null);
		    	if(sess!=null){cookies = "tmnsnictbiwtsma=" + sess + ";";}
		    	Log.i(">>>>>:",getClass().getName()+">>>>>>>>SESS OUT>>>>>>>>>>>>"+(sess!=null));	    	
		    	String slccookies="";
		    	String slc = sharedPreferences.getString("slc", null);
		    	if(slc!=null){slccookies = "slc=" + slc + ";";}
		    	if(!cookies.equalsIgnoreCase("") || !slccookies.equalsIgnoreCase("")){conn.setRequestProperty("Cookie", cookies + slccookies);} 
		    	Log.i(">>>>>:",getClass().getName()+">>>>>>>>SLC OUT>>>>>>>>>>>>"+(slc!=null));
		    	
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
				// Each Set-Cookie value is split into ";" attributes and then "=" parts, keeping
				// empty parts. The part following tmnsnictbiwtsma replaces the stored session
				// value, so later requests from either tab send it.
				if(cookiesHeader!=null){
		    	   for(String cookie : cookiesHeader){
		    		    String[] atrs = cookie.split(";");
		    		    for(int i=0;i<atrs.length;i++){
		    		    	String[] cok = atrs[i].split("=", -1);
		    		    	for(int j=0;j<cok.length;j++){
		    		    		if(cok[j].equalsIgnoreCase("tmnsnictbiwtsma")){
		    		    			sharedPreferences.edit().putString("tmnsnictbiwtsma",cok[j+1]).apply();
		    		    		}
		    		    	}
		    		    }
		    	   }
				}
		        
		        int responseCode=conn.getResponseCode();	        
		        // Only a 200 response body is read and returned; other codes fall through to the
		        // error string.
		        if (responseCode == HttpURLConnection.HTTP_OK) {
		            InputStream input = conn.getInputStream();
		            String line = "";
		            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		            while ((line = reader.readLine()) != null) {
		            	sb.append(line + System.getProperty("line.separator"));
		            }		            
		            reader.close();
		            conn.disconnect();
		            responseStr = sb.toString();
		            return responseStr;
		        } else {
		        	// This string is not JSON, so onPostExecute shows the error toast instead of a
		        	// list.
		        	responseStr="false : "+responseCode;
		        }
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    	responseStr="Failed";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	responseStr="Failed";
		    } 
	    	return responseStr;
    	}    
    	@Override  
    	protected void onPostExecute(String result) { 			 
    		super.onPostExecute(result); 
    		Log.i("------------------","-----------------------------------"+result);			
    		try {
    			loadingPanel.setVisibility(View.INVISIBLE);
    			JSONObject responseStringObj = new JSONObject(result);
    			String state = responseStringObj.getString("state");
    			String loggedin = responseStringObj.getString("loggedin");
    			// Anything other than state and loggedin both "true", ignoring case, sends the
    			// user to the login screen.
    			if (state.equalsIgnoreCase("true") && loggedin.equalsIgnoreCase("true")){    				
    				String response = responseStringObj.getString("response");
    				JSONObject responseObj = new JSONObject(response);
    				String cl=responseObj.getString("class");
    				JSONArray jsonCl = new JSONArray(cl);	
    				JSONObject jCl=jsonCl.getJSONObject(0);
    				String resultUser = jCl.getString("resultuser");   				
    				JSONArray jsonResultUser = new JSONArray(resultUser);
    				users.clear();
	                for(int i = 0; i < jsonResultUser.length(); i++){ 	    
	                    JSONObject jResultUser = jsonResultUser.getJSONObject(i);	
	                    
	                    int uid = Integer.parseInt(jResultUser.getString("uid"));
	                    String foto = jResultUser.getString("foto");
	                    String uname = jResultUser.getString("uname");
	                    String text = jResultUser.getString("text");
	                    String actext = jResultUser.getString("actext");
	                    // hacktime is read with getLong, which takes a JSON number or a numeric
	                    // string. The other fields are strings, and uid must parse as an int.
	                    long hacktime = jResultUser.getLong("hacktime");
	                    users.add(new UsersYhOneItemClass(uid,foto,uname,text,actext,hacktime));	                    
	                }
	                myAdapter.notifyDataSetChanged();
	        	} else{
	        		Intent myIntent = new Intent(getActivity(), LoginActivity.class);
	                startActivity(myIntent);
	        	}
    		} catch (Exception e) {
    			e.printStackTrace();
    			Toast.makeText(getActivity(), getResources().getString(R.string.ctoastanerrorhasoccured), Toast.LENGTH_LONG).show();
    		}
    	}	    	
	}
	/**
	 * Builds the form body from params as URL-encoded key=value pairs joined by "&". With this
	 * task's fields it yields "fid=3&opt=2" in whatever order params.keys() returns.
	 */
	public String getPostDataString(JSONObject params) throws Exception {	    
	    StringBuilder result = new StringBuilder();
	    boolean first = true;	    
	    Iterator<String> itr = params.keys();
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
