/*
 * Asks the back end for the current app version in the background and compares it with
 * R.string.version. If the reply is successful and its version is newer, it shows a dialog that
 * opens the download URL through ACTION_VIEW. Call checkUpdateInfo on the main thread with an
 * Activity context, because the callback shows a dialog on it.
 */
package com.elvatia.esale.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.elvatia.esale.R;
import com.elvatia.esale.model.JsonModel;

import org.json.JSONException;

/**
 * Asks the back end, quietly, for the newest app version. When it is newer than R.string.version,
 * a dialog offers it and opens its download address.
 */
public class UpdateManager {
	private Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo() {
		HttpGetAsyncTask task = new HttpGetAsyncTask(mContext, "Account/AppVersion", new HttpCallBack() {
			public void execute(JsonModel result) throws JSONException {
				if (result.status == 200 && result.data != null) {
					// getString throws JSONException when Version or Url is missing, and that
					// exception leaves the callback.
					String version = result.data.getString("Version");
					if (isNewer(version, mContext.getString(R.string.version))) {
						showNoticeDialog(version, result.data.getString("Url"));
					}
				}
			}
		});
		// Called before execute, so the setting applies to this request.
		task.setMsg(null);
		task.execute();
	}

	/**
	 * Compares dotted version numbers part by part, e.g. 1.10 is newer than 1.9.
	 */
	static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Missing parts count as 0, so "1.2" and "1.2.0" are equal and no update is offered; a
			// part that is not a number throws NumberFormatException.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private void showNoticeDialog(String version, final String url) {
		new AlertDialog.Builder(mContext).setTitle("软件更新")
				.setMessage("发现新版本 " + version + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens whatever handles the URL, usually a browser; the app does not
						// download it itself.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
