/*
 * Runs a scan-to-pay screen: a QR code is decoded into a recipient id, that user's record is read
 * once from the Realtime Database, and a form collects reason, amount and PIN. On confirm, the
 * recipient is credited through Profile.credit, whose callback starts makePayment. That method
 * writes the payer's new balance, then a payer history document, then updateHist writes a
 * recipient history document and may push a notification. Fields carry state between steps:
 * loadPro keeps balance, spent, pinCode and mName current through a live listener, and the scan
 * sets userID, userType and token.
 */
package ug.code.cashlessapp.fragment;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.google.firebase.firestore.DocumentReference;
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

public class PayFragment extends Fragment {
    private CodeScanner codeScanner;
    private CodeScannerView scannerView;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    private EditText reason, price, mPin;
    private FirebaseUser firebaseUser;
    private ImageView imageView;
    private TextView name, phone;
    /**
     * Null until loadPro's first snapshot arrives, so the PIN check fails with "Wrong Pin" until
     * the payer's record has loaded.
     */
    private String pinCode;
    /**
     * amount is reused: it first holds the typed price, then price plus fee. cashlessCharges holds
     * the fee from the latest calculateCharges call.
     */
    private int amount = 0, balance = 0, spent = 0, cashlessCharges = 0;
    /**
     * ref and listener belong to the live payer listener from loadPro, which onDestroyView
     * removes; reference is only the one-shot recipient lookup.
     */
    private DatabaseReference reference, ref;
    private ValueEventListener listener;
    private Button button;
    FirebaseFirestore db;
    /**
     * Raw text of the last decoded QR code, used directly as the recipient's child key and as the
     * USERID of the recipient history.
     */
    private String userID;
    /**
     * userType and token come from the scanned recipient's record and decide in updateHist whether
     * a notification is sent and to which device token.
     */
    private String userType;
    private String mName;
    private String token;
    private Profile profileClass;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pay, container, false);
        profileClass = new Profile(getActivity());
        db = FirebaseFirestore.getInstance();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        scannerView = v.findViewById(R.id.scannerView);
        relativeLayout = v.findViewById(R.id.first);
        linearLayout = v.findViewById(R.id.second);
        name = v.findViewById(R.id.name);
        phone = v.findViewById(R.id.phone);
        imageView = v.findViewById(R.id.proP);
        reason = v.findViewById(R.id.user_reason);
        price = v.findViewById(R.id.user_amnt);
        button = v.findViewById(R.id.tv_updateuserdetail);
        mPin = v.findViewById(R.id.editpin);
        // The scanner starts its preview only once the camera permission is granted in onResume,
        // or when the user taps the scanner view.
        codeScanner = new CodeScanner(getContext(), scannerView);
        codeScanner.setDecodeCallback(new DecodeCallback() {

            @Override
            public void onDecoded(@NonNull final Result result) {
                // The decode result is handed to the main thread because loadProfile changes views
                // and shows dialogs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userID = result.getText();
                        loadProfile(result.getText());
                    }
                });
            }
        });

        // Tapping the scanner view lets the user start the camera preview again, for example to
        // scan another code.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeScanner.startPreview();
            }
        });
        // Registers the live payer listener that fills balance, spent, pinCode and mName before
        // any payment can pass validation.
        loadPro();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: a reason of at least 3 characters, an amount of at least 2
                // characters, then the PIN. Only the first failing check is reported.
                if (reason.getText().toString().length() < 3) {
                    profileClass.toastyI("Enter Reason");
                } else if (price.getText().toString().length() < 2) {
                    profileClass.toastyI("Enter Amount");
                } else if (!mPin.getText().toString().equals(pinCode)) {
                    profileClass.showError("Wrong Pin");
                } else {
                    // Integer.parseInt throws on text that is not a whole number.
                    amount = Integer.parseInt(price.getText().toString());
                    // The balance is checked twice: first the bare amount, then the amount plus
                    // fee. Example: balance 3050 and price 3000 pass here, but the fee of 100
                    // makes 3100, so the second check shows the credit error.
                    if (amount > balance) {
                        profileClass.showError("TopUp Account!");
                    } else {
                        calculateCharges(amount);
                        // From here amount includes the fee; the credit and makePayment below read
                        // the price field again instead of using amount.
                        amount = amount + cashlessCharges;
                        if (amount > balance) {
                            profileClass.showError("You don't have enough credit to transact a fee of with charges");
                        } else {
                            // Nothing is written unless the user confirms the dialog that shows
                            // the fee; Cancel only dismisses it.
                            new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Charges")
                                    .setContentText("You will be charged " + cashlessCharges + " UGX")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            // Credit the scanned recipient first, from its balance at the time of writing, then debit the payer
                                            String saveCurrentDate, saveCurrentTime;
                                            SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                            saveCurrentDate = currentDate.format(new Date());

                                            SimpleDateFormat currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                            saveCurrentTime = currentTime.format(new Date());

                                            // The recipient is credited with the typed price, and
                                            // the timestamp joins date and time with Cashless.DOT.
                                            // makePayment runs as the callback passed to credit.
                                            profileClass.credit(userID, Integer.parseInt(price.getText().toString()), saveCurrentDate + Cashless.DOT + saveCurrentTime, new Runnable() {
                                                @Override
                                                public void run() {
                                                    makePayment(price.getText().toString(), reason.getText().toString());
                                                }
                                            });
                                        }
                                    }).setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            })
                                    .show();
                        }
                    }
                }
            }
        });
        return v;
    }

    /**
     * Debits the payer, then records the payer's history, then hands off to updateHist. Each step
     * starts only from the completion of the previous one, so a failed write stops the chain.
     */
    private void makePayment(final String price, final String reason) {
        profileClass.showDia("Making Payment");
        // Both new totals are derived from the fields loadPro last received. Example: balance
        // 5000, spent 200 and price 3000 give bal 2000 and spnt 3200, stored as strings.
        final int bal = balance - Integer.parseInt(price);
        int spnt = spent + Integer.parseInt(price);
        String saveCurrentDate, saveCurrentTime;
        SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        saveCurrentDate = currentDate.format(new Date());

        SimpleDateFormat currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        saveCurrentTime = currentTime.format(new Date());
        // Unix time in seconds, stored as a string in SORT.
        long sort = System.currentTimeMillis() / 1000;
        // A random UUID is both the history document id and its ID field, so two payments never
        // share a document.
        String key = UUID.randomUUID().toString();

        final Map<String, String> historyMap = new HashMap<>();
        historyMap.put(Cashless.ID, key);
        // The recipient's display name is read from the name TextView that loadProfile filled.
        historyMap.put(Cashless.REA, reason + " payment to " + name.getText().toString());
        historyMap.put(Cashless.AMOUNT, "-" + price + Cashless.CURRENCY);
        historyMap.put(Cashless.DATE, "Date: " + saveCurrentDate);
        historyMap.put(Cashless.USERID, FirebaseAuth.getInstance().getCurrentUser().getUid());
        historyMap.put(Cashless.SORT, String.valueOf(sort));
        DocumentReference document = db.collection(Cashless.HISTDB).document(key);
        // Debit the payer first; the history is written once that has succeeded
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());
        Map<String, Object> profilemap = new HashMap<>();
        profilemap.put(Cashless.BAL, String.valueOf(bal));
        profilemap.put(Cashless.SPENT, String.valueOf(spnt));
        profilemap.put(Cashless.LAST, saveCurrentDate + Cashless.DOT + saveCurrentTime);
        // updateChildren replaces only BAL, SPENT and LAST and leaves the payer's other fields as
        // they are.
        databaseReference.updateChildren(profilemap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // When profileClass.writeFailed reports the update task as failed, the method
                // returns and no history is written.
                if (profileClass.writeFailed(task)) {
                    return;
                }
                // A failed set fires both listeners: the complete listener closes the progress
                // dialog and the failure listener shows "Contact Admin".
                document.set(historyMap)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The recipient's entry gets a "+" amount and the same date string
                                // as the payer's entry.
                                if (task.isSuccessful()) {
                                    updateHist("+" + price + Cashless.CURRENCY, reason, "Date: " + saveCurrentDate);
                                } else {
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
     * Writes the recipient-side history document, keyed by a new UUID and tagged with the scanned
     * userID. It then either sends a notification or finishes directly through amountSent.
     */
    private void updateHist(final String price, final String reason, final String mDate) {
        long sort = System.currentTimeMillis() / 1000;
        String key = UUID.randomUUID().toString();
        Map<String, String> historyMap = new HashMap<>();
        historyMap.put(Cashless.ID, key);
        // mName is the payer's own name from loadPro, so the recipient sees who paid.
        historyMap.put(Cashless.REA, reason + " payment from " + mName);
        historyMap.put(Cashless.AMOUNT, price);
        historyMap.put(Cashless.DATE, mDate);
        historyMap.put(Cashless.USERID, userID);
        historyMap.put(Cashless.SORT, String.valueOf(sort));
        DocumentReference document = db.collection(Cashless.HISTDB).document(key);
        document.set(historyMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Only recipients whose type is exactly "user" are notified, using the
                            // token read at scan time.
                            if (userType.equals("user")) {
                                RootModel rootModel = new RootModel(token, new NotificationModel("Payment Received", mName + " has sent " + price), new DataModel("Payment Received", mName + " has sent " + price));
                                ApiInterface mApiService = ApiClient.getClient().create(ApiInterface.class);
                                Call<ResponseBody> userCall = mApiService.sendNotification(rootModel);
                                // Retrofit calls onResponse for any HTTP reply, including error
                                // codes, and onFailure for network errors. Both paths end in
                                // amountSent, so the notification's outcome never blocks
                                // completion.
                                userCall.enqueue(new Callback<ResponseBody>() {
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
                            } else {
                                amountSent();
                            }

                        } else {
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

    /**
     * Closes the progress, shows "Amount Sent" and brings the scanner back for the next payment.
     */
    private void amountSent() {
        profileClass.killDia();
        profileClass.showSuccess("Amount Sent");
        // Switching the layouts back hides the payment form and shows the scanner again.
        relativeLayout.setVisibility(View.VISIBLE);
        linearLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up the scanned id once. It shows the payment form only if a record exists and reports
     * "Invalid QR-Code" otherwise.
     */
    private void loadProfile(String uid) {
        profileClass.showDia("Checking User....");
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(uid);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Returns early when the fragment is no longer attached, because the views and
                // Glide below need a context.
                if (getContext() == null) {
                    return;
                }
                if (dataSnapshot.exists()) {
                    profileClass.killDia();
                    relativeLayout.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                    User user = dataSnapshot.getValue(User.class);
                    name.setText(user.getName());
                    phone.setText(user.getPhone());
                    userType = user.getType();
                    token = user.getToken();
                    Glide.with(getContext()).load(user.getImage()).apply(RequestOptions.circleCropTransform()).into(imageView);
                    // For any recipient type other than "user", the reason is prefilled with
                    // "Payment to" and the recipient's name.
                    if (!user.getType().equals("user")) {
                        reason.setText("Payment to " + user.getName());
                    }
                } else {
                    profileClass.killDia();
                    profileClass.showError("Invalid QR-Code");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                profileClass.killDia();
                profileClass.showError(Cashless.TRY);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ref and listener are always set, because onCreateView calls loadPro before the view can
        // be destroyed.
        ref.removeEventListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission is checked on every resume, so the preview starts again whenever the
        // fragment comes back with camera access.
        requestForCamera();
    }

    public void requestForCamera() {

        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Only a granted permission starts the preview; a denial just shows a
                        // message.
                        codeScanner.startPreview();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        profileClass.toastyI("Camera Permission is Required.");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing any rationale to the user.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Keeps a persistent listener on the signed-in user's record, so balance, spent, name and PIN
     * refresh after each change, including this fragment's own debits.
     */
    public void loadPro() {
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        ref = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (getContext() == null) {
                    return;
                }
                User user = dataSnapshot.getValue(User.class);
                // Balance and spent are stored as strings and parsed here; a non-numeric value
                // throws.
                balance = Integer.parseInt(user.getBalance());
                spent = Integer.parseInt(user.getSpent());
                mName = user.getName();
                pinCode = user.getPin();
                // Marks the pay button clickable after the payer's data has arrived.
                button.setClickable(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    // Transaction fee tiers by payment amount
    public void calculateCharges(int amount) {
        // Fees are flat per band. For example, 500 costs 50, 3000 costs 100, 50000 costs 200 and
        // 2000000 costs 1000. Amounts matching no band, such as values below 10, leave
        // cashlessCharges at its previous value, which is 0 before the first call.
        if (amount >= 10 && amount <= 499) {
            cashlessCharges = 0;
        } else if (amount >= 500 && amount <= 2500) {
            cashlessCharges = 50;
        } else if (amount >= 2501 && amount <= 15000) {
            cashlessCharges = 100;
        }
        else if (amount >= 15001 && amount <= 45000) {
            cashlessCharges = 150;
        }
        else if (amount >= 45001 && amount <= 60000) {
            cashlessCharges = 200;
        }

        else if (amount >= 60001 && amount <= 100000) {
            cashlessCharges = 250;
        }
        else if (amount >= 100001 && amount <= 150000) {
            cashlessCharges = 300;
        }
        else if (amount >= 150001 && amount <= 250000) {
            cashlessCharges = 350;
        }
        else if (amount >= 250001 && amount <= 350000) {
            cashlessCharges = 375;
        }
        else if (amount >= 350001 && amount <= 500000) {
            cashlessCharges = 400;
        }
        else if (amount >= 500001 && amount <= 1000000) {
            cashlessCharges = 750;
        }
        else if (amount >= 1000001) {
            cashlessCharges = 1000;
        }
    }
}
