// Stand-in for the SDK's request client: a real HTTP GET on a background thread (Java's proxy
// settings apply), answering onSuccess with the response as an org.apache.http.HttpResponse, or
// onFail with the reason.
package utils.act.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public class SClientRequest
{
  public interface OnRequestListener
  {
    void onSuccess(Object response);
    void onFail(String reason);
  }

  public static void get(final String url,final OnRequestListener listener)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        BasicHttpResponse response;
        try
        {
          HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
          conn.setConnectTimeout(10000);
          conn.setReadTimeout(10000);
          int code=conn.getResponseCode();
          if (code!=HttpURLConnection.HTTP_OK)
          {
            listener.onFail("HTTP "+code);
            return;
          }
          ByteArrayOutputStream body=new ByteArrayOutputStream();
          try (InputStream in=conn.getInputStream())
          {
            byte[] buf=new byte[8192];
            for (int n;(n=in.read(buf))>0;)
              body.write(buf,0,n);
          }
          response=new BasicHttpResponse(HttpVersion.HTTP_1_1,code,conn.getResponseMessage());
          response.setEntity(new ByteArrayEntity(body.toByteArray()));
        }
        catch (Exception e)
        {
          listener.onFail(String.valueOf(e));
          return;
        }
        listener.onSuccess(response);
      }
    }).start();
  }
}
