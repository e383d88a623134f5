/*
 * Callback that receives a parsed server reply; the HTTP tasks only print any JSONException it
 * throws.
 */
package com.elvatia.esale.util;

import com.elvatia.esale.model.JsonModel;

import org.json.JSONException;

public interface HttpCallBack {
	public void execute(JsonModel json) throws JSONException;
}
