/*
 * Shows the signed-in user's payment QR code and lets it be shared. When the "QRCODE" extra is
 * empty, a code is generated from the user's UID with QRGEncoder, shown, saved to the device's
 * media store, and uploaded to Firebase Storage; its download URL is then written to the user's
 * database record. Otherwise the image at the given URL is loaded with Glide. The path field links
 * both branches to share, which sends whatever URI it holds.
 */
package ug.code.cashlessapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.app.Cashless;

public class QRCodeActivity extends AppCompatActivity {

    String miUrlOk = "";
    private FirebaseUser firebaseUser;
    private DatabaseReference reference;
    private StorageTask uploadTask;
    StorageReference storagePro;
    String profilePic = "No Pic";
    private ImageView qrImage;
    private Bitmap qrBits;
    /**
     * String form of the image URI that share attaches: either the media-store content URI from
     * getImageUri or the remote URL passed in the intent.
     */
    String path;
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        qrImage = findViewById(R.id.qrPlaceHolder);
        String qrUrl = getIntent().getStringExtra("QRCODE");

        // An empty extra means no code is stored yet, so one is generated and uploaded; any other
        // value is taken as the URL of an existing image.
        if (qrUrl.equals("")) {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            storagePro = FirebaseStorage.getInstance().getReference(Cashless.QRSTO);
            // The encoded text is the user's UID alone, so scanning the code yields only the
            // account ID.
            QRGEncoder qrgEncoder = new QRGEncoder(firebaseUser.getUid(), null, QRGContents.Type.TEXT, 500);
            try {
                qrBits = qrgEncoder.encodeAsBitmap();
                qrImage.setImageBitmap(qrBits);
                // The storage upload takes a URI, so the bitmap is first saved to the media store;
                // uploadCode relies on mImageUri being set here.
                mImageUri = getImageUri(getApplicationContext(), qrBits);
                uploadCode();
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else {
            Glide.with(this).load(qrUrl).into(qrImage);
            path = qrUrl;
        }
    }

    /**
     * Saves the bitmap to the media store under a random UUID title and returns its content URI,
     * also keeping that string in path for share.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage, UUID.randomUUID().toString() + ".png", "drawing");
        return Uri.parse(path);
    }


    public void uploadCode() {
        if (mImageUri != null) {
            // Names the object with the current millisecond time, a dot and the full content URI,
            // so each generation adds a new object.
            final StorageReference fileReference = storagePro.child(System.currentTimeMillis()
                    + "." + mImageUri.toString());

            uploadTask = fileReference.putFile(mImageUri);
            uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                @Override
                public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                    // Rethrowing fails the chained task with the upload's own exception, so no
                    // download URL is requested and the success branch below is skipped.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }
                    return fileReference.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        Uri downloadUri = task.getResult();
                        miUrlOk = downloadUri.toString();

                        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                        // updateChildren changes only the Cashless.CODE child of the user's node
                        // and leaves the rest of the record as it is.
                        reference = FirebaseDatabase.getInstance().getReference().child(Cashless.USERSDB).child(firebaseUser.getUid());

                        HashMap<String, Object> map = new HashMap<>();
                        map.put(Cashless.CODE, miUrlOk);

                        reference.updateChildren(map);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                }
            });
        }
    }

    public void share(View view) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("image/jpeg");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // When the image came from a URL, the bitmap is read back from the view, which needs a
        // BitmapDrawable for this cast.
        if (qrBits == null) {
            qrBits = ((BitmapDrawable) qrImage.getDrawable()).getBitmap();
        }
        qrBits.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "qrcode.jpg");
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        i.putExtra(Intent.EXTRA_TEXT, "Pay me using this QRCode on Cashless Pay");
        // Attaches whichever URI path holds: the media-store entry from getImageUri or the remote
        // URL from the intent.
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        i.putExtra(Intent.EXTRA_TITLE, "");
        startActivity(Intent.createChooser(i, "Share Image"));
    }

}
