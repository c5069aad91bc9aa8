// Stand-in for the Facebook SDK 3: the answer to a Graph request (a JSON object or an error).
package com.facebook;

import org.json.JSONObject;

public class Response {
    final JSONObject mGraphObject;
    final String mError;

    Response(JSONObject graphObject, String error) {
        mGraphObject = graphObject;
        mError = error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
    }
}
