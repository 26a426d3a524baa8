/*
 * Lists the pay-TV packages of one provider. onCreate sets up a vertical RecyclerView backed by a
 * TelevisionAdapter built over tvList. It then reads, once, the "paytv" entries whose provider
 * child equals the "PROVIDER" extra, refills that same list and notifies the adapter.
 */
package ug.code.cashlessapp.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.adapter.TelevisionAdapter;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.helper.MyDividerItemDecoration;
import ug.code.cashlessapp.model.TV;

public class TelevisionActivity extends AppCompatActivity {

    private List<TV> tvList;
    private TelevisionAdapter televisionAdapter;
    RecyclerView recyclerView;
    private DatabaseReference reference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_television);

        recyclerView = findViewById(R.id.tvpayment);
        tvList = new ArrayList<>();
        // This is the list that the listener below clears and refills in place before it calls
        // notifyDataSetChanged.
        televisionAdapter = new TelevisionAdapter(this, tvList);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 36));
        recyclerView.setAdapter(televisionAdapter);


        reference = FirebaseDatabase.getInstance().getReference("paytv");
        // A single-value listener fires once with all current matches, so later database changes
        // do not update the list on screen.
        reference.orderByChild("provider").equalTo(getIntent().getStringExtra("PROVIDER")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                System.out.println(snapshot);
                // Clearing first means the list holds only this read's results and no rows left
                // from an earlier fill.
                tvList.clear();
                for (DataSnapshot snap : snapshot.getChildren()) {
                    //check if data exists
                    if (snap.exists()) {
                        System.out.println("Exists");
                        // Each child snapshot is mapped onto a TV object by field name.
                        TV model = snap.getValue(TV.class);
                        tvList.add(model);
                    } else {
                        System.out.println("No data");
                    }
                }
                televisionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Shows an error toast with the shared retry message when the read is denied or
                // fails.
                Toasty.error(getApplicationContext(), Cashless.TRY, Toast.LENGTH_SHORT).show();
            }
        });

        // Keeps the whole "paytv" node cached and synchronised locally, so later reads can be
        // answered from the local copy.
        reference.keepSynced(true);


    }
}
