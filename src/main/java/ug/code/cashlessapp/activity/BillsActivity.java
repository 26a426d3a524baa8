/*
 * Shows a grid of bill categories and routes each tap by its position. Airtime opens
 * AirtimeActivity, and electricity and water open OtherActivity with a NAME extra. Television and
 * internet first ask for a provider in a list dialog, then open their own activity with a PROVIDER
 * extra, and school fees only shows a toast. GridViewAdapter pairs gridViewMenu and gridViewImage
 * by index, so the labels, the icons and the switch positions must stay in the same order.
 */
package ug.code.cashlessapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.adapter.GridViewAdapter;
import ug.code.cashlessapp.app.Profile;

public class BillsActivity extends AppCompatActivity {

    private GridViewAdapter adapter;
    private GridView gridView;
    Profile profileClass;
    String email, balance, spent;

    /**
     * The order matters: onItemClick maps positions 0 to 5 to these labels, and gridViewImage must
     * list its icons in the same order.
     */
    String[] gridViewMenu = {
            "Airtime",
            "Electricity",
            "Water",
            "Television",
            "Internet",
            "School Fees",

    };

    int[] gridViewImage = {
            R.drawable.phone,
            R.drawable.power,
            R.drawable.water,
            R.drawable.tv,
            R.drawable.internet,
            R.drawable.school

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);

        profileClass = new Profile(BillsActivity.this);

        gridView = findViewById(R.id.gridView);
        adapter = new GridViewAdapter(this, gridViewMenu, gridViewImage);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A position with no matching case does nothing, so a label added without a new
                // case is inert.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(BillsActivity.this, AirtimeActivity.class);
                        startActivity(intent);

                        break;
                    case 1:
                        Intent powerI = new Intent(BillsActivity.this, OtherActivity.class);
                        // The NAME extra tells the shared OtherActivity which bill type to handle.
                        powerI.putExtra("NAME", "Electricity");
                        startActivity(powerI);
                        break;
                    case 2:
                        Intent waterI = new Intent(BillsActivity.this, OtherActivity.class);
                        waterI.putExtra("NAME", "Water");
                        startActivity(waterI);
                        break;
                    case 3:
                        alert();
                        break;
                    case 4:
                        alertNet();
                        break;

                    case 5:
                        profileClass.toastyI("Coming Soon");
                        break;
                }

            }
        });


    }

    public void alertNet() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BillsActivity.this);
        // "Cancel" at index 2 matches no case, so picking it only closes the dialog, because a
        // setItems choice dismisses it.
        CharSequence[] options = {"Africell", "Smile", "Cancel"};
        builder.setTitle("Select Internet Provider");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:

                        Intent intent = new Intent(BillsActivity.this, InternetActivity.class);
                        // Each internet choice passes a fixed provider code rather than its
                        // display label.
                        intent.putExtra("PROVIDER", "africell_inet");
                        startActivity(intent);

                        break;

                    case 1:

                        Intent smIntent = new Intent(BillsActivity.this, InternetActivity.class);
                        smIntent.putExtra("PROVIDER", "smile_inet");
                        startActivity(smIntent);
                        break;

                }

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    public void alert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BillsActivity.this);
        final String[] tv = {"DSTV", "GOTV", "Startimes", "Zuku", "Cancel"};
        builder.setTitle("Select TV Provider");
        builder.setItems(tv, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Index 4 is "Cancel". Any other choice passes its lowercased label, so "GOTV"
                // arrives as "gotv".
                if (which != 4) {
                    System.out.println(tv[which]);

                    Intent intent = new Intent(BillsActivity.this, TelevisionActivity.class);
                    intent.putExtra("PROVIDER", tv[which].toLowerCase());
                    startActivity(intent);
                }
            }

        });
        AlertDialog ad = builder.create();
        ad.show();
    }
}
