/*
 * Lets the user pay for a data bundle picked on the previous screen and records the payment.
 * onCreate reads the bundle's title and amount from the intent. loadPro keeps balance, spent and
 * pinCode current from the user's Realtime Database node. The pay button checks phone, PIN and
 * balance before calling buy, which posts a paybill request through Retrofit. On success,
 * updateData writes the new balance, spent total and last-activity stamp, then adds a Firestore
 * history record, then shows a success dialog that returns to MainActivity. onDestroy detaches the
 * listener that loadPro attached.
 */
package ug.code.cashlessapp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ug.code.cashlessapp.MainActivity;
import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.IRetrofit;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.app.ServiceGenerator;
import ug.code.cashlessapp.model.User;

import static ug.code.cashlessapp.app.Cashless.*;

public class DataActivity extends AppCompatActivity {
    private TextView mTitle;
    private TextView mAmount;
    private TextView mCharge;
    private DatabaseReference reference;
    private FirebaseUser firebaseUser;
    Profile profileClass;
    private DatabaseReference userD;
    private ValueEventListener listener;
    /**
     * Bundle price in whole UGX, taken from the AMOUNT extra; balance and spent are refreshed by
     * loadPro's listener.
     */
    private int amount = 0;
    private int balance = 0;
    private EditText mPin, editID;
    /**
     * Stays null until the first profile snapshot arrives, so an early tap fails the PIN check and
     * shows "Wrong Pin".
     */
    String pinCode;
    private int spent = 0;
    private DatabaseReference ref;
    private ProgressDialog pd;
    private Button payingBtn;
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        payingBtn=findViewById(R.id.payingBtn);
        editID=findViewById(R.id.editAccount);
        mAmount=findViewById(R.id.editAmount);
        mTitle=findViewById(R.id.editName);
        mCharge=findViewById(R.id.editCharges);
        profileClass = new Profile(this);
        db = FirebaseFirestore.getInstance();
        mPin=findViewById(R.id.editpin);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Registers the profile listener before any click can be handled, so the checks below
        // compare against the stored values.
        loadPro();

        // InternetActivity sends AMOUNT as plain digits, for example "2500". A missing or
        // non-numeric extra makes parseInt throw and ends onCreate.
        amount = Integer.parseInt(getIntent().getStringExtra("AMOUNT"));
        mTitle.setText(getIntent().getStringExtra("TITLE"));
        mCharge.setVisibility(View.GONE);


        mAmount.setText(amount + " UGX");




        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the length is checked: any input of 9 or more characters passes, and 8
                // characters is rejected.
                if (editID.getText().toString().length()<9) {
                    Toasty.error(getApplicationContext(), "Enter Phone Number", Toast.LENGTH_SHORT).show();
                }else {
                    if (mPin.getText().toString().equals(pinCode)) {
                        // Equal values pass, so a balance of 5000 and an amount of 5000 can be
                        // paid and leave 0.
                        if (amount <= balance) {
                            buy(editID.getText().toString());
                        } else {
                            profileClass.showError("Insufficient Balance!");
                        }
                    } else {
                        profileClass.showError("Wrong Pin");
                    }
                }

                }

        });





    }
    public void buy(final String phone) {
        profileClass.showDia("Buying Data....");

        // A fresh UUID is made on every call, so each attempt, including a retry, goes out under
        // its own REF value.
        String ref=UUID.randomUUID().toString();

        JsonObject json = new JsonObject();
        json.addProperty(UNAME, client_ID);
        json.addProperty(PASS, secret);
        json.addProperty(ACTION, "paybill");
        json.addProperty("provider", getIntent().getStringExtra("PROVIDER"));
        json.addProperty(PHONE, phone);
        json.addProperty(AMOUNT, String.valueOf(amount));
        // The phone number is sent both as PHONE and as the account field.
        json.addProperty("account", phone);
        json.addProperty("bundleId", getIntent().getStringExtra("ID"));
        json.addProperty(REF, ref);

        // Retrofit
        IRetrofit request = ServiceGenerator.createService(IRetrofit.class, ALL);
        Call<JsonObject> call = request.postRawJSON(json);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    // For a non-2xx reply Retrofit gives a null body, so toString throws and the
                    // catch below shows the TRY message.
                    String jsonData = response.body().toString();
                    JSONObject result = new JSONObject(jsonData);
                    // A missing "success" key throws JSONException, which the catch handles the
                    // same way as a bad body.
                    if (result.getInt("success") == 1) {
                        // The progress dialog is left open here and is only dismissed once the
                        // Firestore history write completes.
                        updateData("Bought Data From "+getIntent().getStringExtra("PROVIDER"));

                    }else {
                        profileClass.killDia();
                        String reason = result.getString("errormsg");
                        profileClass.showError(reason);
                    }

                } catch (Exception error) {
                    error.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(TRY);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Runs when no HTTP response is received or the reply cannot be converted, not
                // when the server answers with success 0.
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Phone should start with 256");
            }
        });
    }
    public void updateData(final String reason) {
        final int balanceUpdate, spentUpdate;
        // Uses the field values at this moment. For example, balance 10000, spent 2000 and amount
        // 3000 give 7000 and 5000. Both are stored as strings because loadPro reads them back with
        // parseInt.
        balanceUpdate = (balance - amount);
        spentUpdate = (spent + amount);

        //set date and time
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd/MM/yyyy", Locale.getDefault());
        final String currentDate = dateFormat.format(new Date());

        SimpleDateFormat timeFormat = new SimpleDateFormat(
                "HH:mm:ss", Locale.getDefault());
        String currentTime = timeFormat.format(new Date());

        // Joins the date and the time with DOT between them and stores the result under LAST.
        final String lastDayTime = currentDate + DOT + currentTime;


        //Update Firebase
        DatabaseReference dR = FirebaseDatabase.getInstance().getReference().child(USERSDB).child(firebaseUser.getUid());
        Map<String, Object> updater = new HashMap<>();
        updater.put(BAL, String.valueOf(balanceUpdate));
        updater.put(SPENT, String.valueOf(spentUpdate));
        updater.put(LAST, lastDayTime);

        //commit to db
        dR.updateChildren(updater).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // When writeFailed returns true, nothing more happens: no history record is
                // written and no success dialog is shown.
                if (profileClass.writeFailed(task)) {
                    return;
                }

                // Seconds since the epoch, stored as a string under SORT, which HistoryActivity
                // orders by in descending order.
                long listSort = (System.currentTimeMillis() / 1000);
                // Adds grouping separators: 1500000 becomes "1,500,000", and the stored AMOUNT is
                // "-1,500,000" followed by CURRENCY.
                String format = new DecimalFormat("#,###,###").format(amount);
                String histID = UUID.randomUUID().toString();


                //put values
                Map<String, Object> histDB = new HashMap<>();
                histDB.put(ID, histID);
                histDB.put(REA, reason);
                histDB.put(AMOUNT, "-" + format + CURRENCY);
                histDB.put(DATE, "Date: " + currentDate);
                histDB.put(USERID, firebaseUser.getUid());
                histDB.put(SORT, String.valueOf(listSort));

                // The document id matches the ID field, so each record can be located by the id it
                // carries.
                db.collection(HISTDB).document(histID)
                        .set(histDB).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            //dismiss
                            profileClass.killDia();

                            //show success dialog
                            new SweetAlertDialog(DataActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Payment Successful")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            profileClass.toastyS();

                                            //go back
                                            Intent intent = new Intent(DataActivity.this, MainActivity.class); //create a new intent
                                            // Clears the back stack, so pressing Back from
                                            // MainActivity does not return to this payment screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //clear the back stack
                                            startActivity(intent); //start up user home page
                                        }
                                    }).show();


                        } else {
                            // A failed task reaches this branch and also the failure listener
                            // below, so the dialog is dismissed and "Contact Admin" is shown.
                            profileClass.killDia();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        profileClass.toastyI("Contact Admin");
                        Log.d("Failed", e.toString());
                    }
                });
            }
        });
    }

    public void loadPro(){

        //get current user
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();//get user from Firebase
        // Needs a signed-in user; with no current user, getUid throws.
        userD = FirebaseDatabase.getInstance().getReference(USERSDB).child(firebaseUser.getUid());//create object access to user data
        // The listener fires once with the current data and again after every change, including
        // the writes made by updateData, so the fields never go stale while the screen is open.
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Drops callbacks that arrive after the activity is destroyed, before onDestroy
                // has removed the listener.
                if (isDestroyed()) {
                    return;
                }

                //setting my variables
                User user = dataSnapshot.getValue(User.class);
                // Balance and spent are stored as strings and must contain plain integers, or
                // parseInt throws.
                balance = Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                pinCode = user.getPin();
                // Makes the button clickable only after the profile values have been loaded.
                payingBtn.setClickable(true);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the reference and listener saved by loadPro, which onCreate always calls, so both
        // are set here.
        userD.removeEventListener(listener);
    }
}
