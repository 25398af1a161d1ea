package app.http;

import java.net.URL;
import java.util.ArrayList;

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
}
