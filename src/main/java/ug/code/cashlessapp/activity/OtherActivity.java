/*
 * Looks up a water ("nwsc") or power ("umeme") bill account before payment, then hands the result
 * to UtlityActivity. onCreate uses the "NAME" extra to choose the provider and which string array
 * fills the spinner. loadPro keeps balance and spent in step with the user's node in the Realtime
 * Database. The pay button checks field lengths and compares the typed amount with the cached
 * balance, then calls water or power. Each of those posts a "paybilladvice" JSON request through
 * Retrofit; onDestroy detaches the database listener.
 */
package ug.code.cashlessapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;


import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.IRetrofit;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.app.ServiceGenerator;
import ug.code.cashlessapp.model.User;

public class OtherActivity extends AppCompatActivity {
    private Button payingBtn;
    private Spinner mPost;
    FirebaseFirestore db;
    private EditText editAmount,phoneN,editID;
    /**
     * balance and spent are overwritten by each loadPro snapshot. amount is set by the click
     * handler and read later by power, so a click must run before power sends its request.
     */
    private int amount=0,balance=0,spent=0;
    /**
     * provider is fixed once in onCreate and chooses between water and power. postStatus holds the
     * current spinner text and is sent lowercased.
     */
    private String provider,postStatus;
    private TextView txt, textView;
    private RequestQueue requestQueue;
    Profile profileClass;

    /**
     * userD and listener are kept as fields so onDestroy can remove the same listener that loadPro
     * attached.
     */
    private DatabaseReference userD;
    private ValueEventListener listener;
    private FirebaseUser firebaseUser;
    private DatabaseReference reference;
    private DatabaseReference ref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        Intent start = getIntent();
        String title = start.getStringExtra("NAME");

        profileClass = new Profile(OtherActivity.this);
        db = FirebaseFirestore.getInstance();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Needs a signed-in user, because the node path is the current user's uid. loadPro assigns
        // the same reference again.
        userD = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        loadPro();

        txt = findViewById(R.id.loca);
        textView = findViewById(R.id.title);
        payingBtn = findViewById(R.id.payingBtn);
        editID = findViewById(R.id.editID);
        phoneN = findViewById(R.id.phoneN);
        editAmount = findViewById(R.id.editAmount);
        mPost = findViewById(R.id.post_spinner);
        // Only the exact title "Water" selects nwsc with the location array. Any other title,
        // whatever its text, falls through to umeme with the power_type array.
        if (title.equals("Water")) {
            provider = "nwsc";
            ArrayAdapter<CharSequence> adapterP = ArrayAdapter.createFromResource(this,
                    R.array.location, R.layout.spina_item);
            adapterP.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mPost.setAdapter(adapterP);
            mPost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                    Log.d("Type", arg0.getItemAtPosition(position) + "");
                    // A Spinner also reports its initial selection, so postStatus normally holds
                    // the first location before the user touches the list.
                    postStatus = arg0.getSelectedItem().toString();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Log.d("Type", "Nothing selected");
                }
            });
        }else {
            provider = "umeme";
            // The spinner lists account types in this branch, so the prompt label is reworded to
            // match.
            txt.setText("Select Account Type:");
            ArrayAdapter<CharSequence> adapterP = ArrayAdapter.createFromResource(this,
                    R.array.power_type, R.layout.spina_item);
            adapterP.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mPost.setAdapter(adapterP);
            mPost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                    Log.d("Type", arg0.getItemAtPosition(position) + "");
                    // Here postStatus holds the chosen account type rather than a location, and it
                    // is still forwarded later as the "LOCA" extra.
                    postStatus = arg0.getSelectedItem().toString();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    Log.d("Type", "Nothing selected");
                }
            });
        }
        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = editID.getText().toString();
                String phone = phoneN.getText().toString();
                String payment = editAmount.getText().toString();
                // The checks run in order and stop at the first failure. The phone needs at least
                // 9 characters, the account at least 5 and the amount at least 3, so "500" passes
                // and "50" is rejected.
                if (phoneN.getText().toString().length() < 9) {
                    profileClass.toastyI("Enter Phone Number");
                } else if (editID.getText().toString().length() < 5) {
                    profileClass.toastyI("Enter Account Number");
                }else if (editAmount.getText().toString().length() < 3) {
                    profileClass.toastyI("Enter Amount");
                }
                else if((amount = Integer.parseInt(payment)) > balance) {
                    profileClass.showError("TopUp Account!");
                } else if (provider.equals("nwsc")) {
                    water(phone, id, payment, provider);
                }else if (provider.equals("umeme")){
                    power(phone,id,payment,provider);
                }
            }
        });
    }

    /**
     * Sends the account number and the lowercased spinner location to the "paybilladvice" action.
     * On success it starts UtlityActivity with the returned customer data together with the
     * caller's phone, payment text and current balance.
     */
    public void water(String phone, String id, String payment , String provider) {
        profileClass.showDia("Checking Account....");
        IRetrofit getData = ServiceGenerator.createService(IRetrofit.class, Cashless.ALL);
        JsonObject postData = new JsonObject();
        postData.addProperty(Cashless.UNAME, Cashless.client_ID);
        postData.addProperty(Cashless.PASS, Cashless.secret);
        postData.addProperty(Cashless.ACTION, "paybilladvice");
        postData.addProperty("provider",provider);
        postData.addProperty("account",id);
        postData.addProperty("location",postStatus.toLowerCase());
        Call<JsonObject> call = getData.postRawJSON(postData);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // The Gson body is re-parsed as org.json. A null body, a missing "success" key
                    // or a missing data field all throw into the catch below, which shows "Try
                    // Again".
                    String json= response.body().toString();
                    JSONObject jsonResult = new JSONObject(json);
                    int success = jsonResult.getInt("success");
                    if (success == 1) {
                        // The progress dialog is closed before the next activity starts, so it
                        // does not stay over this screen.
                        profileClass.killDia();
                        profileClass.toastyS();
                        String outstanding = jsonResult.getJSONObject("data").getString("outstanding");
                        String customerid = jsonResult.getJSONObject("data").getString("CustomerId");
                        String customername = jsonResult.getJSONObject("data").getString("CustomerName");

                        Intent intent = new Intent(OtherActivity.this,UtlityActivity.class);
                        intent.putExtra("PROVIDER", provider);
                        intent.putExtra("ID", customerid);
                        intent.putExtra("NAME",customername);
                        intent.putExtra("OUTSTANDING", outstanding);
                        intent.putExtra("PHONE", phone);
                        // This passes the balance as cached at response time, as a string, so it
                        // reflects the latest listener update.
                        intent.putExtra("BALANCE",String.valueOf(balance));
                        intent.putExtra("AMOUNT", payment);
                        intent.putExtra("LOCA", postStatus.toLowerCase());
                        startActivity(intent);

                    } else {
                        String message  = jsonResult.getString("errormsg");
                        profileClass.killDia();
                        profileClass.showError(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError("Try Again");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Try Again");
            }
        });
    }

    /**
     * Works like water, except that the provider is always "umeme" and the integer amount field is
     * sent in place of a location.
     */
    public void power(String phone, String id, String payment, String provider) {
        profileClass.showDia("Checking Account....");
        IRetrofit getData = ServiceGenerator.createService(IRetrofit.class, Cashless.ALL);
        JsonObject postData = new JsonObject();
        postData.addProperty(Cashless.UNAME, Cashless.client_ID);
        postData.addProperty(Cashless.PASS, Cashless.secret);
        postData.addProperty(Cashless.ACTION, "paybilladvice");
        postData.addProperty("provider","umeme");
        postData.addProperty("account",id);
        // This is the value parsed in the click handler, sent as a JSON number, while the "AMOUNT"
        // extra below carries the raw text.
        postData.addProperty(Cashless.AMOUNT, amount);
        Call<JsonObject> call = getData.postRawJSON(postData);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    String json= response.body().toString();
                    JSONObject jsonResult = new JSONObject(json);
                    int success = jsonResult.getInt("success");
                    if (success == 1) {
                        profileClass.killDia();
                        profileClass.toastyS();
                        String outstanding = jsonResult.getJSONObject("data").getString("outstanding");
                        String customerid = jsonResult.getJSONObject("data").getString("CustomerId");
                        String customername = jsonResult.getJSONObject("data").getString("CustomerName");

                        Intent intent = new Intent(OtherActivity.this,UtlityActivity.class);
                        intent.putExtra("PROVIDER", provider);
                        intent.putExtra("ID", customerid);
                        intent.putExtra("NAME",customername);
                        intent.putExtra("OUTSTANDING", outstanding);
                        intent.putExtra("PHONE", phone);
                        intent.putExtra("BALANCE",String.valueOf(balance));
                        intent.putExtra("AMOUNT", payment);
                        // postStatus here is the selected account type from the power_type array.
                        intent.putExtra("LOCA", postStatus.toLowerCase());
                        startActivity(intent);

                    } else {
                        String message  = jsonResult.getString("errormsg");
                        profileClass.killDia();
                        profileClass.showError(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError("Try Again");
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Try Again");
            }
        });
    }

    /**
     * Attaches a persistent listener, so every change to the user's node refreshes balance and
     * spent for the later balance check.
     */
    public void loadPro() {
        userD = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        // attaching value event listener
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Snapshots can arrive after the activity is gone. This guard stops them touching
                // fields and views of a destroyed screen.
                if (isDestroyed()) {
                    return;
                }
                User user = dataSnapshot.getValue(User.class);
                // Balances are stored as strings in the database, so "12000" becomes 12000 here. A
                // non-numeric value throws from inside the callback.
                balance =Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                payingBtn.setClickable(true);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the listener would keep firing, and keep a reference to this
        // activity, after the screen closes.
        userD.removeEventListener(listener);
    }
}
