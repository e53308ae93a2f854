// Replacement of the cover-flow widget's image adapter, which cannot be had here: an adapter
// over the bitmaps given to setResources, one ImageView each.
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

@SuppressWarnings("deprecation")
public class ResourceImageAdapter extends BaseAdapter {
    private static final int SIZE_PX = 150;
    private final Context context;
    private Bitmap[] bitmaps = new Bitmap[0];

    public ResourceImageAdapter(Context context) {
        this.context = context;
    }

    public void setResources(Bitmap[] resources) {
        bitmaps = resources == null ? new Bitmap[0] : resources.clone();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bitmaps.length;
    }

    @Override
    public Object getItem(int position) {
        return bitmaps[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageBitmap(bitmaps[position]);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new Gallery.LayoutParams(SIZE_PX, SIZE_PX));
        return view;
    }
}
