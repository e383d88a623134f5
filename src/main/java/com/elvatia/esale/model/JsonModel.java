/*
 * Holds one parsed back-end reply. Callers check status 200, then read data for a single object,
 * or list together with page, total and records for a paged result.
 */
package com.elvatia.esale.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A back-end reply: status 200 is success, msg the message; data or list with its paging.
 */
public class JsonModel {
	public int status;
	public String msg;
	/**
	 * Stays null when the reply carries no object, which UpdateManager checks for before it reads
	 * the reply.
	 */
	public JSONObject data;
	public JSONArray list;
	public int page;
	public int total;
	public int records;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setList(JSONArray list) {
		this.list = list;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setRecords(int records) {
		this.records = records;
	}
}
