/*
 * Keeps a static, persisted JSON array of game entries for offline play, limited to games that are
 * still installed. The first constructor call loads and decodes the array from SaveManager under
 * "OfflineGameManager.ogb". Every constructor call then runs FilterList, which drops entries whose
 * identifier package is no longer installed and saves the result. The static methods read and
 * change the shared array, so they need a constructor to have run first, because m_jsonArray
 * starts null. Entries are matched by their "identifier" package, compared against either a
 * package name or a "package/activity" string.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;

import com.garvavia.gamebershipapp.utils.Encrypter;
import com.garvavia.gamebershipapp.utils.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineGameManager
{
	final static String TAG = "OfflineGameManager";
	/**
	 * Shared by all instances and by the static callers; null until the first constructor runs.
	 */
	static JSONArray m_jsonArray = null;
	public OfflineGameManager(Context context)
	{
		// Loaded once per process; later constructors reuse the array and only filter it again.
		if (m_jsonArray == null)
		{
			String ar = load(context);
			if (ar == null) 
			{
				m_jsonArray = new JSONArray();
			}
			else
			{
				try
				{
					m_jsonArray = new JSONArray(ar);
				}
				catch (JSONException e)
				{
					m_jsonArray = new JSONArray();
					LOG.e(TAG, e.toString());
				}
			}
		}
		FilterList(context);
	}
	
	/**
	 * Returns null for an out-of-range index.
	 */
	public static JSONObject GetIndex(int pos)
	{
		JSONObject jb = null;
		try
		{
			jb =(JSONObject) m_jsonArray.get(pos); 
		}
		catch (JSONException e)
		{
			return null;
		}
		return jb;
	}
	
	public static  JSONArray GetArray()
	{
		return m_jsonArray;
	}
	
	/**
	 * An entry whose "intentRunner" matches a stored identifier is skipped. An entry without
	 * intentRunner counts as new and is added.
	 */
	public static  void AddGame(Context context, JSONObject jb)
	{
		if (m_jsonArray != null)
		{
			if (Contains(jb) == -1)
			{
				m_jsonArray.put(jb);
				save(context);
			}
		}
	}
	
	public static  void RemoveGame(Context context, String packName)
	{
		if (m_jsonArray != null)
		{
			int index =Contains(packName);
			if (index != -1)
			{
				// Rebuilds the array without that entry, then filters and saves it.
				m_jsonArray = remove(m_jsonArray, index);
				FilterList(context);
				save(context);
			}
		}
	}
	
	static int Contains(JSONObject jb)
	{
		try
		{
			String toCompare = jb.getString("intentRunner");
			return Contains(toCompare);	
		}
		catch (JSONException e)
		{
		}
		return -1;
	}
	
	/**
	 * Returns the first index whose identifier equals packName or is its package part; for
	 * example, identifier "com.a.game" matches "com.a.game" and "com.a.game/.Main" but not
	 * "com.a.gamex".
	 */
	static int Contains(String packName)
	{ 
		for(int i=0; i< m_jsonArray.length(); i++)
		{
			JSONObject jb;
			try
			{
				jb = (JSONObject) m_jsonArray.get(i);
				String compare = jb.getString("identifier");
				// packName is a package or an intentRunner "package/activity"
				if(packName.equals(compare) || packName.startsWith(compare + "/"))
				{
					return i;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Copies every element except index into a new array and leaves the input unchanged.
	 */
	private static JSONArray remove(JSONArray arra, int index)
	 {
		  final JSONArray output = new JSONArray();
		  final int len = arra.length();
		  for ( int i = 0; i < len; i++ )
		  {
		    if (( i != index ))
		    {
				try
				{
					output.put(arra.get(i));
				}
				catch (JSONException e)
				{
					throw new RuntimeException(e);
				}
		    }
		  }
		  return output;
	 }
	
	public static void FilterList(Context context)
	{
		// Walks backwards so that removing entry i does not shift the entries still to be checked.
		// Entries without an identifier are kept, and the array is saved even when nothing
		// changed.
		for(int i = m_jsonArray.length() -1 ; i>=0; i--)
		{
			JSONObject jsonObject;
			String identifier = null;
			try
			{
				jsonObject = (JSONObject) m_jsonArray.get(i);
				identifier = jsonObject.getString("identifier");
			}
			catch (JSONException e)
			{
			}
			if (identifier != null && !ApkManager.isAppInstalled(context,identifier))
			{
				m_jsonArray = remove(m_jsonArray, i);
			}
		}
		save(context);
	}
	
	private static void save(Context context)
    {
		String str= m_jsonArray.toString();
		str = Encrypter.encode(str);
		SaveManager.Save(context, "OfflineGameManager.ogb", str);
    }
    
	/**
	 * Used only by the constructor, which parses the decoded text and falls back to an empty array
	 * when the JSON is bad.
	 */
	private String load(Context context)
    {
		String ar =  (String) SaveManager.Load(context, "OfflineGameManager.ogb");
		ar = Encrypter.decode(ar);
        return ar;
    }
}
