/*
 * Holds the membership packs offered for purchase. It parses them from the "data" array of a JSON
 * reply, sorts them by regular price and fills one row view per pack. Init must run before the
 * other methods, and it also fills the table that maps the three known pack identifiers to icons.
 * Callers set mPackId to the chosen pack's index. GetProductId and GetJson read that pack, and
 * GetJson adds the profile's name and mail to build the purchase request body.
 */
package com.garvavia.gamebershipapp.managers;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavia.gamebershipapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipPackagesManager
{
	static String TAG = "MembershipPackagesManager";
	private static MembershipPackagesManager instance = null;
	/**
	 * Icons used by Init, in the order of the identifiers GBS_1M, GBS_6M and GBS_12M.
	 */
	int[] mainImage =
		{ R.drawable.ic_month_1, R.drawable.ic_month_6, R.drawable.ic_month_12};
	Map<String, Integer> identifierIcon = new ArrayMap<String, Integer>();
	List<MembershipPack> mPacks =new ArrayList<MembershipPack>();
	/**
	 * An index into the sorted mPacks, not a server id. It must be in range before GetProductId or
	 * GetJson is called.
	 */
	public int mPackId;
    public static MembershipPackagesManager getInstance()
    {
        if(instance == null)
           instance = new MembershipPackagesManager();
        
        return instance;
    }
	
    public void Init(Context context, JSONObject jRoot)
    {
		identifierIcon.put("GBS_1M", mainImage[0]);
		identifierIcon.put("GBS_6M", mainImage[1]);
		identifierIcon.put("GBS_12M", mainImage[2]);
    	try
    	{
    		JSONArray jArray = jRoot.getJSONArray("data");
    		// Cleared only after the "data" array is found, so a reply without it keeps the
    		// previous packs.
    		mPacks.clear();
    		for(int i=0; i< jArray.length(); i++)
    		{
    			if(jArray.get(i) != null)
    			{
    				mPacks.add(new MembershipPack(jArray.getJSONObject(i)));
    			}
    		}
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    	// Sorted ascending by value; indexes passed to SetInformation and stored in mPackId refer
    	// to this order.
    	Collections.sort(mPacks);
    }
    
    public int GetLenght()
    {
    	return mPacks.size();
    }
	/**
	 * Fills the row for the index-th pack and returns its identifier. An index past the end hides
	 * the whole row and returns null. The pack's identifier must be one of the three keys in
	 * identifierIcon, because unboxing a missing entry throws.
	 */
	public String SetInformation(ViewGroup group, int index)
	{
		String identifier = null;
		if (index < mPacks.size())
		{
			ImageView interruptor = (ImageView) group.findViewById(R.id.iconMembership);
			identifier = mPacks.get(index).identifier;
			interruptor.setImageResource(identifierIcon.get(identifier));
			MembershipPack mp = mPacks.get(index);
			// Equal only when there is no promotion, because Init copies value into
			// promotionalPrice when the promotion is zero; in that case the offer badge is hidden.
			if (mp.value == mp.promotionalPrice)
			{
				interruptor = (ImageView) group.findViewById(R.id.oferta);
				interruptor.setVisibility(View.GONE);
			}
			TextView txt;
			txt = (TextView) group.findViewById(R.id.Cost);
			// The promotional price is followed directly by the currency text; for example, 4.99
			// and "USD" give "4.99USD".
			txt.setText(mp.promotionalPrice +mp.currency);
			identifier = mp.identifier;
		}
		else
		{
			group.setVisibility(View.GONE);
		}
		return identifier;
	}
	
	public String GetProductId()
	{
		return mPacks.get(mPackId).identifier;
	}
	
	/**
	 * Builds the purchase request for the pack at mPackId. image_url is always empty and
	 * payment_type is passed through unchanged. A JSONException leaves only the fields put so far.
	 */
	public JSONObject GetJson(String payment_type)
	{
		JSONObject card = new JSONObject();
	    try
	    {
	        card.put("product_price", mPacks.get(mPackId).promotionalPrice);
	        card.put("product_name", mPacks.get(mPackId).description);
	        card.put("product_id", mPacks.get(mPackId).identifier);
	        card.put("image_url", "");
	        
	        card.put("customer_name", ProfileManager.mName);
	        card.put("customer_email", ProfileManager.mMail);
	        card.put("payment_type", payment_type);
	    }
	    catch (JSONException e)
	    {
	    	e.printStackTrace();
	    }
	    
		return card;
	}
    
	class MembershipPack implements Comparable<MembershipPack>
	{
		public String identifier;
		public String currency;
		public String description;
		public float value;
		public float promotionalPrice;
		
		public int period;
		public int mainImageId;
		
		
	    public MembershipPack(JSONObject jRoot)
	    {
	    	Init(jRoot);
	    }
	    
	    public void Init(JSONObject jRoot)
	    {
	    	// Fields are read in order, and the first missing key stops parsing, leaving the later
	    	// fields at their defaults (null or 0).
	    	try
	    	{
	    		String svalue ;
	    		svalue = jRoot.getString("price");
	    		// An empty price string counts as 0.
	    		value = svalue.isEmpty()?0:Float.parseFloat(svalue);
	    		svalue = jRoot.getString("promotionalPrice");
	    		promotionalPrice = svalue.isEmpty()?0:Float.parseFloat(svalue);
	    		// A zero or empty promotional price falls back to the regular price; for example,
	    		// price "9.99" with promotionalPrice "" gives 9.99 for both.
	    		if (promotionalPrice == 0) promotionalPrice = value;
	    		period = jRoot.getInt("period");
	    		identifier = jRoot.getString("identifier");
	    		currency = jRoot.getString("currency");
	    		description = jRoot.getString("description");
	    	}
	    	catch (JSONException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }

		@Override
		public int compareTo(MembershipPack arg0)
		{
			// Orders by regular price, so Collections.sort puts cheaper packs first.
			return value > arg0.value?1:-1;
		}
	}

}
