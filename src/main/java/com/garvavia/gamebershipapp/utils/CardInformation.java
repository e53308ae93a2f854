/*
 * Holds one card's number, name, month and year as strings, and converts it to and from a JSON
 * object with those four keys.
 */
package com.garvavia.gamebershipapp.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved card, as CardManager keeps it.
 */
public class CardInformation {
	private String m_number;
	private String m_name;
	private String m_month;
	private String m_year;

	public CardInformation(String number, String name, String month, String year) {
		m_number = number;
		m_name = name;
		m_month = month;
		m_year = year;
	}

	/**
	 * getString throws JSONException when any of the four keys is missing, so a partial record is
	 * rejected.
	 */
	public CardInformation(JSONObject json) throws JSONException {
		this(json.getString("number"), json.getString("name"), json.getString("month"),
				json.getString("year"));
	}

	public String GetNumber() {
		return m_number;
	}

	/**
	 * Builds a new object on each call, with the same keys the JSON constructor reads, so the
	 * output can be read back.
	 */
	public JSONObject GetJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("number", m_number);
			json.put("name", m_name);
			json.put("month", m_month);
			json.put("year", m_year);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
