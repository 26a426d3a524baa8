/*
 * Lists the data bundles offered by the provider named in the PROVIDER extra, and passes the
 * chosen one to DataActivity. loadBundles sends a "paybillbundles" JSON POST through Volley to
 * ALL. parseJsonFeed turns the "data" array into Internet items in the list that the adapter
 * displays. Tapping a row reads its label, price and id back from the row's views and starts
 * DataActivity with them.
 */
package ug.code.cashlessapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ug.code.cashlessapp.R;
import ug.code.cashlessapp.adapter.InternetAdapter;
import ug.code.cashlessapp.model.Internet;

import static ug.code.cashlessapp.app.Cashless.*;

public class InternetActivity extends AppCompatActivity {


    ListView listView;
    /**
     * Shared with the adapter, so parseJsonFeed only appends items and then notifies it.
     */
    private List<Internet> internetList;
    private InternetAdapter internetAdapter;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);


        listView = findViewById(R.id.internetList);
        internetList = new ArrayList<>();
        internetAdapter = new InternetAdapter(InternetActivity.this, internetList);
        listView.setAdapter(internetAdapter);
        loadBundles(getIntent().getStringExtra("PROVIDER"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Values come from the row's TextViews, not from internetList, so these views must
                // show the label, a "Price: " price and the bundle id.
                String data_title = ((TextView) view.findViewById(R.id.name)).getText().toString();
                String data_amount = ((TextView) view.findViewById(R.id.amount)).getText().toString();
                String data_id = ((TextView) view.findViewById(R.id.idCat)).getText().toString();

                // "Price: 2500" becomes "2500". Any other text left in the string, such as
                // grouping commas, makes parseInt below throw.
                String cash = data_amount.replace("Price: ","");
                System.out.println(cash);
                System.out.println(data_title);
                //Turn in to int
                int dataCost = Integer.parseInt(cash);
                //Format
                String format = new DecimalFormat("#,###,###").format(dataCost);

                //Move to next activity
                Intent intent = new Intent(InternetActivity.this, DataActivity.class);
                intent.putExtra("TITLE", data_title);
                intent.putExtra("MONEY", format + " UGX");
                intent.putExtra("AMOUNT", String.valueOf(dataCost));
                intent.putExtra("ID", data_id);
                // Passes the provider through unchanged, because DataActivity's paybill request
                // needs it again.
                intent.putExtra("PROVIDER", getIntent().getStringExtra("PROVIDER"));

                //Switch to next intent
                startActivity(intent);
            }
        });




    }
    public void loadBundles(final String provider){

        JSONObject jsonObject = new JSONObject();
        // put only throws for values JSON cannot hold; the exception is logged and the request is
        // still sent.
        try {
            jsonObject.put(UNAME, client_ID);
            jsonObject.put(PASS, secret);
            jsonObject.put(ACTION, "paybillbundles");
            jsonObject.put("provider", provider);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = jsonObject.toString();
        // A new queue is made on each call; loadBundles runs once per screen, and onDestroy stops
        // this queue.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ALL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            Log.d("HEHE", response);
                            Log.d("JSON", jsonObj.toString());
                            parseJsonFeed(jsonObj);
                        }catch (JSONException e){
                            // Shown when the reply is not valid JSON; HTTP and network errors go
                            // to the error listener instead.
                            Toasty.error(getApplicationContext(), "Server Error Try Again", Toast.LENGTH_LONG).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(),"Server Error Try Again", Toast.LENGTH_SHORT).show();
                        Log.d("Error ", error.toString());
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // Declares JSON so the server reads the body as the same JSON object the Retrofit
                // paybill call sends.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the prepared JSON string as UTF-8 bytes.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        requestQueue.add(stringRequest);


    }

    private void parseJsonFeed(JSONObject response) {
        try {
            // A reply without a "data" array, such as an error reply, throws here and shows the
            // server error toast.
            JSONArray feedArray = response.getJSONArray("data");
            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);

                Internet item = new Internet();

                // Every entry needs id, label, description and price; a missing key throws
                // JSONException and stops the loop.
                item.setId(feedObj.getString("id"));
                item.setLabel(feedObj.getString("label"));
                item.setDescription(feedObj.getString("description"));
                item.setPrice(feedObj.getString("price"));


                internetList.add(item);

            }

            // notify data changes to list adapter
            internetAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            Toasty.error(getApplicationContext(), "Server Error Try Again", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so a request still pending after the screen closes is not
        // processed.
        requestQueue.stop();
    }
}
