/*
 * Pays a utility bill whose provider, account, contact and amount come from the launching Intent.
 * A banded service fee is added to the amount, and the bill is paid by a JSON POST once the
 * entered PIN matches and the live balance covers the total. loadPro keeps balance, spent and
 * pinCode in step with the user's Realtime Database node through a listener that onDestroy
 * removes. A click calls payPower for the provider "umeme" and payWater for any other provider,
 * and both hand a success=1 reply to updateData. updateData writes the new balance, spent total
 * and last-activity stamp, then adds a Firestore history record only if that write did not fail,
 * and returns to MainActivity.
 */
package ug.code.cashlessapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import static ug.code.cashlessapp.app.Cashless.ACTION;
import static ug.code.cashlessapp.app.Cashless.ALL;
import static ug.code.cashlessapp.app.Cashless.AMOUNT;
import static ug.code.cashlessapp.app.Cashless.BAL;
import static ug.code.cashlessapp.app.Cashless.CURRENCY;
import static ug.code.cashlessapp.app.Cashless.DATE;
import static ug.code.cashlessapp.app.Cashless.DOT;
import static ug.code.cashlessapp.app.Cashless.HISTDB;
import static ug.code.cashlessapp.app.Cashless.ID;
import static ug.code.cashlessapp.app.Cashless.LAST;
import static ug.code.cashlessapp.app.Cashless.PASS;
import static ug.code.cashlessapp.app.Cashless.PHONE;
import static ug.code.cashlessapp.app.Cashless.REA;
import static ug.code.cashlessapp.app.Cashless.REF;
import static ug.code.cashlessapp.app.Cashless.SORT;
import static ug.code.cashlessapp.app.Cashless.SPENT;
import static ug.code.cashlessapp.app.Cashless.TRY;
import static ug.code.cashlessapp.app.Cashless.UNAME;
import static ug.code.cashlessapp.app.Cashless.USERID;
import static ug.code.cashlessapp.app.Cashless.USERSDB;
import static ug.code.cashlessapp.app.Cashless.client_ID;
import static ug.code.cashlessapp.app.Cashless.secret;

public class UtlityActivity extends AppCompatActivity {

    private Button payingBtn;
    private FirebaseUser firebaseUser;
    /**
     * Holds the bill amount from the Intent only until onCreate adds the fee. From then on it is
     * the total that the click handler checks and that both requests and updateData use.
     */
    private int amount = 0;
    /**
     * balance and spent are the database strings parsed by loadPro, and stay 0 until the first
     * snapshot arrives. Until then, any positive total fails the balance check with "Insufficient
     * Balance!".
     */
    private int balance = 0;
    private int spent = 0;
    /**
     * Set only by easyCharges, and stays 0 when the amount falls outside every fee band.
     */
    private int easyCharge = 0;
    private DatabaseReference ref;
    private EditText mPin;
    private DatabaseReference reference;
    private DatabaseReference userD;
    private ValueEventListener listener;
    /**
     * Null until the first snapshot. Because check.equals(null) is false, every entry gets "Wrong
     * Pin" until then.
     */
    String pinCode;
    TextView name, phone, bill, acc,bala,pay,total,charge;
    Profile profileClass;
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utlity);

        profileClass = new Profile(this);
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Firebase delivers listener callbacks on the main thread, so the first snapshot is
        // handled only after onCreate returns and payingBtn has been assigned.
        loadPro();

        name = findViewById(R.id.name);
        phone = findViewById(R.id.contact);
        bala = findViewById(R.id.bla);
        pay = findViewById(R.id.amount);
        acc = findViewById(R.id.number);
        bill = findViewById(R.id.bill);
        charge = findViewById(R.id.editCharges);
        total = findViewById(R.id.editTotal);
        mPin = findViewById(R.id.editpin);
        payingBtn = findViewById(R.id.payingBtn);

        // The "AMOUNT" extra must be a plain decimal integer string, or parseInt throws here.
        amount = Integer.parseInt(getIntent().getStringExtra("AMOUNT"));

        // The fee is worked out from the bill amount alone, before amount is replaced by the
        // total.
        easyCharges(amount);

        int outAmount = Integer.parseInt(getIntent().getStringExtra("OUTSTANDING"));
        DecimalFormat format = new DecimalFormat("#,###,###");
        String formattedAmount = format.format(amount);
        String formattedBill = format.format(outAmount);
        String formattedCharges = format.format(easyCharge);
        // Example: an amount of 25000 falls in the 20001–50000 band, so the fee is 1800, "26,800"
        // is shown as the total, and amount becomes 26800.
        String formattedTotal = format.format(easyCharge + amount);
        // The fee is paid with the bill, so the balance must cover both
        amount = easyCharge + amount;

        name.setText("Account Name: "+ getIntent().getStringExtra("NAME"));
        phone.setText("Contact: "+ getIntent().getStringExtra("PHONE"));
        // The "PROVIDER" extra must be present, because toUpperCase is called on it directly.
        bill.setText("Paying: "+ getIntent().getStringExtra("PROVIDER").toUpperCase());
        acc.setText("Account Number: "+ getIntent().getStringExtra("ID"));
        bala.setText("Pending Bill: "+ formattedBill +" UGX");
        pay.setText("Paying Amount: "+ formattedAmount +" UGX");
        charge.setText("Charges: "+ formattedCharges +" UGX");
        total.setText("Total Payment: "+ formattedTotal +" UGX");

        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pro = getIntent().getStringExtra("PROVIDER");
                // The check uses the total including the fee. A balance equal to the total passes.
                if (amount > balance){
                    profileClass.showError("Insufficient Balance!");
                } else {
                    // The match is case-sensitive, so any provider string other than exactly
                    // "umeme" goes down the water path.
                    if (pro.equals("umeme")) {
                        String check = mPin.getText().toString();
                        if (!check.equals(pinCode)) {
                            profileClass.showError("Wrong Pin");
                        } else {
                            payPower();
                        }

                    } else {
                        String check = mPin.getText().toString();
                        if (!check.equals(pinCode)) {
                            profileClass.showError("Wrong Pin");
                        } else {
                            payWater();
                        }
                    }
                }

            }
        });
    }

    /**
     * Posts a paybill request for the current total. A fresh random reference is made on every
     * call, so a repeated tap sends a new reference each time.
     */
    public void payPower() {
        profileClass.showDia("Paying Umeme....");
        String r = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty(UNAME, client_ID);
        json.addProperty(PASS, secret);
        json.addProperty(ACTION, "paybill");
        json.addProperty("provider", getIntent().getStringExtra("PROVIDER"));
        json.addProperty(PHONE, getIntent().getStringExtra("PHONE"));
        json.addProperty(AMOUNT, String.valueOf(amount));
        json.addProperty("account", getIntent().getStringExtra("ID"));
        json.addProperty(REF, r);

        IRetrofit postDataToServer = ServiceGenerator.createService(IRetrofit.class, ALL);
        Call<JsonObject> postBack = postDataToServer.postRawJSON(json);
        // Retrofit runs this callback on the main thread. The progress dialog opened above stays
        // up until killDia is called on one of the paths below.
        postBack.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    // body() is null for a non-2xx reply, so toString throws and the catch shows
                    // the TRY message.
                    JsonObject res = response.body();
                    String r = res.toString();
                    JSONObject Jobject = new JSONObject(r);
                    // getInt throws if "success" is missing, which also lands in the catch.
                    int success = Jobject.getInt("success");

                    if (success == 1) {
                        // The dialog is left open here; updateData closes it once the history
                        // write completes.
                        updateData("UMEME Payment");

                    } else {
                        profileClass.killDia();
                        String message = Jobject.getString("errormsg");
                        profileClass.showError(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(TRY);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Phone should start with 256");

            }
        });
    }

    /**
     * Same flow as payPower, except the request also sends the "LOCA" extra as "location" and uses
     * a different dialog text and history reason.
     */
    public void payWater() {
        profileClass.showDia("Paying NWSC....");
        String r = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty(UNAME, client_ID);
        json.addProperty(PASS, secret);
        json.addProperty(ACTION, "paybill");
        json.addProperty("provider", getIntent().getStringExtra("PROVIDER"));
        json.addProperty(PHONE, getIntent().getStringExtra("PHONE"));
        json.addProperty(AMOUNT, String.valueOf(amount));
        json.addProperty("account", getIntent().getStringExtra("ID"));
        json.addProperty("location", getIntent().getStringExtra("LOCA"));
        json.addProperty(REF, r);

        IRetrofit postDataToServer = ServiceGenerator.createService(IRetrofit.class, ALL);
        Call<JsonObject> postBack = postDataToServer.postRawJSON(json);
        postBack.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                try {
                    JsonObject res = response.body();
                    String r = res.toString();
                    JSONObject Jobject = new JSONObject(r);
                    int success = Jobject.getInt("success");

                    if (success == 1) {
                        updateData("NWSC Payment");

                    } else {
                        profileClass.killDia();
                        String message = Jobject.getString("errormsg");
                        profileClass.showError(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(TRY);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Phone should start with 256");

            }
        });
    }

    public void updateData(String reason) {

        // Uses the values last cached by loadPro. Example: balance 30000 and amount 26800 give
        // newB 3200, and spent rises by 26800.
        int newB = balance - amount;
        int newS = spent + amount;

        // Date and time come from two separate Date objects formatted in the default locale. LAST
        // joins them with DOT.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        reference = FirebaseDatabase.getInstance().getReference().child(USERSDB)
                .child(firebaseUser.getUid());

        Map<String, Object> updates = new HashMap<>();
        // Values are stored as strings, which is the form loadPro parses back with
        // Integer.parseInt.
        updates.put(BAL, String.valueOf(newB));
        updates.put(SPENT, String.valueOf(newS));
        updates.put(LAST, date + DOT + time);

        // A successful write also fires the loadPro listener, which refreshes balance and spent in
        // this activity.
        reference.updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The history record is written only when writeFailed returns false.
                if (profileClass.writeFailed(task)) {
                    return;
                }

                // Seconds since the epoch, stored as SORT. This local shadows the outer time
                // string.
                long time = System.currentTimeMillis() / 1000;

                DecimalFormat format = new DecimalFormat("#,###,###");
                String formattedAmount = format.format(amount);

                String id = UUID.randomUUID().toString();
                Map<String, String> history = new HashMap<>();
                history.put(ID, id);
                history.put(REA, reason);
                // Records the full total including the fee. For example, 26800 gives "-26,800"
                // followed by CURRENCY.
                history.put(AMOUNT, "-" + formattedAmount + CURRENCY);
                history.put(DATE, "Date: " + date);
                history.put(USERID, firebaseUser.getUid());
                history.put(SORT, String.valueOf(time));

                // The document id equals the stored ID field, so the record can be found by
                // either.
                db.collection(HISTDB).document(id).set(history).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            profileClass.killDia();
                            new SweetAlertDialog(UtlityActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Payment Successful")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            profileClass.toastyS();
                                            Intent intent = new Intent(UtlityActivity.this, MainActivity.class);
                                            // Clearing the task means Back from MainActivity does
                                            // not return to this payment screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();

                        } else {
                            // On a failed history write the dialog closes with no success dialog,
                            // even though the balance change is already stored.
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

    public void loadPro() {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        userD = FirebaseDatabase.getInstance().getReference(USERSDB)
                .child(firebaseUser.getUid());

        // Kept in a field so that onDestroy can detach this exact listener.
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Snapshots can still arrive after destruction, before removeEventListener takes
                // effect. Skipping them avoids touching views that are gone.
                if (isDestroyed())
                    return;

                // The node must exist and hold numeric balance and spent strings for the next
                // lines to succeed.
                User user = dataSnapshot.getValue(User.class);

                balance = Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                pinCode = user.getPin();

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
        userD.removeEventListener(listener);
    }

    // Service fee added on top of the bill, by amount band
    public void easyCharges(int amount){
        // Bands are contiguous from 500 to 3,000,000: 5000 gives 330 and 5001 gives 550. An amount
        // below 500 or above 3,000,000 leaves easyCharge unchanged, which is 0 on the first call.
        // The parameter shadows the amount field.
        if (amount >= 500 && amount <= 5000) {
            easyCharge = 330;
        } else if (amount >= 5001 && amount <= 10000) {
            easyCharge = 550;
        } else if (amount >= 10001 && amount <= 20000) {
            easyCharge = 1100;
        } else if (amount >= 20001 && amount <= 50000) {
            easyCharge = 1800;
        } else if (amount >= 50001 && amount <= 100000) {
            easyCharge = 3000;
        } else if (amount >= 100001 && amount <= 200000) {
            easyCharge = 3500;
        }else if (amount >= 200001 && amount <= 500000) {
            easyCharge = 5500;
        }else if (amount >= 500001 && amount <= 3000000) {
            easyCharge = 11000;
        }
    }

}
