/*
 * Lets the signed-in user set their payment pin. The button checks how long the typed text is,
 * then savePin writes it into that user's record in the realtime database. A progress dialog
 * covers the write, and the screen closes once the write completes.
 */
package ug.code.cashlessapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.Profile;

public class PinActivity extends AppCompatActivity {

    private EditText mPin;
    private Button payingBtn;
    Profile profileClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        profileClass = new Profile(this);
        mPin = findViewById(R.id.editpin);
        payingBtn = findViewById(R.id.payingBtn);

        payingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a minimum length is checked. "123" is refused with a toast, while four or
                // more characters go straight to savePin.
                if (mPin.getText().toString().length() < 4) {
                    profileClass.toastyI("Enter a 4 digit Pin");
                } else {
                    savePin(mPin.getText().toString());
                }
            }
        });
    }

    /**
     * updateChildren changes only the pin child of users/<uid>, so every other field of the record
     * keeps its value. The uid is read from the current Firebase user, so someone must be signed
     * in before this runs.
     */
    public void savePin(String pin) {
        profileClass.showDia("Saving Pin...");
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB)
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        HashMap<String, Object> map = new HashMap<>();
        map.put(Cashless.PIN, pin);
        // The listener runs once the write finishes, and it dismisses the dialog, shows the toast
        // and closes the screen in that order.
        reference.updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                profileClass.killDia();
                profileClass.toastyS();
                finish();
            }
        });
    }
}
