/*
 * Name and value pair that HttpTask sends as one request header.
 */
package app.http;

public class HttpParam {
  String name;
  String value;

  public HttpParam() {
  }

  public HttpParam(String name, String value) {
    this.name = name;
    this.value = value;
  }
}
