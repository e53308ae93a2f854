/*
 * Describes an installable game: its name, package and activity to launch, version, download URL,
 * icon id, game id and stores. Every string starts empty and the version starts at 1. ParseJson
 * reads back the keys GetJson writes, but it takes the package name from the intentRunner value
 * rather than the packageName key.
 */
package com.garvavia.gamebershipapp.games;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInformation implements GameInterface {
	private String m_name = "";
	private String m_packageName = "";
	private String m_intentRunner = "";
	private int m_version = 1;
	private String m_url = "";
	private String m_iconId = "";
	// identificador para google play, apptoide
	private String m_gameId = "";
	private String m_stores = "";

	public String GetName() {
		return this.m_name;
	}

	public String GetPackName() {
		return this.m_packageName;
	}

	public String GetIntent() {
		return this.m_intentRunner;
	}

	public int GetVersion() {
		return this.m_version;
	}

	public String GetUrl() {
		return this.m_url;
	}

	public String GetIconId() {
		return this.m_iconId;
	}

	public String GetGameId() {
		return this.m_gameId;
	}

	public String GetStores() {
		return this.m_stores;
	}

	public void SetName(final String name) {
		this.m_name = name;
	}

	public void SetPackageName(final String name) {
		this.m_packageName = name;
	}

	public void SetVersion(final int version) {
		this.m_version = version;
	}

	public void SetUrl(final String url) {
		this.m_url = url;
	}

	public void SetIconId(final String id) {
		this.m_iconId = id;
	}

	public void SetGameId(final String id) {
		this.m_gameId = id;
	}

	public void SetStores(final String store) {
		this.m_stores = store;
	}

	public JSONObject GetJson() {
		final JSONObject json = new JSONObject();

		try {
			json.put("name", this.m_name);
			json.put("packageName", this.m_packageName);
			// Written as "package/activity" and under "downloadURL", as ParseJson reads them.
			json.put("intentRunner", this.m_packageName + "/" + this.m_intentRunner);
			json.put("iconId", this.m_iconId);
			json.put("version", this.m_version);
			json.put("downloadURL", this.m_url);
			json.put("identifier", this.m_gameId);
			json.put("stores", this.m_stores);

		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void ParseJson(final JSONObject json) {

		try {
			this.m_name = json.getString("name");
			// The version is set to 0 here, so when the version key is absent the last block
			// leaves it at 0 instead of an earlier value.
			this.m_version = 0;
			// intentRunner comes as "package/activity"
			this.m_intentRunner = json.getString("intentRunner");
			// Example: "com.example.game/.MainActivity" splits into the package "com.example.game"
			// and the activity ".MainActivity".
			final String[] parts = this.m_intentRunner.split("/");
			this.m_packageName = parts[0];
			this.m_intentRunner = parts[1];
			this.m_url = json.getString("downloadURL");
			this.m_iconId = json.getString("iconId");
			this.m_stores = json.getString("stores");
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		// Identifier and version are read in their own blocks, so either may be missing without
		// undoing the fields parsed above. A missing identifier keeps the previous game id.
		try {
			this.m_gameId = json.getString("identifier");
		} catch (final JSONException e) {

		}
		try {
			this.m_version = json.getInt("version");
		} catch (final JSONException e) {

		}

	}

}
