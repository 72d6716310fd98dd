/*
 * Fetches URLs through URLConnection with a 30-second read timeout and turns the body into a
 * string, a Drawable or a JSONObject. getjson reads the body as text with getHttpInputString and
 * passes it to parseJSON(String), which accepts a JSON object or an array, which it wraps under
 * "item". Errors are caught and printed, not thrown: geturldata then returns null and getjson an
 * empty JSONObject, so callers must check the result's contents.
 */
package com.dalvolio;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

//設定Java網路功能相關程式碼
public class jsonhandler {
	
	
    
    /**
     * Only issues the request; the response body is never read, and its stream is closed.
     */
    public static void runurl(String path) {
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            // The read timeout is in milliseconds, so a stalled response fails after 30 seconds.
            conn.setReadTimeout(30000);
            conn.getInputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 將json資料變成字串
    public static String geturldata(String path) {
        // Stays null if the URL, connection or read fails.
        String resultString = null;
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(30000);
            InputStream inputStream = conn.getInputStream();
            resultString = getHttpInputString(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }
    
     /**
      * Decodes the URL's content into a Drawable and closes the stream after decoding.
      */
     public static Drawable loadImageFromUrl(String urlPath) {
         InputStream is = null;

         try {
             URL url = new URL(urlPath);
             is = (InputStream) url.getContent();
         } catch (Exception e) {
            e.printStackTrace();
         }

         Drawable d = Drawable.createFromStream(is, "src");
         if (is != null) {
             try {
                 is.close();
             } catch (IOException e) {
                 e.printStackTrace();
             }
         }
         return d;
     }

  //讀取網址並解析成json物件
    public static JSONObject getjson(String path) {
        // Returned unchanged if anything below throws, so a failed fetch gives an object with no
        // keys.
        JSONObject json = new JSONObject();
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(30000);
            InputStream inputStream = conn.getInputStream();
            String resultString = getHttpInputString(inputStream);
            Log.v("network", resultString);
            json =  parseJSON(resultString);
            Log.v("json log", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    // 將json類別資料轉化成regular資料
    private JSONObject parseJSON(InputStream inputStream) {
        JSONObject jsonObject = new JSONObject();
        try {
            byte[] data = readStream(inputStream);
            String jsonstring = new String(data);
            JSONArray jsonArray = new JSONArray(jsonstring);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                Log.v("log", jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Tries an object first, then an array; for example "[1,2]" becomes {"item":[1,2]}, and text
     * that is neither becomes an empty object.
     */
    public static JSONObject parseJSON(String jsonstring) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonstring);
        } catch (Exception e0) {
            try {
                JSONArray jsonArray = new JSONArray(jsonstring);
                jsonObject = new JSONObject();
                jsonObject.put("item", jsonArray);
            } catch (Exception e1) {
                jsonObject = new JSONObject();
                e1.printStackTrace();
            }
        }

        return jsonObject;
    }
    //讀取串流裡面的資料
    public byte[] readStream(InputStream inputStream) throws Exception {

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inputStream.close();
        return outStream.toByteArray();
    }
    //將輸入串流讀成字串
    public static String getHttpInputString(InputStream in){
        // Uses the platform's default charset with a 10240-character buffer; readLine drops each
        // line ending and "\n" is added back, so "\r\n" endings become "\n" and the result ends
        // with a newline.
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(in),10240);
        StringBuilder result=new StringBuilder();
        try
        {
            String line = null;
            while((line = bufReader.readLine()) != null)
            {
                result.append(line + "\n");
            }
        }catch(IOException e)
        {
            // After a read error the text read so far is still returned, and the stream is closed
            // in the finally block.
            e.printStackTrace();
        }
        finally
        {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

}
