package app.http;

/**
 * Name and value are sent as one request header.
 */
public class HttpParam {
  String name;
  String value;

  public HttpParam() {
  }

  public HttpParam(String paramString1, String paramString2) {
    this.name = paramString1;
    this.value = paramString2;
  }
}
