/*
 * Feeds a grid from two parallel arrays: each cell shows the label and the image resource at the
 * same index. The label array alone sets the count, so the image array must be at least as long.
 * With three labels and two images, binding position 2 throws. getItem always returns null and
 * getItemId always returns 0, so callers get neither the item nor a distinct id.
 */
package ug.code.cashlessapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ug.code.cashlessapp.R;

public class GridViewAdapter extends BaseAdapter {

    private Context mContext;
    private final String[] gridViewString;
    private final int[] gridViewImageId;

    public GridViewAdapter(Context context, String[] gridViewString, int[] gridViewImageId) {
        mContext = context;
        this.gridViewImageId = gridViewImageId;
        this.gridViewString = gridViewString;
    }

    @Override
    public int getCount() {
        return gridViewString.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridViewAndroid;

        // A cell is inflated only when none is handed in; text and image are bound on every call,
        // so a recycled cell shows this position's item.
        if (view == null) {
            // Inflated with no parent, so the inflater does not apply menu_item's root layout
            // parameters.
            gridViewAndroid = inflater.inflate(R.layout.menu_item, null);
        } else {
            gridViewAndroid = view;
        }

        TextView textView = gridViewAndroid.findViewById(R.id.gridview_text);
        ImageView imageView = gridViewAndroid.findViewById(R.id.gridview_image);

        // Both lookups use position i directly, with no bounds check beyond the array's own.
        textView.setText(gridViewString[i]);
        imageView.setImageResource(gridViewImageId[i]);

        return gridViewAndroid;
    }
}
