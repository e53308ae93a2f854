/*
 * Holds one game's display data (name, icon id, game id, developer and stores) and converts it to
 * and from JSON for the GameInterface contract.
 */
package com.garvavia.gamebershipapp.games;

import org.json.JSONException;
import org.json.JSONObject;

public class GameAvatar implements GameInterface {
	private String m_name;
	private String m_iconId;
	// identificador para google play, apptoide
	private String m_gameId;
	private String m_developer;
	private String m_stores;

	@Override
	public String GetName() {
		return this.m_name;
	}

	public String GetIconId() {
		return this.m_iconId;
	}

	@Override
	public String GetGameId() {
		return this.m_gameId;
	}

	public String GetDeveloper() {
		return this.m_developer;
	}

	@Override
	public String GetStores() {
		return this.m_stores;
	}

	@Override
	public JSONObject GetJson() {
		final JSONObject json = new JSONObject();

		try {
			json.put("name", this.m_name);
			json.put("iconId", this.m_iconId);
			json.put("identifier", this.m_gameId);
			json.put("stores", this.m_stores);
			json.put("developer", this.m_developer);

		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Two key sets are accepted. The first is name/iconId/identifier/stores/developer, as GetJson
	 * writes it; the second is title/icon/appId/developer/stores. Each block stops at its first
	 * missing key but keeps what it already assigned. The second block overwrites the first
	 * wherever its keys exist.
	 */
	@Override
	public void ParseJson(JSONObject json) {
		try {
			this.m_name = json.getString("name");
			this.m_iconId = json.getString("iconId");
			this.m_gameId = json.getString("identifier");
			this.m_stores = json.getString("stores");
			this.m_developer = json.getString("developer");
		} catch (JSONException e) {

		}
		try {
			this.m_name = json.getString("title");
			this.m_iconId = json.getString("icon");
			this.m_gameId = json.getString("appId");
			this.m_developer = json.getString("developer");
			this.m_stores = json.getString("stores");

		} catch (JSONException e) {

		}
	}

}
