/*
 * Keeps one process-wide list of saved payment cards and uses the card number to detect
 * duplicates. Every add or remove rewrites the whole list as an encoded JSON array through
 * SaveManager under the key "CardManager". Load replaces the in-memory list from that store, so it
 * should run before cards are read or added; otherwise a later Save overwrites the stored cards
 * with the shorter list.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;

import com.garvavia.gamebershipapp.utils.CardInformation;
import com.garvavia.gamebershipapp.utils.Encrypter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardManager
{
	final String TAG ="CardManager";
	private static CardManager instance = null;
    protected CardManager() 
    {}
    
    /**
     * Creates the single instance lazily on the first call.
     */
    public static CardManager getInstance()
    {
        if(instance == null)
           instance = new CardManager();
        
        return instance;
    }
	
	List<CardInformation> mCardList = new ArrayList<CardInformation>();

	public int Size()
	{
		return mCardList.size();
	}
	
	public CardInformation Get(int position)
	{
		return mCardList.get(position);
	}
	
	/**
	 * Called after every change, so storage always mirrors mCardList.
	 */
	void Save(Context context)
	{
		int lenght = mCardList.size();
		JSONArray jArray = new JSONArray();
		for(int i = 0; i< lenght; i++)
		{
			jArray.put(mCardList.get(i).GetJson());
		}
		
		String coded = Encrypter.encode(jArray.toString());
		SaveManager.Save(context, "CardManager", coded);
	}

	public void Load(Context context)
	{
		String jsondata;
		try
		{
			jsondata = (String) SaveManager.Load(context, "CardManager");
			// When nothing is stored, the current list is left untouched.
			if (jsondata != null)
			{
				String decoded = Encrypter.decode(jsondata);
				JSONArray jArray = new JSONArray(decoded);
				int lenght = jArray.length();
				// The list is cleared only after the stored text has parsed, so a corrupt store
				// keeps the current list, while a single unreadable entry is skipped and the rest
				// still load.
				mCardList.clear();
				for(int i = 0; i< lenght; i++)
				{
					try
					{
						mCardList.add(new CardInformation((JSONObject) jArray.get(i)));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}

	public void AddCard(Context context, CardInformation card)
	{
		if(!Contain(card.GetNumber()))
		{
			mCardList.add(card);
			Save(context);
		}
	}
	
	/**
	 * A number already present adds nothing and skips saving; the other overload repeats the same
	 * check.
	 */
	public void AddCard(Context context, String num, String name, String month, String year)
	{
		if(!Contain(num))
		{
			CardInformation newCard = new CardInformation(num, name, month, year);
	
			AddCard(context, newCard);
		}
	}

	/**
	 * remove matches by equals, so pass an object obtained from Get. Save runs even when nothing
	 * was removed.
	 */
	public void RemoveCard(Context context, CardInformation card)
	{
		mCardList.remove(card);
		Save(context);
	}

	/**
	 * Linear scan comparing number strings exactly, so num must not be null.
	 */
	public Boolean Contain(String num)
	{
		for(int i = 0; i< mCardList.size(); i++)
		{
			if(num.equals(mCardList.get(i).GetNumber()))
			{
				return true;
			}
		}
		return false;
	}

}
