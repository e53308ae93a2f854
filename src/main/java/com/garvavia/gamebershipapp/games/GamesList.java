/*
 * Keeps an ordered collection of game records of one GameInterface type, deduplicated by game id
 * and optionally capped in length. Records arrive as objects through Add and AddFirst, or as JSON,
 * where ParseJson builds each entry from the class given to the constructor and then shuffles the
 * list. GetJSON writes the list as an object whose data array is the form the JSONObject overload
 * of ParseJson reads back.
 */
package com.garvavia.gamebershipapp.games;

import android.util.Log;

import com.garvavia.gamebershipapp.utils.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesList<T extends GameInterface> {
	
	//Informacion necesiaria para cada juego
	private List<T> m_gameList = new ArrayList<T>();
	/**
	 * Maximum number of entries; a negative value, such as the default -1, means no limit.
	 */
	private int listSize = -1;
	private String listName;
	private String enabledStores = "gamebership";
	/**
	 * Add(JSONObject) creates entries from this class, so T needs an accessible no-argument
	 * constructor.
	 */
	private Class<T> klass; 
	private static String TAG = "GamesList";

	public  GamesList(Class<T> klass){
		this.klass = klass;
	}
	
	public void SetListName(String name){
		this.listName = name;
	}
	public String GetListName(){
		return this.listName;
	}
	public void SetListSize(int size){
		this.listSize = size;
	}
	public int GetListSize(){
		return this.listSize;
	}
	

	
	/**
	 * Elements that are not JSON objects are logged with their index and skipped, and duplicates
	 * are dropped by Add. Afterwards the whole list, including entries that were already there, is
	 * put in random order seeded from System.nanoTime.
	 */
	public void ParseJson(JSONArray jArray) {
		LOG.i
				(TAG, "ParseJson" + jArray.toString());

		final int lenght = jArray.length();
		LOG.i
				(TAG, "ParseJson number of games " + lenght);
		for (int i = 0; i < lenght; i++) {
			try {
				JSONObject jsonObj = jArray.getJSONObject(i);

				this.Add(jsonObj);
			}

			catch (final JSONException e) {
				LOG.e
						(TAG, e.toString() + " int " + i);

			}
		}
		final long seed = System.nanoTime();
		Collections.shuffle(this.m_gameList, new Random(seed));
		Collections.shuffle(this.m_gameList, new Random(seed));
	}
	
	/**
	 * Expects the array under the key data. If that key is absent the error is printed and the
	 * list is left unchanged.
	 */
	public void ParseJson(final JSONObject json){
		Log.e("My TAG", "Lista de juegos: ");
		LOG.i
				(TAG, "ParseJson" + json.toString());

		JSONArray jArray;
		try {
			jArray = json.getJSONArray("data");
			final int lenght = jArray.length();
			LOG.i
					(TAG, "ParseJson number of games " + lenght);
			for (int i = 0; i < lenght; i++) {
				try {
					JSONObject jsonObj = jArray.getJSONObject(i);

					this.Add(jsonObj);
				}

				catch (final JSONException e) {
					LOG.e
							(TAG, e.toString() + " int " + i);

				}
			}
			final long seed = System.nanoTime();
			Collections.shuffle(this.m_gameList, new Random(seed));
			Collections.shuffle(this.m_gameList, new Random(seed));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}
	
	public List<String> GetNames() {
		final List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < this.m_gameList.size(); i++) {
			nameList.add(this.m_gameList.get(i).GetName());
		}
		return nameList;
	}
	
	public void PrintNames() {
		for (int i = 0; i < this.m_gameList.size(); i++) {
			LOG.i
					(TAG, this.m_gameList.get(i).GetName());
		}
	}
	
	public T GetGame(final int pos) {
		return this.m_gameList.get(pos);
	}
	
	public void Clear(){
		this.m_gameList.clear();
	}
	
	//TODO compruebo la version y borro ??
	public Boolean Add(final T obj) {
		LOG.i
				(TAG, " add" + obj.GetGameId());
		Boolean b = true;
		// An object whose game id is already present is rejected and false is returned. Otherwise
		// it is appended, and if the cap is exceeded the front entry is dropped: with listSize 3
		// and [a,b,c], adding d gives [b,c,d].
		if (this.contains(obj.GetGameId())) {
			b = false;
		} else {

			this.m_gameList.add(obj);
			if (this.listSize >= 0) {
				if (this.m_gameList.size() > this.listSize) {
					this.m_gameList.remove(0);
				}
			}

			b = true;
		}
		return b;
	}
	//TODO compruebo la version y borro ??
	public Boolean AddFirst(final T obj) {
		Boolean b = true;
		if (obj == null) {
			b = false;
		} else {
			// An existing entry with the same id is moved to the front by removing it first; if it
			// is already first, nothing changes and false is returned. Over the cap the last entry
			// is dropped: with listSize 3 and [a,b,c], AddFirst(d) gives [d,a,b], while
			// AddFirst(c) gives [c,a,b] with nothing trimmed.
			final int index = this.indexOf(obj.GetGameId());
			if (index == 0) {
				b = false; // no problem
			} else {
				if (index != -1) {
					this.Remove(index);
				}
				this.m_gameList.add(0, obj);
				if (this.listSize >= 0) {
					if (this.m_gameList.size() > this.listSize) {
						this.m_gameList.remove(this.m_gameList.size() - 1);
					}
				}

				b = true;
			}
		}
		return b;
	}
	
	public Boolean Add(JSONObject json){
		T gameInformation;
		try {
			// The record is parsed before the duplicate check because its game id is only known
			// after ParseJson. Instantiation failures are logged and return false.
			gameInformation = this.klass.newInstance();
			gameInformation.ParseJson(json);
			if (this.contains(gameInformation.GetGameId())) {
				return false;
			} else {
				this.m_gameList.add(gameInformation);
			}	
		} catch (InstantiationException | IllegalAccessException e) {
			LOG.e(TAG, "Add error");
			return false;
		}
		
		
		
		// Same cap rule as Add(T): the front entry is removed once the size passes listSize.
		if (this.listSize >= 0) {
			if (this.m_gameList.size() > this.listSize) {
				this.m_gameList.remove(0);
			}
		}
		return true;
	}

	public void Remove(T obj){
		this.m_gameList.remove(obj);
	}
	
	public void Remove(int i){
		this.m_gameList.remove(i);
	}

	public int Size() {
		return this.m_gameList.size();
	}

	/**
	 * Returns -1 for a null id or no match; entries with a null id never match.
	 */
	public int indexOf(final String gameId) {
		int i = -1;
		if (gameId == null) {
			return i;
		}
		try {

			// Returns the first matching position; any exception during the scan also yields -1.
			for (i = 0; i < this.m_gameList.size(); i++) {
				if (gameId.equals(this.m_gameList.get(i).GetGameId())) {

					return i;
				}
			}
			i = -1;
		} catch (final Exception e) {

			i = -1;
		}
		return i;
	}

	public Boolean contains(final String gameId) {
		Boolean b = false;
		for (int i = 0; i < this.m_gameList.size(); i++) {
			// A match is exact string equality through compareTo, and the loop ends at the first
			// hit.
			if (this.m_gameList.get(i).GetGameId().compareTo(gameId) == 0) {
				b = true;
				break; // Stop searching the collection
			}
		}
		return b;

	}

	public JSONObject GetJSON() {
		final JSONObject json = new JSONObject();
		final JSONArray jArray = new JSONArray();
		int i;
		try {
			// Each entry adds its own GetJson output to the array, in list order.
			for (i = 0; i < this.m_gameList.size(); i++) {
				jArray.put(this.m_gameList.get(i).GetJson());
			}
			json.put("data", jArray);

		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
