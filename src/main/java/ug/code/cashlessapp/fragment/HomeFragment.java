/*
 * Shows the signed-in user's wallet home screen: name, circular profile picture, formatted balance
 * and last transaction, plus a four-tile action grid. onCreateView binds the views and click
 * handlers, then attaches a Firebase Realtime Database listener to the user's node under
 * Cashless.USERSDB. Each snapshot fills the views and sets the email, balance and QR code fields
 * that the click handlers later pass to other activities. The Top Up tile opens a bottom sheet
 * whose items start TopUpActivity with a payment type, while the other tiles, the QR image and the
 * stats button start their activities directly. onDestroyView removes the listener.
 */
package ug.code.cashlessapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.activity.BillsActivity;
import ug.code.cashlessapp.activity.HistoryActivity;
import ug.code.cashlessapp.activity.PinActivity;
import ug.code.cashlessapp.activity.QRCodeActivity;
import ug.code.cashlessapp.activity.TopUpActivity;
import ug.code.cashlessapp.activity.UserDetails;
import ug.code.cashlessapp.activity.WithdrawActivity;
import ug.code.cashlessapp.adapter.GridViewAdapter;
import ug.code.cashlessapp.app.Cashless;
import ug.code.cashlessapp.app.Profile;
import ug.code.cashlessapp.model.User;

public class HomeFragment extends Fragment {
    private GridViewAdapter adapter;
    TextView mName;
    ImageView proPic, qrCode;
    protected BottomSheetLayout bottomSheetLayout;
    /**
     * gridViewMenu and gridViewImage are parallel arrays: index i gives tile i its label and icon,
     * and onItemClick maps the same index to an action, so reordering one means reordering the
     * other and the switch cases.
     */
    String[] gridViewMenu = {
            "Top Up",
            "Withdraw",
            "Send",
            "Pay Bills"
    };
    int[] gridViewImage = {
            R.drawable.ic_add,
            R.drawable.ic_withdraw,
            R.drawable.ic_send,
            R.drawable.ic_bills


    };
    private GridView gridView;
    private DatabaseReference reference;
    private ValueEventListener listener;
    private FirebaseUser firebaseUser;
    Button button;
    Profile profileClass;
    TextView mTrans;
    TextView mBala;
    /**
     * These stay null until the first snapshot arrives, so a top-up chosen before then puts null
     * EMAIL and BAL extras into the intent.
     */
    String spent, balance, email;
    /**
     * Starts empty, so tapping the QR image before a code has loaded passes "" as the QRCODE
     * extra.
     */
    String qrCodeUrl="";

    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        profileClass = new Profile(getActivity());
        mName = view.findViewById(R.id.name);
        proPic = view.findViewById(R.id.list_image);
        qrCode = view.findViewById(R.id.qrC);
        mTrans = view.findViewById(R.id.trans);
        button = view.findViewById(R.id.stat);
        bottomSheetLayout = view.findViewById(R.id.content_all);
        bottomSheetLayout.setPeekOnDismiss(true);

        mBala = view.findViewById(R.id.amount);

        gridView = view.findViewById(R.id.gridView);
        adapter = new GridViewAdapter(getActivity(), gridViewMenu, gridViewImage);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the gridViewMenu order, and a position outside 0 to 3 matches
                // no case and does nothing.
                switch (position) {
                    case 0:
                        showMenuSheet(MenuSheetView.MenuType.LIST);
                        break;
                    case 1:
                        Intent intent1 = new Intent(getContext(), WithdrawActivity.class);
                        startActivity(intent1);
                        break;
                    case 2:
                        Intent intent2 = new Intent(getContext(), UserDetails.class);
                        startActivity(intent2);
                        break;
                    case 3:
                        Intent intent3 = new Intent(getContext(), BillsActivity.class);
                        startActivity(intent3);
                        break;
                }
            }
        });

        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getContext(),QRCodeActivity.class);
                intent.putExtra("QRCODE",qrCodeUrl);
                startActivity(intent);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision rests on the displayed text, so only the exact literal "No
                // Transaction" blocks navigation; any other text, including whatever the view
                // holds before data loads, opens HistoryActivity.
                if (mTrans.getText().toString().equals("No Transaction")) {
                    profileClass.toastyI("You don't have any transaction");
                } else {
                    Intent intent4 = new Intent(getContext(), HistoryActivity.class);
                    startActivity(intent4);
                }
            }
        });

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Needs a signed-in user: getCurrentUser() returns null when nobody is signed in, and
        // calling getUid() on it would throw.
        reference = FirebaseDatabase.getInstance().getReference(Cashless.USERSDB).child(firebaseUser.getUid());
        // This listener fires once now and again on every later change to the user node, so each
        // balance or pin update redraws the screen and can show the pin dialog again. It is removed
        // with the view.
        listener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A callback can arrive after the fragment has been detached, when getContext() is
                // null; Glide and the pin dialog both need a context, so the snapshot is dropped.
                if (getContext() == null) {
                    return;
                }

                // Every field read below must be present: a missing node yields a null user, and a
                // null qrcode, balance or pin string throws when it is used.
                User user = snapshot.getValue(User.class);
                mName.setText(user.getName());
                email=user.getEmail();
                balance=user.getBalance();
                spent=user.getSpent();


                Glide.with(getContext()).load(user.getImage())
                        .apply(RequestOptions.circleCropTransform())
                        .into(proPic);

                String qrCode = user.getQrcode();
                System.out.println(qrCode);
                // "nocode" means no QR code has been stored yet. In that case qrCodeUrl keeps
                // whatever value it already had.
                if (qrCode.equals("nocode"))
                    profileClass.toastyI("Add QR Code");
                else
                    qrCodeUrl = user.getQrcode();

                // The balance is stored as a string and parsed as a whole number, so a value such
                // as "12.5" throws NumberFormatException. With this pattern 1234567 is shown as
                // "1,234,567", using the default locale's grouping separator.
                int bal1 = Integer.valueOf(user.getBalance());
                DecimalFormat format = new DecimalFormat("#,###,###");


                mBala.setText(format.format(bal1));
                // The stats button's click handler later compares exactly this text against "No
                // Transaction".
                mTrans.setText(user.getLast());


                // "00" marks a pin that has not been set yet
                String pin = user.getPin();
                if (pin.equals("00")) {
                    setPin();
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

                // On a failed or denied read the views keep whatever they last showed and only the
                // error message appears.
                profileClass.showError(Cashless.TRY);

            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addValueEventListener call in onCreateView, so each created view has
        // exactly one active listener, and no callback writes into the views of a destroyed
        // layout.
        reference.removeEventListener(listener);
    }

    /**
     * Builds a warning dialog on getActivity(). Only the confirm action is handled here, and it
     * starts PinActivity.
     */
    private void setPin() {
        SweetAlertDialog alertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
        alertDialog.setTitleText("Set Pin")
                .setContentText("Please set Pin your pin")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent intent = new Intent(getContext(), PinActivity.class);
                        startActivity(intent);
                    }
                })
                .show();
    }


    /**
     * Builds a new sheet from R.menu.information on each call and shows it in bottomSheetLayout.
     * The mmtop and cardtop items both start TopUpActivity with the same NAME, EMAIL and BAL
     * extras, and differ only in PAYMENT being "MM" or "CARD". Any other item only closes the
     * sheet. Returning true marks every click as handled.
     */
    private void showMenuSheet(MenuSheetView.MenuType menuType) {
        MenuSheetView menuSheetView = new MenuSheetView(getContext(), menuType, "Selection Wallet Option", new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Closes the sheet for whichever item was tapped, before its id is checked.
                if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet();
                }
                if (item.getItemId() == R.id.mmtop) {
                    bottomSheetLayout.dismissSheet();

                    Intent intent = new Intent(getContext(), TopUpActivity.class);
                    intent.putExtra("PAYMENT", "MM");
                    // NAME is read from the name view on screen, while EMAIL and BAL come from the
                    // fields the last snapshot set.
                    intent.putExtra("NAME", mName.getText().toString());
                    intent.putExtra("EMAIL", email);
                    intent.putExtra("BAL", balance);
                    startActivity(intent);
                }
                if (item.getItemId() == R.id.cardtop) {
                    bottomSheetLayout.dismissSheet();

                    Intent intent = new Intent(getContext(), TopUpActivity.class);
                    intent.putExtra("PAYMENT", "CARD");
                    intent.putExtra("NAME", mName.getText().toString());
                    intent.putExtra("EMAIL", email);
                    intent.putExtra("BAL", balance);
                    startActivity(intent);
                }
                return true;
            }
        });
        menuSheetView.inflateMenu(R.menu.information);
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }


}
