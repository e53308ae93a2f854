/*
 * Splits the comma-joined banner ids of the "json" extra into pages of a ViewPager, one
 * ImageViewerFragment per id, and opens the pager at the "page" extra, or at page 0 when that
 * extra is absent.
 */
package com.garvavia.gamebershipapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A game's banners, one page each ("json" holds the ids joined by commas), opened at "page".
 */
public class ImageViewerActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		// Final so the adapter below can index it; "a,b,c" gives three pages, and split drops
		// trailing empty pieces, so "a,b," gives two.
		final String[] banners = getIntent().getStringExtra("json").split(",");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ImageViewerFragment.newInstance(banners[position]);
			}

			@Override
			public int getCount() {
				return banners.length;
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("page", 0));
	}
}
