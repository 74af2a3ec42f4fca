package converters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a response body into a JSON object for the network client.
 */
public class JsonConverter {
    public JSONObject convert(String body) throws JSONException {
        return new JSONObject(body);
    }
}
