/*
 * Runs one blocking HTTP call with OkHttp and hands the body text back to the caller; subclasses
 * supply onResult, which OneShotTask and PeriodicTask reach through ResultHandler. performRequest
 * turns the request's param list into headers, adds a form body when one is set, and appends fixed
 * headers. It keeps the response headers of the last call in the headers field.
 */
package app.http;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public abstract class HttpTask {
  private int      id = 0;
  private Header[] headers;

  public int getId() {
    return id;
  }

  public HttpTask(int id) {
    this.id = id;
  }

  public abstract void onResult(String result);

  public final String performRequest(HttpRequest request) {
    // A request without a URL yields null and makes no network call.
    if (request.url == null)
      return null;
    String str = null;

    try {
      OkHttpClient httpClient = new OkHttpClient();

      Request.Builder builder = new Request.Builder();
      builder.url(request.url.toString());

      // Request parameters are sent as headers
      ArrayList<HttpParam> paramList = request.getParams();
      // Each param is added with addHeader, so two params with the same name are both sent and do
      // not overwrite each other.
      for (HttpParam param : paramList) {
        builder.addHeader(param.name, param.value);
      }
      // A form body makes the request a POST; without one OkHttp sends a GET.
      if (request.getBody() != null)
        builder.post(request.getBody());

      builder.addHeader("Connection", "keep-alive");
      builder.addHeader("Cache-Control", "no-cache");
      // The form Content-Type header is sent on GET requests too.
      builder.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

      Response response = httpClient.newCall(builder.build()).execute();
      str = response.body().string();

      // Copies the response headers into Apache Header objects in the order OkHttp gives them,
      // replacing those of the previous call.
      headers = new Header[response.headers().size()];
      Headers headerSet = response.headers();
      for (int i = 0; i < headerSet.size(); i++) {
        String name = headerSet.name(i);
        String value = headerSet.value(i);
        Header header = new BasicHeader(name,value);
        headers[i] = header;
      }

      Log.i("HttpService", "response.isSuccessful() : " + response.isSuccessful());
      Log.i("HttpService", "response.code() : " + response.code());
      Log.i("HttpService", "response.message() : " + response.message());
      Log.i("HttpService", "body : " + str);

    } catch (IOException e) {
      // The exception is only printed, and str is still null here, so a network failure shows up
      // to the caller as a null result.
      e.printStackTrace();
    }
    return str;
  }
}
