/*
 * Lets the signed-in user pay another user by scanning that user's QR code. A decoded code gives a
 * user ID, and loadProfile reads that user's record and swaps the scanner layout for the payment
 * form. Meanwhile loadPro keeps a live listener on the payer's own record, holding balance, spent,
 * name and PIN in fields. The pay button checks the input, adds a fee from calculateCharges and
 * asks for confirmation. It then hands off to profileClass.credit, whose callback runs
 * makePayment; that chains to the payer's history entry, then updateHist, an optional push
 * notification and amountSent. Fields such as userID, userType, token, mName and balance carry
 * state between these steps, so a code must be scanned and loadPro must have delivered before a
 * payment can go through.
 */
package ug.code.cashlessapp.activity;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.zxing.Result;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.okhttp.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.ApiClient;
import ug.code.cashlessapp.app.ApiInterface;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.model.DataModel;
import ug.code.cashlessapp.model.NotificationModel;
import ug.code.cashlessapp.model.RootModel;
import ug.code.cashlessapp.model.User;

public class UserDetails extends AppCompatActivity {
    /**
     * Working totals for the pay flow: balance and spent come from loadPro, amount is the entered
     * price plus the fee, and cashlessCharges is written by calculateCharges.
     */
    private int amount=0,balance=0,spent=0,cashlessCharges=0;
    private Button button;
    private TextView name, phone;
    private EditText reason, price,mPin;
    /**
     * userType and token are set by loadProfile for the scanned user, and userID is set from the
     * decoded QR text; updateHist reads all three.
     */
    private String userType,token,userID;
    private CodeScanner codeScanner;
    /**
     * The payer's own name and PIN, refreshed by loadPro's listener; pinCode stays null until the
     * first snapshot arrives.
     */
    private String mName,pinCode;
    /**
     * ref points at the payer's own record and carries a long-lived listener, while reference
     * points at the scanned user's record for a single read.
     */
    private DatabaseReference ref,reference;
    /**
     * Kept so onDestroy can detach the listener that loadPro registered.
     */
    private ValueEventListener listener;
    private Profile profileClass;
    private ImageView imageView;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private CodeScannerView scannerView;
    FirebaseFirestore db;
    private FirebaseUser firebaseUser;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details);
        //instance of Profile class

        profileClass = new Profile(this);

        //FireStore Database
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        //device camera
        scannerView = findViewById(R.id.scannerView);

        //views
        relativeLayout = findViewById(R.id.first);
        linearLayout = findViewById(R.id.second);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        imageView = findViewById(R.id.proP);


        reason = findViewById(R.id.user_reason);
        price = findViewById(R.id.user_amnt);
        button = findViewById(R.id.tv_updateuserdetail);
        mPin = findViewById(R.id.editpin);


        codeScanner = new CodeScanner(this, scannerView);
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The work moves to the UI thread because loadProfile shows a dialog and changes
                // view visibility.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userID = result.getText();
                        loadProfile(result.getText());
                    }
                });


            }
        });

        // Tapping the scanner view restarts the camera preview so another code can be read.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeScanner.startPreview();
            }
        });

        // Starts the own-record listener early so balance and pinCode are filled before the user
        // can pay.
        loadPro();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a reason of at least 3 characters, a price of at least 2
                // characters, and a PIN equal to pinCode. If no snapshot has arrived yet, pinCode
                // is null, equals returns false, and the user sees "Wrong Pin".
                if (reason.getText().toString().length() < 3) {
                    profileClass.toastyI("Enter Reason");
                } else if (price.getText().toString().length() < 2) {
                    profileClass.toastyI("Enter Amount");
                } else if(!(mPin.getText().toString().equals(pinCode))){
                    profileClass.showError("Wrong Pin");
                }else{
                    // parseInt accepts only an integer string, so any other text in the price
                    // field throws here.
                    amount = Integer.parseInt(price.getText().toString());
                    //check balance
                    if(amount > balance){
                        profileClass.showError("Insufficient Balance!");
                    }else{
                        calculateCharges(amount);
                        amount = amount+cashlessCharges;
                        if(amount > balance){
                            profileClass.showError("You don't have enough credit to transact a fee of with charges");
                        }else{
                            //confirm payment and charges
                            new SweetAlertDialog(UserDetails.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Charges")
                                    .setContentText("You will be charged "+cashlessCharges+" UGX")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                            //update receiver balance, from its value at the time of writing
                                            String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date() );
                                            String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

                                            // credit receives the scanned user's ID and the
                                            // entered price without the fee. makePayment runs only
                                            // inside credit's callback Runnable, so the payer's
                                            // side is written after credit calls back.
                                            profileClass.credit(userID, Integer.parseInt(price.getText().toString()), currentDate+Cashless.DOT+time, new Runnable() {
                                                @Override
                                                public void run() {
                                                    //makepayment
                                                    makePayment(price.getText().toString(),reason.getText().toString());
                                                }
                                            });
                                        }
                                    })
                                    .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismissWithAnimation();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Computes the payer's new totals from the fields loadPro keeps current. For example, a
     * balance of 5000, spent of 1000 and a price of 3000 give mBal 2000 and mSpent 4000. Both are
     * stored as strings, together with a last-activity timestamp.
     */
    private void makePayment(final String price, final String reason) {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        //show loading
        profileClass.showDia("Making Payment");
        final int mBal = balance - Integer.parseInt(price);
        final int mSpent = spent + Integer.parseInt(price);
        final String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date() );
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        // Writes to the payer's own node under USERSDB, keyed by the current auth UID.
        DatabaseReference mine = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());
        HashMap<String,Object> updates = new HashMap<>();
        updates.put(Cashless.BAL,String.valueOf(mBal));
        updates.put(Cashless.SPENT,String.valueOf(mSpent));
        updates.put(Cashless.LAST,currentDate+Cashless.DOT+time);
        // History is written only after this update completes, so a failed balance write leaves no
        // history entry.
        mine.updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // When profileClass.writeFailed reports the task as failed, the chain stops here.
                if (profileClass.writeFailed(task)) {
                    return;
                }
                // The sort key is epoch seconds stored as a string; each history entry gets a
                // random UUID that serves as both its document ID and its ID field.
                long sendTime = System.currentTimeMillis() / 1000;
                final String historyId = UUID.randomUUID().toString();
                //add to cashless firestore database
                final Map<String, String> valueMap = new HashMap<>();
                valueMap.put(Cashless.ID,historyId);
                // The payer's entry names the payee as shown on screen and prefixes the amount
                // with "-".
                valueMap.put(Cashless.REA,reason+" payment to "+name.getText().toString());
                valueMap.put(Cashless.AMOUNT,"-"+price+Cashless.CURRENCY);
                valueMap.put(Cashless.DATE,"Date: "+currentDate);
                valueMap.put(Cashless.USERID, FirebaseAuth.getInstance().getCurrentUser().getUid());
                valueMap.put(Cashless.SORT, String.valueOf(sendTime));
                db.collection(Cashless.HISTDB)
                        .document(historyId)
                        .set(valueMap)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {

                                if(task.isSuccessful()){
                                    // Only after the payer's entry saves is the payee's entry
                                    // written, with the same amount prefixed "+".
                                    updateHist("+"+price+Cashless.CURRENCY,reason,"Date: "+currentDate);
                                }else{
                                    //failed
                                    profileClass.killDia();
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        profileClass.toastyI("Contact Admin");
                        Log.d("Failed",e.toString());
                    }
                });

            }
        });
    }
    /**
     * Writes the payee's history entry under userID, the scanned user, describing the payment as
     * coming from mName. The progress dialog is closed only at the end of this chain, either in
     * amountSent or in the failure branch.
     */
    private void updateHist(String amount, String reason, String currentDate) {
        long sendTime = System.currentTimeMillis() / 1000;
        final String historyId = UUID.randomUUID().toString();
        //add to cashless firestore database
        Map<String, String> valueMap = new HashMap<>();
        valueMap.put(Cashless.ID,historyId);
        valueMap.put(Cashless.REA,reason+" payment from "+mName);
        valueMap.put(Cashless.AMOUNT,amount);
        valueMap.put(Cashless.DATE,currentDate);
        valueMap.put(Cashless.USERID,userID);
        valueMap.put(Cashless.SORT, String.valueOf(sendTime));
        db.collection(Cashless.HISTDB)
                .document(historyId)
                .set(valueMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                        if(task.isSuccessful()){
                            // A push notification is sent only when the scanned user's type is
                            // "user", addressed to the token loaded by loadProfile.
                            if(userType.equals("user")){

                                //send notifications
                                final RootModel rootModel = new RootModel(token, new NotificationModel("Payment Received", mName + " has sent " + amount), new DataModel("Payment Received", mName + " has sent " + amount));

                                Call<ResponseBody> responseBodyCall = ApiClient.getClient().create(ApiInterface.class).sendNotification(rootModel);

                                // Both onResponse and onFailure call amountSent, so the screen
                                // resets whether or not the notification went out.
                                responseBodyCall.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        Log.d("TAG", "Successfully notification send by using retrofit.");
                                        amountSent();
                                    }
                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        amountSent();
                                    }
                                });
                            }else{
                                amountSent();
                            }


                        }else{
                            //failed
                            profileClass.killDia();
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                profileClass.toastyI("Contact Admin");
                Log.d("Failed",e.toString());
            }
        });
    }
    /**
     * Closes the progress, shows "Amount Sent" and brings the scanner back for the next payment.
     */
    private void amountSent() {
        profileClass.killDia();
        profileClass.showSuccess("Amount Sent");
        relativeLayout.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);
    }

    private void loadProfile(String uid) {
        //show process
        profileClass.showDia("Checking User....");
        //load profile firebase
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(uid);
        // A single read; later changes to the scanned user's record are not followed.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The callback can arrive after the activity is gone, and touching views or Glide
                // then is skipped.
                if (isDestroyed()) {
                    return;
                }
                if (dataSnapshot.exists()) {
                    //kill dialog

                    profileClass.killDia();
                    relativeLayout.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);

                    User user = dataSnapshot.getValue(User.class);
                    name.setText(user.getName());
                    phone.setText(user.getPhone());
                    // userType and token are kept for updateHist, which decides on and addresses
                    // the push notification.
                    userType = user.getType();
                    token = user.getToken();
                    //set image
                    Glide.with(UserDetails.this)
                            .load(user.getImage())
                            .apply(RequestOptions.circleCropTransform())
                            .into(imageView);
                    // For scanned accounts whose type is not "user", the reason is prefilled,
                    // which also satisfies the three-character check.
                    if(!user.getType().equals("user")){
                        reason.setText("Payment to "+user.getName());
                    }

                }else{
                    profileClass.killDia();
                    // An unknown ID leaves the scanner layout showing, so another code can be
                    // scanned.
                    profileClass.showError("Invalid QR-Code");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                //kill dialog
                profileClass.killDia();
                profileClass.showError(Cashless.TRY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live listener from loadPro so it no longer fires for this activity.
        ref.removeEventListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked on every resume, and the preview starts only once camera access is
        // granted.
        requestForCamera();
    }

    public void  requestForCamera(){
        Dexter.withActivity(this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                codeScanner.startPreview();
            }
            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                profileClass.toastyI("Camera Permission is Required.");
            }
            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // Continuing the request lets the system permission dialog appear instead of
                // stalling at the rationale step.
                token.continuePermissionRequest();
            }
        }).check();
    }
    public void loadPro(){
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        //load profile firebase
        ref = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        // addValueEventListener fires once with the current data and again on each change, so
        // balance and spent stay current after every payment.
        listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (isDestroyed()) {
                    return;
                }
                //get data
                User user = dataSnapshot.getValue(User.class);
                // Balance and spent are stored as strings in the database and parsed to int here.
                balance = Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                mName = user.getName();
                pinCode = user.getPin();
                // The pay button becomes clickable only once the payer's data has arrived.
                button.setClickable(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Maps an amount to a flat fee using inclusive bands. For example, 3000 falls in 2501–15000
     * and gives 100, 500 gives 50, and 1000001 or more gives 1000. An amount below 10 matches no
     * band and leaves cashlessCharges at its previous value.
     */
    public void calculateCharges(int amount){
        if (amount >= 10 && amount <=499) {
            cashlessCharges = 0;
        }else if (amount >= 500 && amount <=  2500) {
            cashlessCharges = 50;
        }else if (amount >= 2501 && amount <=  15000) {
            cashlessCharges = 100;
        }else if (amount >= 15001 && amount <=  45000) {
            cashlessCharges = 150;
        }else if (amount >= 45001 && amount <=  60000) {
            cashlessCharges = 200;
        }else if (amount >= 60001 && amount <=  100000) {
            cashlessCharges = 250;
        }else if (amount >= 100001 && amount <=  150000) {
            cashlessCharges = 300;
        }else if (amount >= 150001 && amount <=  250000) {
            cashlessCharges = 350;
        }else if (amount >= 250001 && amount <=  350000) {
            cashlessCharges = 375;
        }else if (amount >= 350001 && amount <=  500000) {
            cashlessCharges = 400;
        }else if (amount >= 500001 && amount <=  1000000) {
            cashlessCharges = 750;
        }else if (amount >= 1000001) {
            cashlessCharges = 1000;
        }

    }

    public void sendCash(View view) {
    }
}
