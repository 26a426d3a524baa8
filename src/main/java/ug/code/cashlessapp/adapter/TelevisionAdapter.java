/*
 * Lists TV packages in a RecyclerView and opens PayTv for the one tapped. Each row shows the
 * title, the amount with thousands separators, the charge, and a round first-letter badge coloured
 * by the item. A tap adds amount and charge as integers and passes provider, id, title, the
 * formatted total with " UGX" and the raw total as text. Amount and charge must be integer
 * strings, or parseInt throws during binding or on the tap.
 */
package ug.code.cashlessapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.text.DecimalFormat;
import java.util.List;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.activity.PayTv;
import ug.code.cashlessapp.model.TV;

public class TelevisionAdapter extends RecyclerView.Adapter<TelevisionAdapter.ImageViewHolder> {

    private Context mContext;
    private List<TV> mTv;

    public TelevisionAdapter(Context mContext, List<TV> mTv) {
        this.mContext = mContext;
        this.mTv = mTv;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.category_item, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mTv.size();
    }

    /**
     * Used only as the badge colour key, so each TV object keeps one colour.
     */
    private Object getItem(int position) {
        return mTv.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {

        final TV current = mTv.get(position);

        holder.name.setText("Package Name: " + current.getTitle());
        // Parsed only so it can be grouped: "25000" is shown as "Amount: 25,000 UGX".
        int amount = Integer.parseInt(current.getAmount());
        DecimalFormat dataFormat = new DecimalFormat("#,###,###");
        String formatted = dataFormat.format(amount);
        holder.amount.setText("Amount: " + formatted + " UGX");
        // The charge is shown as stored, without grouping.
        holder.charge.setText("Charge: " + current.getCharge() + " UGX");


        // A null title reads "null", giving "N". An empty title makes substring throw.
        String firstLetter = String.valueOf(current.getTitle()).substring(0, 1);
        int color = ColorGenerator.MATERIAL.getColor(getItem(position));
        TextDrawable drawable = TextDrawable.builder()
                .buildRound(firstLetter.toUpperCase(), color);
        holder.image.setImageDrawable(drawable);

        // A new listener is set on every bind, so a recycled row opens the package it now shows.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With amount "25000" and charge "500", money is 25500. MONEY then carries "25,500
                // UGX" for display and AMOUNT carries "25500" as plain digits.
                int money = Integer.parseInt(current.getAmount()) + Integer.parseInt(current.getCharge());
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                String total = formatter.format(money);
                Intent in = new Intent(mContext, PayTv.class);
                in.putExtra("PROVIDER", current.getProvider());
                in.putExtra("ID", current.getId());
                in.putExtra("TITLE", current.getTitle());
                in.putExtra("MONEY", total + " UGX");
                in.putExtra("AMOUNT", String.valueOf(money));
                mContext.startActivity(in);
            }
        });

    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public TextView name, amount, charge;
        public ImageView image;
        public RelativeLayout cardView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            // hsdh is the row's tap target and must be a RelativeLayout in category_item, or this
            // assignment throws.
            cardView = itemView.findViewById(R.id.hsdh);
            name = itemView.findViewById(R.id.name);
            image = itemView.findViewById(R.id.thumbnail);
            amount = itemView.findViewById(R.id.amount);
            charge = itemView.findViewById(R.id.charge);

            // Stores the holder on its row, so code holding only the view can reach these fields.
            itemView.setTag(this);
        }
    }
}
