/*
 * Callback that receives a clicked list item as a key-to-value map.
 */
package com.elvatia.esale.util;

import java.util.HashMap;

public interface AdapterClickCallBack {
	public void OnClick(HashMap<String, Object> item);
}
