/*
 * Builds the device block that goes under an order's "meta" key, with one string field per setter;
 * OrderRequest reads the package-private json field directly when attaching it.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequestMeta {
  final JSONObject json;

  public OrderRequestMeta() {
    this(new JSONObject());
  }

  OrderRequestMeta(final JSONObject json) {
    this.json = json;
  }

  public void setModel(final String model) throws JSONException {
    this.json.put("model", model);
  }

  public void setMcc(final String mcc) throws JSONException {
    this.json.put("mcc", mcc);
  }

  public void setMnc(final String mnc) throws JSONException {
    this.json.put("mnc", mnc);
  }
}
