/*
 * Turns a dotted token into a claims map and converts org.json values into plain Java maps and
 * lists. decodeTokenClaims splits the token on '.', decodes the second segment as base64url and
 * passes the text to parseToJsonMap. parseToJsonMap builds a JSONObject, and toMap and toList then
 * convert it recursively, so nested objects become maps and arrays become lists.
 */
package auth.internal;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth_api.zzaag;
import com.google.android.gms.internal.firebase_auth_api.zzv;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser {
  public static final Logger logger = new Logger("JSONParser");

  /**
   * Converts each element in index order, recursing into nested arrays and objects. Other values,
   * such as strings and numbers, are kept as they are.
   */
  public static List<Object> toList(JSONArray array) throws JSONException {
    ArrayList list = new ArrayList();
    for (int i = 0; i < array.length(); i++) {
      Object value = array.get(i);
      if (value instanceof JSONArray) {
        value = toList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = toMap((JSONObject) value);
      }
      list.add(value);
    }
    return list;
  }

  public static Map<String, Object> decodeTokenClaims(String idToken) {
    // Throws for a null or empty token before any splitting.
    Preconditions.checkNotEmpty(idToken);
    List<String> parts = zzv.zza('.').zza((CharSequence) idToken);
    // A token without any '.' has only one part and yields an empty map rather than an error.
    if (parts.size() < 2) {
      logger.d("Invalid idToken");
      return new HashMap();
    }
    // The claims are the second, base64-encoded part of the token.
    byte[] payload = Base64.decode(parts.get(1), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    try {
      Map<String, Object> claims = parseToJsonMap(new String(payload, "UTF-8"));
      // parseToJsonMap returns null for empty text, so an empty payload also yields an empty map.
      // Malformed JSON instead makes this method throw zzaag.
      if (claims == null) {
        return new HashMap();
      }
      return claims;
    } catch (UnsupportedEncodingException e) {
      logger.e("Unable to decode token", e);
      return new HashMap();
    }
  }

  public static Map<String, Object> toMap(JSONObject object) throws JSONException {
    ArrayMap<String, Object> map = new ArrayMap<>();
    Iterator keys = object.keys();
    while (keys.hasNext()) {
      String key = (String) keys.next();
      // Each value is converted as in toList, so no nested JSONArray or JSONObject remains in the
      // result.
      Object value = object.get(key);
      if (value instanceof JSONArray) {
        value = toList((JSONArray) value);
      } else if (value instanceof JSONObject) {
        value = toMap((JSONObject) value);
      }
      map.put(key, value);
    }
    return map;
  }

  public static Map<String, Object> parseToJsonMap(String json) {
    if (TextUtils.isEmpty(json)) {
      return null;
    }
    try {
      JSONObject object = new JSONObject(json);
      if (object != JSONObject.NULL) {
        return toMap(object);
      }
      return null;
    } catch (Exception e) {
      throw new zzaag(e);
    }
  }
}
