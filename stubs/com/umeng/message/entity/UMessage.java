// Stand-in: a pushed message of the local push replacement, read from JSON of the form
// {"msg_id": "...", "body": {"title": "...", "text": "...", "custom": "..."}, "extra": {"key": "value"}}.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
    public String msg_id;
    public String title;
    public String text;
    public String custom;
    /** null when the message has no "extra". */
    public Map<String, String> extra;

    public UMessage(JSONObject json) throws JSONException {
        msg_id = json.getString("msg_id");
        JSONObject body = json.optJSONObject("body");
        if (body != null) {
            title = body.optString("title");
            text = body.optString("text");
            custom = body.optString("custom");
        }
        JSONObject ex = json.optJSONObject("extra");
        if (ex != null) {
            extra = new HashMap<>();
            for (Iterator<String> it = ex.keys(); it.hasNext(); ) {
                String key = it.next();
                extra.put(key, ex.getString(key));
            }
        }
    }
}
