package com.callenia.b;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON message from the game: its "code" says what it asks for.
 */
public class MessageParser {
    private final String code;

    public MessageParser(String json) {
        String value = null;
        try {
            value = new JSONObject(json).optString("code", null);
        } catch (JSONException | NullPointerException e) {
            // not a JSON object: no code
        }
        code = value;
    }

    public String getCode() {
        return code;
    }
}
