/*
 * Parses a successful order reply shaped like {"data":{"link":"..."}} and keeps only the link;
 * missing keys throw JSONException.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponse {
  private final Data data;

  public OrderResponse(final JSONObject json) throws JSONException {
    this.data = new Data(json.getJSONObject("data"));
  }

  public Data getData() {
    return this.data;
  }

  public static class Data {
    private final String link;

    Data(final JSONObject json) throws JSONException {
      this.link = json.getString("link");
    }

    public String getLink() {
      return this.link;
    }
  }
}
