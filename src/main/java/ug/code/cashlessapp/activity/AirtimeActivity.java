/*
 * Lets the signed-in user buy airtime for a phone number and pay for it from a balance kept in the
 * Firebase Realtime Database. onCreate calls loadPro, whose live listener copies the user's
 * balance, spent total and PIN into fields. The pay button checks the form against those fields
 * and calls post, which sends a JSON "paybill" request through Retrofit. When the reply has
 * success equal to 1, updateData writes the lower balance and higher spent total to the user's
 * node, then adds a history document in Firestore and shows a success dialog that leads back to
 * MainActivity. onDestroy removes the listener.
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
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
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

public class AirtimeActivity extends AppCompatActivity {

    private Button payingBtn;
    private EditText editAmount, editID;
    private EditText mPin;
    private String pinCode;
    private Spinner mPost;
    private String provider;
    private FirebaseUser firebaseUser;
    /**
     * amount holds the purchase parsed on the last valid click, and updateData reads it later,
     * after the network reply. balance and spent mirror the user's record and stay 0 until the
     * first snapshot arrives.
     */
    private int amount = 0, balance = 0, spent = 0;
    private DatabaseReference reference, ref, userD;
    private ValueEventListener listener;
    FirebaseFirestore db;
    Profile profileClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime);

        profileClass = new Profile(AirtimeActivity.this);
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        loadPro();

        reference = FirebaseDatabase.getInstance().getReference()
                .child(Cashless.USERSDB)
                .child(firebaseUser.getUid());

        payingBtn = findViewById(R.id.payingBtn);
        editID = findViewById(R.id.editID);
        editAmount = findViewById(R.id.editAmount);
        mPost = findViewById(R.id.post_spinner);
        mPin = findViewById(R.id.editpin);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.post_type, R.layout.spina_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mPost.setAdapter(adapter);

        mPost.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("Type", adapterView.getItemAtPosition(i) + "");
                // The spinner's label becomes the provider value, which post lowercases and sends
                // as the "provider" parameter.
                provider = adapterView.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d("Type", "Nothing selected");
            }

        });

        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The checks run in order: the amount needs at least 3 characters, the phone at
                // least 9, and then the typed PIN must equal pinCode from the latest snapshot. For
                // example, "500" passes the first check and "50" fails it.
                if (editAmount.getText().toString().length() < 3) {
                    Toasty.error(getApplicationContext(), "Enter Amount", Toast.LENGTH_SHORT).show();

                } else if (editID.getText().toString().length() < 9) {
                    Toasty.error(getApplicationContext(), "Enter Phone Number", Toast.LENGTH_SHORT).show();

                } else if (mPin.getText().toString().equals(pinCode)) {

                    //Check User has enough amount
                    amount = Integer.parseInt(editAmount.getText().toString());
                    // The amount is compared with the balance from the latest snapshot. With a
                    // balance of 2000, an amount of 2500 shows "Insufficient Balance!" and 1500
                    // goes on to post.
                    if (amount > balance) {
                        profileClass.showError("Insufficient Balance!");

                    } else {
                        post(String.valueOf(amount), editID.getText().toString());
                    }

                } else {
                    profileClass.showError("Wrong Pin");
                }
            }
        });

    }

    public void post(String amount, final String phone) {
        profileClass.showDia("Buying Airtime....");
        // Each request gets a fresh random UUID as its REF value.
        String ref = UUID.randomUUID().toString();

        // The keys come from Cashless constants. The body carries the client ID and secret from
        // Cashless, and the action is fixed to "paybill".
        JsonObject postParam = new JsonObject();
        postParam.addProperty(Cashless.UNAME, Cashless.client_ID);
        postParam.addProperty(Cashless.PASS, Cashless.secret);
        postParam.addProperty(Cashless.ACTION, "paybill");
        postParam.addProperty("provider", provider.toLowerCase());
        postParam.addProperty(Cashless.PHONE, phone);
        postParam.addProperty(Cashless.AMOUNT, amount);
        postParam.addProperty(Cashless.REF, ref);

        IRetrofit request = ServiceGenerator.createService(IRetrofit.class, Cashless.ALL);
        request.postRawJSON(postParam).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, @NotNull Response<JsonObject> response) {

                try {

                    // The Gson body is turned back into text and parsed with org.json. A null
                    // body, or a reply with no "success" key, throws and ends in the catch below,
                    // which shows Cashless.TRY.
                    String respo = Objects.requireNonNull(response.body()).toString();
                    JSONObject jsonObject = new JSONObject(respo);

                    int success = jsonObject.getInt("success");
                    // On success the progress dialog stays open, and updateData closes it once the
                    // history write completes.
                    if (success == 1) {
                        updateData("Airtime for " + phone);

                    } else {
                        //Kill Dialogue
                        profileClass.killDia();
                        // Any other success value closes the dialog and shows the server's
                        // "errormsg" text.
                        String msg = jsonObject.getString("errormsg");
                        profileClass.showError(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    profileClass.killDia();
                    profileClass.showError(Cashless.TRY);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, Throwable t) {
                // Only transport-level failures reach here; the dialog is closed and a fixed
                // message is shown.
                Log.e("response-failure", call.toString());
                profileClass.killDia();
                profileClass.showError("Phone should start with 256");
            }
        });

    }

    /**
     * Builds the new totals from the fields. For example, balance 5000, spent 1000 and amount 1500
     * give BAL "3500" and SPENT "2500". They are stored as strings because loadPro parses them
     * back with parseInt.
     */
    public void updateData(String reason) {

        int newBalance = balance - amount;
        int newSpent = spent + amount;

        // Date and time are formatted separately. LAST joins them with Cashless.DOT, and the
        // history entry reuses the date alone.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(Cashless.BAL, "" + newBalance);
        hashMap.put(Cashless.SPENT, newSpent + "");
        hashMap.put(Cashless.LAST, date + Cashless.DOT + time);

        reference.updateChildren(hashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // If Profile.writeFailed reports that the balance update failed, no history entry
                // is written.
                if (profileClass.writeFailed(task)) {
                    return;
                }

                // The sort key is Unix time in whole seconds, as text; for example, 12345678 ms
                // becomes "12345".
                long millis = System.currentTimeMillis() / 1000;
                String sort = String.valueOf(millis);

                // Thousands are grouped, so 1500 becomes "1,500", which is stored as "-1,500"
                // followed by Cashless.CURRENCY.
                String value = new DecimalFormat("#,###,###").format(amount);
                // The same UUID serves as the Firestore document ID and as its ID field.
                String mainId = UUID.randomUUID().toString();

                Map<String, Object> info = new HashMap<>();
                info.put(Cashless.ID, mainId);
                info.put(Cashless.REA, reason);
                info.put(Cashless.AMOUNT, "-" + value + Cashless.CURRENCY);
                info.put(Cashless.DATE, "Date: " + date);
                info.put(Cashless.USERID, firebaseUser.getUid());
                info.put(Cashless.SORT, sort);


                db.collection(Cashless.HISTDB).document(mainId)
                        .set(info).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        // The success dialog appears only after a successful history write.
                        // Confirming it opens MainActivity with NEW_TASK and CLEAR_TASK, which
                        // clears the back stack so Back does not return to this screen.
                        if (task.isSuccessful()) {
                            profileClass.killDia();
                            new SweetAlertDialog(AirtimeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText("Payment Successful")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            profileClass.toastyS();
                                            Intent intent = new Intent(AirtimeActivity.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        } else {
                            // An unsuccessful write only closes the dialog here; the failure
                            // listener below also shows "Contact Admin".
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

    /**
     * Attaches a persistent listener to the user's node. Each change, including the one caused by
     * updateData's own write, refreshes balance, spent and pinCode for the next click.
     */
    public void loadPro() {

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        userD = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB)
                .child(firebaseUser.getUid());
        listener = userD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Snapshots that arrive after the activity is destroyed are ignored, so no
                // destroyed views are touched.
                if (isDestroyed()) {
                    return;
                }

                User userInfo = snapshot.getValue(User.class);
                //Query data
                balance = Integer.parseInt(userInfo.getBalance());
                spent = Integer.parseInt(userInfo.getSpent());
                pinCode = userInfo.getPin();

                // The button is marked clickable once the user's figures are loaded.
                payingBtn.setClickable(true);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that loadPro registered, using the same userD reference, so updates
        // stop after the screen closes.
        userD.removeEventListener(listener);
    }
}
