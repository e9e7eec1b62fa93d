/*
 * Computes a signature as the HMAC-SHA256 of the JSON text keyed with the given key, written as
 * lowercase hex; the test matches it to ApiCallFragment's X-Signature value.
 */
package solutions.simple.sdk.util;

import android.support.annotation.NonNull;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureHelper {
  // The project's hidden offset tables; this source does not hold them.
  public static final int[] SDK_KEY_OFFSETS = {};
  public static final int[] STAGING_URL_OFFSETS = {};
  public static final int[] PRODUCTION_URL_OFFSETS = {};

  public static String getRestApiSignature(@NonNull final String json, @NonNull final String key) {
    try {
      final Mac mac = Mac.getInstance("HmacSHA256");

      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));

      // BigInteger(1, ...) reads the 32-byte digest as unsigned, and %064x pads it with leading
      // zeros, so the result is always 64 characters.
      return String.format("%064x", new BigInteger(1, mac.doFinal(json.getBytes(StandardCharsets.UTF_8))));
    } catch (final GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
