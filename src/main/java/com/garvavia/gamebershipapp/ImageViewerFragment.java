/*
 * Shows one image in a support fragment. newInstance stores the image id in the arguments under
 * "msg"; onCreateView reads it back and starts a DownloadImageTask to load it into the ImageView.
 */
package com.garvavia.gamebershipapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavia.gamebershipapp.utils.DownloadImageTask;

public class ImageViewerFragment extends Fragment  {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

	    View v = inflater.inflate(R.layout.popup_image, container, false);
	    ImageView iv = (ImageView) v.findViewById(R.id.image);
	    
	    // Requires creation through newInstance; without arguments, getArguments returns null
	    // here.
	    String iconid = getArguments().getString("msg");
	    DownloadImageTask b = new DownloadImageTask(getActivity(), iv, iconid);
        b.execute(iconid);
	    
	    return v;

	}

	public static ImageViewerFragment newInstance(String image)
	{
		ImageViewerFragment f = new ImageViewerFragment();

	    // Supply the image id as an argument.
	    Bundle b = new Bundle();
	    b.putString("msg", image);

	    f.setArguments(b);

	    return f;
		
	}
	
	
}
