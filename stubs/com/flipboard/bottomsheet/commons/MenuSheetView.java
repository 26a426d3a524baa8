// Stand-in for the BottomSheet library's menu sheet (not served): a title and a row for each item of
// an inflated menu; tapping a row hands its MenuItem to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MenuSheetView extends LinearLayout {

    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        this.listener = listener;
        // GRID only lays the rows side by side here, whereas the library shows its items in a
        // grid.
        setOrientation(menuType == MenuType.LIST ? VERTICAL : HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        TextView heading = new TextView(context);
        heading.setText(title);
        heading.setPadding(32, 32, 32, 16);
        addView(heading);
    }

    public void inflateMenu(int menuRes) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        // Each item becomes a plain TextView child after the heading, with no icon, where the
        // library fills a list or grid.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setPadding(32, 24, 32, 24);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClick(item);
                }
            });
            addView(row);
        }
    }
}
