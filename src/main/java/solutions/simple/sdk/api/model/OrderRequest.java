/*
 * Wraps an order JSON object and edits it in place, so toJsonString includes any meta set after
 * construction.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequest {
  private final JSONObject json;

  public OrderRequest(final JSONObject json) {
    this.json = json;
  }

  public OrderRequestMeta getMeta() throws JSONException {
    // Returns null instead of throwing when the order has no "meta" key.
    return this.json.has("meta") ? new OrderRequestMeta(this.json.getJSONObject("meta")) : null;
  }

  public void setMeta(final OrderRequestMeta meta) throws JSONException {
    this.json.put("meta", meta.json);
  }

  public String toJsonString() {
    return this.json.toString();
  }
}
