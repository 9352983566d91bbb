/*
 * Receives each request's result: parsed JSON when status is 0, otherwise an error code.
 */
package com.jalveria.mop;

import org.json.JSONObject;

interface ResponseCallback
{
	public void onSuccess(JSONObject json);
	public void onError(int error);
}
