/*
 * Shows History entries in a RecyclerView, one hist_item row each, with reason, date and amount.
 * The adapter keeps the list object it was given and reads it on every count and bind. The
 * amount's colour is chosen from its text on each bind, so a recycled row never keeps the previous
 * entry's colour.
 */
package ug.code.cashlessapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.model.History;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private List<History> historyList;
    private Context mContext;

    public HistoryAdapter(Context mContext, List<History> historyList) {
        this.mContext = mContext;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.hist_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        History hist = historyList.get(position);

        holder.tvName.setText(hist.getReason());
        holder.tvDate.setText(hist.getDate());
        holder.tvAmount.setText(hist.getAmount());
        // The sign is read from the text: "+5,000" turns green, while "-5,000" or plain "5,000"
        // turn red. A null amount throws here after it has already been set as text.
        if (hist.getAmount().contains("+")) {
            holder.tvAmount.setTextColor(Color.parseColor("#43A047"));
        } else {
            holder.tvAmount.setTextColor(Color.parseColor("#f44336"));
        }

    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvDate, tvAmount, tvWord;
        public ImageView tvCover;
        public RelativeLayout relativeLayout;

        /**
         * Only title, date and amount are looked up here, so tvWord, tvCover and relativeLayout
         * stay null.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.title);
            tvDate = itemView.findViewById(R.id.date);
            tvAmount = itemView.findViewById(R.id.amount);
        }
    }
}
