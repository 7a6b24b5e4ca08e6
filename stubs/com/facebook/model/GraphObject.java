// Stand-in for the Facebook SDK 3.x GraphObject (com.facebook.model): the JSON body of a Graph answer.
package com.facebook.model;

import org.json.JSONObject;

/**
 * The SDK's getProperty, setProperty and cast are missing.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
