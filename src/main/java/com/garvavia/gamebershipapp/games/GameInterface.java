/*
 * Contract for game records that GamesList can store, deduplicate by game id and serialize to
 * JSON.
 */
package com.garvavia.gamebershipapp.games;

import java.io.Serializable;

import org.json.JSONObject;

public interface GameInterface extends Serializable {
	public JSONObject GetJson();

	public void ParseJson(JSONObject json);

	public String GetName();

	public String GetStores();

	public String GetGameId();
}
