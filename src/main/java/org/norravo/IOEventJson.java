/*
 * Writes one input event as JSON text with its key, the w and h sizes, the x and y point, the
 * oddEvent flag, the action code and the pointer id.
 */
package org.norravo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of one input event for RTCEngine.SendMessage.
 */
public class IOEventJson {
    /**
     * Puts the fields into json, or into a new object when json is null, and returns its text.
     */
    public String jsonMotionEvent(JSONObject json, String key, int w, int h, float x, float y,
                                  boolean oddEvent, int action, int pointerId) {
        // An object the caller passes in is filled in place and keeps these fields afterwards.
        if (json == null)
            json = new JSONObject();
        try {
            json.put("key", key);
            json.put("w", w);
            json.put("h", h);
            json.put("x", x);
            json.put("y", y);
            json.put("oddEvent", oddEvent);
            json.put("action", action);
            json.put("pointerId", pointerId);
        } catch (JSONException e) {
            // A failing put, such as one for a NaN or infinite x or y, only prints the trace, and
            // the text of the fields already put is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
