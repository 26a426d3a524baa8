/*
 * Shows the signed-in user's ten most recent payment records. It queries the Firestore collection
 * that DataActivity.updateData writes to. Records are filtered by USERID and sorted by SORT from
 * newest to oldest. While the query runs a shimmer placeholder is shown; on success each document
 * becomes a History item in the RecyclerView and the shimmer is hidden.
 */
package ug.code.cashlessapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.adapter.HistoryAdapter;
import ug.code.cashlessapp.model.History;

import static ug.code.cashlessapp.app.Cashless.*;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Filled once by showData, which onCreate calls a single time, so entries are never added
     * twice.
     */
    List<History> historyList =new ArrayList<>();
    FirebaseUser firebaseUser;
    FirebaseFirestore db;
    private RecyclerView recyclerView;
    HistoryAdapter historyAdapter;
    private TextView mItems;
    private ShimmerFrameLayout mShimmerViewContainer;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Needs a signed-in user, because showData reads its uid to filter the query.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();//get user from Firebase
        db = FirebaseFirestore.getInstance();

        mShimmerViewContainer=findViewById(R.id.shimmer_view_container);
        mItems=findViewById(R.id.items);

        recyclerView = findViewById(R.id.recyclerview);
        // The list's own size does not depend on how many records it holds, so RecyclerView can
        // skip resizing when the content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        showData();

    }

    public void showData(){
        // Ordering by SORT compares the seconds-since-epoch strings, so the newest payments come
        // first, and limit keeps at most 10.
        db.collection(HISTDB)
                .whereEqualTo(USERID, firebaseUser.getUid())
                .orderBy(SORT, Query.Direction.DESCENDING).limit(10)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A failed query is shown by the failure listener
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // An empty result still reaches the code below: an empty adapter is set
                        // and the shimmer is hidden.
                        for (DocumentSnapshot document : task.getResult()) {
                            Log.d("Successful", document.toString());
                            // Fields are read in the order the History constructor takes them;
                            // getString returns null for any field a document lacks.
                            History history=new History(document.getString(ID),
                                     document.getString(REA),
                                     document.getString(AMOUNT),
                                     document.getString(DATE),
                                     document.getString(USERID),
                                     document.getString(SORT));

                            historyList.add(history);
                        }
                        //add to recycler
                        historyAdapter=new HistoryAdapter(HistoryActivity.this,historyList);
                        recyclerView.setAdapter(historyAdapter);

                        recyclerView.setVisibility(View.VISIBLE);
                        // Shown only after a successful load; when the query fails, the shimmer
                        // stays visible.
                        mShimmerViewContainer.setVisibility(View.GONE);

                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Pairs with the early return above: the complete listener ignores failures and
                // this listener reports them.
                Toasty.error(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
                Log.d("Failed", e.toString());
            }
        });
    }
}
