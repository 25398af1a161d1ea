package app.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public abstract class HttpRequest {
  /**
   * Stays null unless a subclass sets it, and then performRequest returns null without any network
   * call.
   */
  protected URL url = null;
  private ArrayList<HttpParam> params = new ArrayList<HttpParam>();

  public ArrayList<HttpParam> getParams() {
    return params;
  }

  public void setParams(ArrayList<HttpParam> params) {
    this.params = params;
  }

  /**
   * The header list, the same list getParams returns.
   */
  public void setHeaders(ArrayList<HttpParam> headers) {
    setParams(headers);
  }

  private HashMap<String, String> bodyParams = null;

  /**
   * Sent as a form body, which makes the request a POST.
   */
  public void setParams(HashMap<String, String> params) {
    this.bodyParams = params;
  }

  /**
   * The form body of the params, or null when none were set.
   */
  public RequestBody getBody() {
    if (bodyParams == null)
      return null;
    FormBody.Builder form = new FormBody.Builder();
    for (Map.Entry<String, String> param : bodyParams.entrySet()) {
      form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
    }
    return form.build();
  }
}
