/*
 * Sends one POST request on a background thread and hands the parsed result to the request's
 * Handler. doInBackground joins server and method into a URL, sets auth-token and locale headers,
 * form-encodes the parameters through getQuery and reads the whole body into one string. A 200
 * body is mapped by Gson into a ServerResponse whose response holds the raw "data" member, while
 * any other status has its body read as an error object into a ServerResponseError. Timeouts and
 * Gson parse failures also become ServerResponseError values, other JSON or I/O failures yield
 * null, and onPostExecute posts whichever result was produced.
 */
package com.tallelin.smartcoach.rpc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tallelin.smartcoach.datatypes.FullDataBundle;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest extends AsyncTask<RequestInfo, Void, ServerResponse> {
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs those in that order, so the
     * Handler used belongs to the same request.
     */
    private RequestInfo requestInfo;
    private static final String DEBUG_TAG = "HTTPServerRequest";

    /**
     * Builds a form-encoded body with UTF-8 URL-encoded names and values, "=" inside each pair and
     * "&" between pairs; e.g. [("a","1 2"),("b","x")] gives "a=1+2&b=x", and an empty list gives
     * "".
     */
    private String getQuery(List<NameValuePair> strings)
            throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : strings)
        {
            // The flag skips the separator before the first pair only.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Only params[0] is used; any further RequestInfo arguments are ignored.
     */
    @Override
    protected ServerResponse doInBackground(RequestInfo... params) {
        // esto hace la peticion al background
        this.requestInfo = params[0];
        BufferedReader bufReader;
        InputStreamReader isReader;
        InputStream is;
        String line;
        StringBuilder jsonResult = new StringBuilder();

        try {
            // Server and method are concatenated with nothing between them, so any slash must
            // already be part of one of the two strings.
            String url = requestInfo.getServer() + requestInfo.getMethod();
            Log.d(DEBUG_TAG, "Connecting to: " + url.toString());
            URL mUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            // Headers, timeouts and method must be set before getOutputStream connects, as they
            // cannot be changed after that.
            conn.setRequestProperty("x-auth-token-vo", FullDataBundle.getInstance().getApiToken());
            conn.setRequestProperty("x-locale-vo", Locale.getDefault().getCountry());
            conn.setReadTimeout(25000); //milliseconds
            conn.setConnectTimeout(30000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            // Prepare query
            conn.setDoOutput(true);

            List<NameValuePair> newParams = new ArrayList<NameValuePair>();
            String param_value = "";
            for(RequestParameter param : requestInfo.getParams()){
                // Reset on each pass, so a parameter whose type matches none of the four branches
                // is sent with an empty value.
                param_value = "";
                if(param.getType() == RequestParameter.ParameterType.STRING){
                    param_value = (String) param.getParameter();
                }

                if(param.getType() == RequestParameter.ParameterType.INTEGER){
                    // Concatenation turns whatever object is stored into its toString text.
                    param_value = "" + param.getParameter();
                }

                if(param.getType() == RequestParameter.ParameterType.JSON_ARRAY){
                    param_value = ((JsonArray) param.getParameter()).toString();
                }

                if(param.getType() == RequestParameter.ParameterType.JSON_OBJECT){
                    param_value = ((JsonObject) param.getParameter()).toString();
                }

                NameValuePair new_param = new BasicNameValuePair(param.getKey(), param_value);
                newParams.add(new_param);
            }

            // Opening the output stream connects and sends the body, so the later connect() call
            // has nothing left to do.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(newParams));
            writer.flush();
            writer.close();
            os.close();


            conn.connect();

            // Blocks until the server answers; a timeout here surfaces as SocketTimeoutException.
            Integer responseCode = conn.getResponseCode();

            // For non-200 codes the body comes from the error stream, which is null when there is
            // no body, leading to the null return below.
            if(responseCode != 200){
                is = conn.getErrorStream();
            }else{
                is = conn.getInputStream();
            }

            // Transform the return bytes array to BufferReader ...
            // ... to handle large answers
            if(is == null){
                return null;
            }
            isReader = new InputStreamReader(is, "UTF-8");
            bufReader = new BufferedReader(isReader);

            // readLine strips line breaks, so lines are joined with none; this leaves JSON text
            // valid.
            while ((line = bufReader.readLine()) != null) {
                jsonResult.append(line);
            }

            bufReader.close();
            isReader.close();
            is.close();


            // The code is cached from the first call, so this repeats the earlier check.
            if(conn.getResponseCode() != 200){ // if :(, the error is returned

                // Expects a body shaped like {"error":{"code":n,"message":"..."}}; a missing key
                // throws JSONException, which ends in a null result.
                JSONObject error = new JSONObject(jsonResult.toString());
                ServerResponseError response = new ServerResponseError();
                JSONObject errorBlock = error.getJSONObject("error");

                response.setCode(errorBlock.getInt("code"));
                response.setMessage(errorBlock.getString("message"));
                response.setSuccess(false);
                response.setResponse(jsonResult.toString());
                return response;
            }

            // if everything ok, the returned json is the serialization of the returned JAVA Class
            // So just get the info and the data business in the JSON
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();

            ServerResponse response = gson.fromJson(jsonResult.toString(), ServerResponse.class);

            // Now get the data business in the JSON
            JSONObject json = new JSONObject(jsonResult.toString());
            // A missing "data" key throws JSONException and the whole call returns null.
            String data = json.getString("data");


            // just return the raw json
            response.setResponse(data);

            return response;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (JsonSyntaxException e) {
            ServerResponseError response = new ServerResponseError();
            response.setCode(Api.JSON_PARSE_ERROR);
            response.setMessage("Error on method: "+ requestInfo.getMethod());
            response.setSuccess(false);
            response.setResponse(jsonResult.toString());
            return response;
        } catch (SocketTimeoutException e) {
            ServerResponseError response = new ServerResponseError();
            response.setCode(Api.SOCKET_TIMEOUT);
            response.setMessage("Timeout on method: "+ requestInfo.getMethod());
            response.setSuccess(false);
            response.setResponse(jsonResult.toString());
            return response;
        } catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ServerResponse response) {
        // Runs on the UI thread; response may be null and callers must check msg.obj for it.
        Handler mHandler = requestInfo.getHandler();

        // msg.what is left at 0, so the receiving handler can tell results apart only through
        // msg.obj.
        Message msg = new Message();

        msg.obj = response;
        mHandler.sendMessage(msg);
    }

}
