/*
 * Lays an adapter's views out in one horizontal LinearLayout inside the scroll view. Each item
 * gets a click handler that first calls the optional item click listener, then the clicker entry
 * at the same position. setClicker must be given a list with an entry for every position before
 * any item is tapped.
 */
package com.garvavia.gamebershipapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.List;

/**
 * A horizontal row of an adapter's items. A tap on item i runs listener i of the clicker list,
 * after the item click listener.
 */
public class HorizontalListView extends HorizontalScrollView {
	private LinearLayout m_items;
	private AdapterView.OnItemClickListener m_onItemClick;
	private List<? extends View.OnClickListener> m_clicker;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_items = new LinearLayout(context);
		m_items.setOrientation(LinearLayout.HORIZONTAL);
		addView(m_items);
	}

	public void setAdapter(ListAdapter adapter) {
		// Each call rebuilds all item views, with no recycling, since getView always gets null as
		// its convertView.
		m_items.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View item = adapter.getView(i, null, m_items);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Called with no AdapterView, and with the position passed as both position
					// and id.
					if (m_onItemClick != null)
						m_onItemClick.onItemClick(null, v, position, position);
					m_clicker.get(position).onClick(v);
				}
			});
			m_items.addView(item);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_onItemClick = listener;
	}

	/**
	 * Kept as given; entry i runs for item i.
	 */
	public void setClicker(List<? extends View.OnClickListener> clicker) {
		m_clicker = clicker;
	}
}
