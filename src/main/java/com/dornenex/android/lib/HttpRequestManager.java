package com.dornenex.android.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequestManager {

    private static final String mark = "-_.!~*'()\"";
    private static final char[] hex =
            "0123456789ABCDEF".toCharArray();

    private static int CONNECTION_TIME_OUT = 20 * 1000;  // 20 seconds
    private static int CONNECTION_READ_TIME_OUT = 5 * 1000;  // 5 seconds

    public boolean isConnectionAvailable(Context context)
    {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public String executeHttpRequest(String myurl) throws IOException
    {
        String strTAG = "HttpRequestManager|executeHttpRequest";
        InputStream is = null;

        Log.d(strTAG, "1");

        try {
            URL url = new URL(myurl);

            Log.d(strTAG, "2");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(CONNECTION_READ_TIME_OUT /* milliseconds */);
            conn.setConnectTimeout(CONNECTION_TIME_OUT /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            Log.d(strTAG, "3");

            conn.connect();
            int response = conn.getResponseCode();

            Log.d(strTAG, "4 " + response);

            String strResponse = "{" + response + "}";

            if (response == HttpURLConnection.HTTP_OK)
            {
                is = conn.getInputStream();
                Log.d(strTAG, "5");

                BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                StringBuilder builder = new StringBuilder();

                String line = null;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                strResponse = builder.toString();

                Log.d(strTAG, "6 : " + strResponse);
            }
            else
            {
                Log.d(strTAG, "9 : HTTP Error - Code: " + response);
            }

            return strResponse;

        } catch (IOException e) {

            Log.d(strTAG, "99 : IOException: " + e.toString());

            boolean isHTTPErrorTimeout = e.toString().contains("java.net.SocketTimeoutException");

            String strResponse = "{999}";

            if (isHTTPErrorTimeout)
            {
                strResponse = "{408}"; // Request Time-out
            }

            return strResponse;

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public String doPostData(String url, List<NameValuePair> adata)
    {
        String strTAG = "HttpRequestManager:doPostData";

        Log.d(strTAG, "1");

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_READ_TIME_OUT);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        HttpPost httppost = new HttpPost(url);

        Log.d(strTAG, "2. New httpost");

        String strResult = "";

        try
        {
            httppost.setEntity(new UrlEncodedFormEntity(adata));

            HttpResponse response = httpclient.execute(httppost);
            Log.d(strTAG, "3. Response" + response.getStatusLine().getStatusCode());

            if(response.getStatusLine().getStatusCode() == 200)
            {
                Log.d(strTAG, "4. OK");
                InputStream is = response.getEntity().getContent();
                strResult = inputStreamToString(is).toString();
            }else{
                Log.d(strTAG, "5. ");
                strResult = "~ERROR{US}HTTPResponse:{" + response.getStatusLine().getStatusCode() + "}";}

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

            Log.d(strTAG, "97. UnsupportedEncodingException ");

            strResult = "~ERROR{US}UnsupportedEncodingException:" + e.toString();

        } catch (ClientProtocolException e)
        {
            e.printStackTrace();

            Log.d(strTAG, "98. ClientProtocolException");

            strResult = "~ERROR{US}ClientProtocolException:" + e.toString();

        } catch (IOException e) {

            e.printStackTrace();

            Log.d(strTAG, "99. IOException ");

            strResult = "~ERROR{US}IOException:" + e.toString();

        } catch (Exception e) {

            e.printStackTrace();
            Log.d(strTAG, "100. Exception ");

            strResult = "~ERROR{US}Exception:" + e.toString();

        }
        httpclient.getConnectionManager().shutdown();
        return strResult;

    }

    private StringBuilder inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total;
    }

    // POST
    public String executeHttpPost(String pUrl, String pValues) throws IOException {

        String strTAG = "HttpRequestManager|executeHttpPost";
        String strResult = null;

        OutputStreamWriter os = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        Log.d(strTAG, "1");

        StringBuilder sb = null;

        try {
            URL url = new URL(pUrl);

            Log.d(strTAG, "2");

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod("POST");

            Log.d(strTAG, "3");

            os = new OutputStreamWriter(connection.getOutputStream());
            os.write(pValues);
            os.flush();
            os.close();

            Log.d(strTAG, "4");

            connection.getResponseCode();
            InputStream is = connection.getInputStream();

            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            sb = new StringBuilder();
            strResult = "";

            while ((strResult = br.readLine()) != null) {
                sb.append(strResult);
            }

            strResult = sb.toString();

            Log.d(strTAG, "5");

            Log.d("HttpPost result : ", strResult);

        } catch (IOException e) {

            Log.d(strTAG, "99");
            strResult = "Error occured when fetch URL request: " + e.toString();

        } finally {
            if (os != null) {
                os.close();
            }
            if (br != null) {
                br.close();
            }
        }

        return strResult;
    }

    // Percent-encodes spaces, quotes, parentheses and braces
    public String decodeToURLEncode(String pURLStr)
    {
        String strResult = pURLStr;

        strResult = strResult.replace(" ", "%20");
        strResult = strResult.replace("\"", "%22");
        strResult = strResult.replace("(", "%28");
        strResult = strResult.replace(")", "%29");
        strResult = strResult.replace("{", "%7B");
        strResult = strResult.replace("}", "%7D");

        return strResult;
    }


    // Keeps alphanumerics and the characters in mark, escapes everything else
    public String encodeURI(String argString)
    {
        StringBuilder uri = new StringBuilder();

        for (char c : argString.toCharArray())
        {
            if (c >= '0' && c <= '9' ||
                    c >= 'a' && c <= 'z' ||
                    c >= 'A' && c <= 'Z' || mark.indexOf(c) != -1)
            {
                uri.append(c);
            }else{
                appendEscaped(uri, c);
            }
        }

        return uri.toString();
    }

    private static void appendEscaped(StringBuilder uri, char c)
    {
        if (c <= 0xf) // \u000F
        {
            uri.append("%");
            uri.append('0');
            uri.append(hex[c]);
        }
        else if (c <= 0xff) // \u00FF
        {
            uri.append("%");
            uri.append(hex[c >> 4]);
            uri.append(hex[c & 0xf]);
        }
        else
        {
            uri.append('\\');
            uri.append('u');
            uri.append(hex[c >> 12]);
            uri.append(hex[(c >> 8) & 0xf]);
            uri.append(hex[(c >> 4) & 0xf]);
            uri.append(hex[c & 0xf]);
        }
    }
}
