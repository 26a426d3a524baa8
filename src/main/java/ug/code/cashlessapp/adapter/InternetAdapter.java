/*
 * Lists Internet bundles in an AdapterView, each category_item row showing label, price,
 * description, id and a round badge. The badge holds the label's first letter in upper case. The
 * inflater is fetched on the first getView and kept. A row is inflated only when no recycled view
 * is passed in, while every field is bound on each call. getItemId is simply the position, so ids
 * follow the list order.
 */
package ug.code.cashlessapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.List;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.model.Internet;

public class InternetAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Internet> internetList;

    public InternetAdapter(Activity activity, List<Internet> internetList) {
        this.activity = activity;
        this.internetList = internetList;
    }

    @Override
    public int getCount() {
        return internetList.size();
    }

    @Override
    public Object getItem(int position) {
        return internetList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fetched from the activity once, then reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.category_item, null);

        Internet m = internetList.get(position);

        TextView name = convertView.findViewById(R.id.name);
        TextView amount = convertView.findViewById(R.id.amount);
        TextView charge = convertView.findViewById(R.id.charge);
        TextView code = convertView.findViewById(R.id.idCat);
        ImageView thumbNail = convertView.findViewById(R.id.thumbnail);


        name.setText(m.getLabel());
        // Price and description are shown with fixed prefixes, e.g. "Price: 5000".
        amount.setText("Price: " + m.getPrice());
        charge.setText("Description: " + m.getDescription());
        code.setText(m.getId());

        // String.valueOf turns a null label into "null", giving badge "N". A label "Fibre" gives
        // "F". An empty label makes substring(0, 1) throw.
        String firstLetter = String.valueOf(m.getLabel()).substring(0, 1);
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // The colour is keyed on the Internet object itself, via getItem, so the same object keeps
        // the same colour each time it is bound.
        int color = generator.getColor(getItem(position));
        TextDrawable drawable = TextDrawable.builder().buildRound(firstLetter.toUpperCase(), color);
        thumbNail.setImageDrawable(drawable);

        return convertView;
    }

}
