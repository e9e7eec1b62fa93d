/*
 * Parses an error reply shaped like {"errors":{"id":"..."}} into a read-only object, throwing
 * JSONException when either key is missing or has the wrong type.
 */
package solutions.simple.sdk.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {
  private final Errors errors;

  public ErrorResponse(final JSONObject json) throws JSONException {
    this.errors = new Errors(json.getJSONObject("errors"));
  }

  public Errors getErrors() {
    return this.errors;
  }

  public static class Errors {
    private final String id;

    Errors(final JSONObject json) throws JSONException {
      this.id = json.getString("id");
    }

    public String getId() {
      return this.id;
    }
  }
}
