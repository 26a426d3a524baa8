/*
 * Tops up the signed-in user's wallet balance. A button press checks the amount and then,
 * depending on the "PAYMENT" extra, either starts a Flutterwave Rave card checkout through load or
 * posts a mobile-money deposit request over HTTP through addMobileMoney. Both paths end in
 * sendAmount once payment is confirmed; the card path gets there from onActivityResult. sendAmount
 * adds the amount to the balance in the Realtime Database and then writes a history record to
 * Firestore. A value listener keeps the balance field current from onCreate until onDestroy
 * removes it.
 */
package ug.code.cashlessapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.flutterwave.raveandroid.Meta;
import com.flutterwave.raveandroid.RaveConstants;
import com.flutterwave.raveandroid.RavePayActivity;
import com.flutterwave.raveandroid.RavePayManager;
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
import com.tsy.sdk.myokhttp.MyOkHttp;
import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ug.code.cashlessapp.MainActivity;
import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.AppController;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.model.User;

public class TopUpActivity extends AppCompatActivity {

    private Button button;
    private EditText phone, amnt;
    private MyOkHttp mMyOkhttp;
    private FirebaseUser firebaseUser;
    /**
     * Key/value pairs sent with the card checkout: the user's UID, phone number and the "NAME"
     * extra.
     */
    private List<Meta> meta = new ArrayList<>();
    FirebaseFirestore db;
    /**
     * Card amount saved at click time, because the Rave result arrives later in onActivityResult
     * and sendAmount needs it then.
     */
    private String amntD;
    private String type;
    /**
     * Starts from the "BAL" extra and is then overwritten by every snapshot of the user's node, so
     * sendAmount adds to the latest balance seen.
     */
    private String balance;
    private DatabaseReference userD;
    private ValueEventListener listener;


    Profile profileClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        profileClass = new Profile(this);
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        type = getIntent().getStringExtra("PAYMENT");
        phone = findViewById(R.id.user_mobile);
        amnt = findViewById(R.id.user_amnt);
        button = findViewById(R.id.tv_updateuserdetail);

        mMyOkhttp = AppController.getInstance().getMyOkHttp();

        // The phone field is prefilled from the account, but only the mobile-money path reads the
        // field; the card checkout and meta take the account number directly.
        phone.setText(firebaseUser.getPhoneNumber());

        meta.add(new Meta("userid", firebaseUser.getUid()));
        meta.add(new Meta("phone", firebaseUser.getPhoneNumber()));
        meta.add(new Meta("name", getIntent().getStringExtra("NAME")));

        balance = getIntent().getStringExtra("BAL");
        userD = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        // The listener stays registered for the activity's lifetime and maps each snapshot of the
        // user's node to User to read its balance.
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                balance = dataSnapshot.getValue(User.class).getBalance();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks only the number of characters, so "99" is rejected and "100" accepted;
                // the numeric value itself is not checked here.
                if (amnt.getText().toString().length() < 3) {
                    profileClass.toastyI("Enter Correct Amount!");
                } else {
                    // Any type other than "CARD" takes the mobile-money path.
                    if (type.equals("CARD")) {
                        amntD = amnt.getText().toString();
                        load();
                    } else {
                        addMobileMoney(amnt.getText().toString(), phone.getText().toString());
                    }
                }
            }
        });


    }

    /**
     * Posts a mobile-money deposit request for the given amount and phone and, when the response
     * reports success, credits the wallet through sendAmount. A progress dialog is shown first and
     * dismissed in every response branch.
     */
    public void addMobileMoney(final String amnt, final String phone) {
        profileClass.showDia("Topping Up Wallet...");

        // A fresh random reference is made per request, so a repeated top-up is sent as a separate
        // transaction.
        String ref = UUID.randomUUID().toString();

        //Add json parameters (you can also use JSONObject)
        JsonObject jsonObjParam = new JsonObject();
        jsonObjParam.addProperty(Cashless.UNAME, Cashless.client_ID);
        jsonObjParam.addProperty(Cashless.PASS, Cashless.secret);

        jsonObjParam.addProperty(Cashless.ACTION, "mmdeposit");
        jsonObjParam.addProperty(Cashless.PHONE, phone);
        jsonObjParam.addProperty(Cashless.AMOUNT, amnt);
        // Spaces are stripped from the shared currency string before it is sent as the currency
        // value.
        jsonObjParam.addProperty(Cashless.MNY, Cashless.CURRENCY.replace(" ", ""));

        jsonObjParam.addProperty(Cashless.REA, "Wallet TopUp");
        jsonObjParam.addProperty(Cashless.REF, ref);


        mMyOkhttp.post()
                .url(Cashless.ALL)
                .jsonParams(jsonObjParam.toString())
                .tag(this)
                .enqueue(new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        Log.d("TAG", "doPostJSON onSuccess JSONObject:" + response);
                        profileClass.killDia();

                        try {
                            // Only success equal to 1 counts as a completed deposit; any other
                            // value leads to reading errormsg from the response.
                            int isSuccess = response.getInt("success");

                            if (isSuccess == 1) {
                                // The amount string is passed on unchanged, so it must parse as a
                                // whole number in sendAmount.
                                sendAmount(amnt, "Mobile Money Top-Up");

                            } else {
                                profileClass.killDia();
                                String errorMsg = response.getString("errormsg");

                                // This error code is shown to the user as an insufficient-funds
                                // message; every other code is shown as returned.
                                if (errorMsg.equals("TARGET_AUTHORIZATION_ERROR")) {
                                    profileClass.showError("Not Enough Amount");
                                } else {
                                    Log.d("Error", errorMsg);
                                    profileClass.showError(errorMsg);
                                }
                            }

                        } catch (JSONException e) {
                            // A response without the expected keys ends here, with the dialog
                            // closed and a retry prompt.
                            e.printStackTrace();
                            profileClass.killDia();
                            profileClass.toastyI("Try Again");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        // Any failed request is reported to the user as a timeout.
                        Log.d("TAG", "doPostJSON onFailure:" + error_msg);
                        profileClass.killDia();
                        profileClass.showError("Transaction timed out");
                    }
                });
    }

    /**
     * Adds amount to the current balance and writes the new balance, with a last-activity stamp,
     * to the user's node, then records the credit in the Firestore history collection. Both
     * strings must be whole numbers, because Integer.parseInt throws on decimals, grouping commas
     * or empty text.
     */
    public void sendAmount(String amount, String reason) {

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        int bal = Integer.parseInt(balance);
        int num = Integer.parseInt(amount);

        // For example, balance "5000" and amount "2000" give 7000, which is stored back as the
        // string "7000".
        int total = bal + num;

        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());
        HashMap<String, Object> map = new HashMap<>();
        map.put(Cashless.BAL, String.valueOf(total));
        // The last-activity value joins the dd/MM/yyyy date and the HH:mm:ss time with
        // Cashless.DOT between them.
        map.put(Cashless.LAST, date + Cashless.DOT + time);

        reference.updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // When profileClass.writeFailed reports the balance write as failed, the method
                // stops before any history is recorded.
                if (profileClass.writeFailed(task)) {
                    return;
                }
                // Seconds since the epoch, stored as a string under Cashless.SORT.
                long unixTime = System.currentTimeMillis() / 1000L;

                DecimalFormat formatter = new DecimalFormat("#,###,###");
                // Groups thousands with commas: 2000 becomes "2,000", so the amount entry reads
                // "+2,000" followed by the currency string.
                String formatted = formatter.format(num);

                // The same random UUID serves as the Firestore document ID and the stored ID
                // field.
                String id = UUID.randomUUID().toString();
                Map<String, Object> history = new HashMap<>();
                history.put(Cashless.ID, id);
                history.put(Cashless.REA, reason);
                history.put(Cashless.AMOUNT, "+" + formatted + Cashless.CURRENCY);
                history.put(Cashless.DATE, "Date: " + date);
                history.put(Cashless.USERID, firebaseUser.getUid());
                history.put(Cashless.SORT, String.valueOf(unixTime));

                db.collection(Cashless.HISTDB).document(id).set(history)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {

                                    profileClass.killDia();
                                    new SweetAlertDialog(TopUpActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("Payment Successful")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    profileClass.toastyS();

                                                    Intent intent = new Intent(TopUpActivity.this, MainActivity.class);
                                                    // Clearing the task leaves MainActivity as the only
                                                    // screen, so Back cannot return to this payment
                                                    // form.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .show();

                                } else {
                                    // On a failed history write the dialog is closed with no
                                    // success message, and the failure listener below shows the
                                    // admin prompt.
                                    profileClass.killDia();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                profileClass.toastyI("Contact Admin");
                                Log.d("Failed", e.toString());
                            }
                        });
            }
        });
    }


    /**
     * Launches the Rave checkout for the amount in the field, in UGX, with the "EMAIL" extra, the
     * account phone and meta. The result comes back through onActivityResult under
     * RAVE_REQUEST_CODE.
     */
    public void load() {
        Log.d("META", String.valueOf(meta));

        new RavePayManager(this)
                .setAmount(Double.parseDouble(amnt.getText().toString()))
                .setCountry("UG")
                .setCurrency("UGX")
                .setEmail(getIntent().getStringExtra("EMAIL"))
                .setPhoneNumber(firebaseUser.getPhoneNumber())
                .setPublicKey(Cashless.Public_key)
                .setEncryptionKey(Cashless.Encryption_key)
                .setTxRef("Card Top-Up by " + firebaseUser.getUid())
                .acceptAccountPayments(true)
                .acceptCardPayments(true)
                .allowSaveCardFeature(true)
                .acceptUgMobileMoneyPayments(false)
                .acceptUkPayments(true)
                .onStagingEnv(false)
                .isPreAuth(true)
                .showStagingLabel(true)
                .setMeta(meta)
                .withTheme(R.style.DefaultTheme)
                .shouldDisplayFee(true) //Set if you want to show fees on the ui
                .initialize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Rave results that carry data are handled here; everything else is passed to the
        // superclass.
        if (requestCode == RaveConstants.RAVE_REQUEST_CODE && data != null) {

            String message = data.getStringExtra("response");

            if (resultCode == RavePayActivity.RESULT_SUCCESS) {
                profileClass.showDia("Topping Up Wallet...");
                // Uses amntD saved at click time rather than the field's current text, since the
                // field may have changed while checkout was open.
                sendAmount(amntD, "Card Top-Up");
                System.out.println("SUCCESS " + message);
            } else if (resultCode == RavePayActivity.RESULT_ERROR) {

                try {
                    // The response's data field is itself a JSON string, so it is parsed a second
                    // time to reach the charge and verification messages.
                    JSONObject jsonObjOuter = new JSONObject(message);
                    String data2 = jsonObjOuter.getString("data");
                    JSONObject jsonObjInner = new JSONObject(data2);

                    String chargeResponseMessage = jsonObjInner.getString("chargeResponseMessage");
                    String vbvrespmessage = jsonObjInner.getString("vbvrespmessage");

                    new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(vbvrespmessage)
                            .setContentText(chargeResponseMessage)
                            .show();

                } catch (JSONException e) {
                    // If either message is missing, no dialog is shown, but the log, toast and
                    // failure toast below still run.
                    e.printStackTrace();
                }

                Log.d("ERROR ", message);
                Toast.makeText(this, "ERROR " + message, Toast.LENGTH_SHORT).show();
                profileClass.toastyF("ERROR");

            } else if (resultCode == RavePayActivity.RESULT_CANCELLED) {
                profileClass.toastyI("CANCELLED");

                Log.d("CANCELLED ", message);
                Toast.makeText(this, "CANCELLED " + message, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the balance listener so that snapshots stop updating this activity once it
        // is destroyed.
        userD.removeEventListener(listener);
    }

}
