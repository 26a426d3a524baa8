/*
 * Pays a TV bill whose amount, title, provider and package id come from the launching intent's
 * extras. loadPro caches balance, spent and the user's PIN from the Realtime Database. The pay
 * button checks the phone and account lengths, the PIN and the balance before buy posts a
 * "paybill" request. On success=1, updateData writes the reduced balance, the increased spent and
 * a last-activity stamp to the user's node. It then stores a negative history entry in Firestore
 * and, once confirmed, returns to MainActivity with a cleared task.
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
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.IRetrofit;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.app.ServiceGenerator;
import ug.code.cashlessapp.model.User;

public class PayTv extends AppCompatActivity {
    private Button payingBtn;
    FirebaseFirestore db;
    private TextView mAmount, mTitle,mCharge;
    /**
     * amount is parsed once from the "AMOUNT" extra and stays fixed for the activity. balance and
     * spent follow the database listener.
     */
    private int amount=0,balance=0,spent=0;
    private EditText mPin, editNum, editID;
    private ProgressDialog pd;

    Profile profileClass;

    private DatabaseReference userD;
    private ValueEventListener listener;
    private FirebaseUser firebaseUser;
    private DatabaseReference reference;
    private DatabaseReference ref;
    /**
     * pinCode stays null until the first snapshot arrives. Since String.equals(null) is false,
     * every typed PIN is rejected until then.
     */
    String pinCode;



@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_tv);

        editNum = findViewById(R.id.editNum);
        payingBtn = findViewById(R.id.payingBtn);
        editID = findViewById(R.id.editAccount);
        mAmount = findViewById(R.id.editAmount);
        mTitle = findViewById(R.id.title);
        mCharge = findViewById(R.id.editCharges);
        mPin = findViewById(R.id.editpin);


        profileClass = new Profile(PayTv.this);
        db = FirebaseFirestore.getInstance();

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        loadPro();

        // The extra is a string, so "25000" becomes 25000 and is shown as "25000 UGX". A missing
        // or non-numeric extra throws here.
        amount = Integer.parseInt(getIntent().getStringExtra("AMOUNT"));
        mTitle.setText("Pay " + getIntent().getStringExtra("TITLE"));
        // No charge applies on this screen, so the charges view is hidden.
        mCharge.setVisibility(View.GONE);
        mAmount.setText(amount + " UGX");
        payingBtn.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        String onumber = editID.getText().toString();
        String cnumber = editNum.getText().toString();
        String pin = mPin.getText().toString();
        // The checks run in order and stop at the first failure: phone at least 9 characters,
        // account at least 5, matching PIN, then funds.
        if (editNum.getText().toString().length() < 9) {
        profileClass.toastyI("Enter Phone Number");
        } else if (editID.getText().toString().length() < 5) {
        profileClass.toastyI("Enter Account Number");
        } else if (!pin.equals(pinCode)) {
        profileClass.showError("Wrong Pin");
        } else if(amount > balance) {
        profileClass.showError("Insufficient Balance!");
            }else {
            buy(cnumber, onumber);
        }
        }
        });
        }

    public void buy(String phone, String card) {
        profileClass.showDia("Paying TV...");
        // A fresh UUID is made for each call and sent as the request reference. It is separate
        // from the history document id created later.
        String ref = UUID.randomUUID().toString();
        JsonObject postData = new JsonObject();
        postData.addProperty(Cashless.UNAME, Cashless.client_ID);
        postData.addProperty(Cashless.PASS, Cashless.secret);
        postData.addProperty(Cashless.ACTION, "paybill");
        postData.addProperty("provider", getIntent().getStringExtra("PROVIDER"));
        postData.addProperty(Cashless.PHONE, phone);
        // Unlike the power lookup, the amount is sent as a string here.
        postData.addProperty(Cashless.AMOUNT, String.valueOf(amount));
        postData.addProperty("account", card);
        // The "ID" extra is sent as the package id, and the typed account number goes in
        // "account".
        postData.addProperty("bundleId",getIntent().getStringExtra("ID"));
        postData.addProperty(Cashless.REF, ref);
        IRetrofit getData = ServiceGenerator.createService(IRetrofit.class, Cashless.ALL);
        Call<JsonObject> call = getData.postRawJSON(postData);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    String json= response.body().toString();
                    JSONObject jsonResult = new JSONObject(json);
                    int success = jsonResult.getInt("success");
                    if (success == 1) {
                        String reason = "Pay " + getIntent().getStringExtra("TITLE");
                        // The progress dialog stays open until updateData's Firestore write
                        // completes.
                        updateData(reason);
                    } else {
                        String message  = jsonResult.getString("errormsg");
                        profileClass.killDia();
                        profileClass.showError(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(Cashless.TRY);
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
     * Works from the cached balance and spent, so the values written depend on the latest
     * snapshot. For example, balance 30000, spent 10000 and amount 25000 write balance 5000 and
     * spent 35000.
     */
    public void updateData(String reason) {
        int new_balance = balance - amount;
        int spent_new = spent + amount;
        // Date and time use the device locale, and are joined with Cashless.DOT to form the
        // last-activity value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String date = dateFormat.format(new Date());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = timeFormat.format(new Date());
        // This is the same node loadPro listens to, so a successful update also triggers
        // onDataChange and refreshes the cached balance.
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());
        HashMap<String, Object> map = new HashMap<>();
        map.put(Cashless.BAL, String.valueOf(new_balance));
        map.put(Cashless.SPENT, String.valueOf(spent_new));
        map.put(Cashless.LAST, date + Cashless.DOT + time);

        // updateChildren changes only these three keys and leaves the other user fields untouched.
        reference.updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // When writeFailed returns true for the task, no history entry is written.
                if (profileClass.writeFailed(task)) {
                    return;
                }
                // Timestamp
                long timestamp = System.currentTimeMillis()/1000;
                String timestamp_string = String.valueOf(timestamp);
                // The pattern groups thousands with the locale's separator, so with a comma locale
                // 25000 becomes "25,000" before the minus sign and currency are added.
                DecimalFormat str = new DecimalFormat("#,###,###");
                String hist_amount = str.format(amount);
                // The history document id and its ID field share one UUID, so the entry can be
                // found by that id.
                String uniquetransactionid = UUID.randomUUID().toString();
                // save history to firestore
                Map<String, Object> doc = new HashMap<>();
                doc.put(Cashless.ID, uniquetransactionid);
                doc.put(Cashless.REA, reason);
                doc.put(Cashless.AMOUNT, "-" + hist_amount + Cashless.CURRENCY);
                doc.put(Cashless.DATE, "Date: " + date);
                doc.put(Cashless.USERID, firebaseUser.getUid());
                doc.put(Cashless.SORT, timestamp_string);
                db.collection(Cashless.HISTDB).document(uniquetransactionid).set(doc)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    profileClass.killDia();

                                    // The user is sent to MainActivity only after confirming this
                                    // dialog.
                                    new SweetAlertDialog(PayTv.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("Payment Successful")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    profileClass.toastyS();
                                                    Intent intent = new Intent(PayTv.this, MainActivity.class);
                                                    // NEW_TASK combined with CLEAR_TASK removes this
                                                    // payment screen and the back stack, so Back cannot
                                                    // return to a completed payment.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();
                                } else {
                                    // A failed history write only closes the progress dialog. The
                                    // balance update already written is left as it is.
                                    profileClass.killDia();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // This listener runs alongside the complete listener above when
                                // the history write fails.
                                profileClass.toastyI("Contact Admin");
                                Log.d("Failed", e.toString());

                            }
                        });
            }
        });

    }

    /**
     * Re-reads the current user and also caches the PIN, which the click handler compares against
     * the typed value.
     */
    public void loadPro() {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        userD = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        // attaching value event listener
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                 if (isDestroyed()) {
                return;
            }
            User user = dataSnapshot.getValue(User.class);
            balance =Integer.parseInt(user.getBalance());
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
        // Detaches the persistent listener that loadPro attached, so it stops firing after the
        // screen closes.
        userD.removeEventListener(listener);
    }
        }
