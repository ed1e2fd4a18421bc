/*
 * Callback through which a loader hands back a parsed JSON object.
 */
package com.tormeria.enlapuertadetucasa.moreapps;

import org.json.JSONObject;

interface JsonLoaderDelegate {

	public void onGetJson(JSONObject json);
}
