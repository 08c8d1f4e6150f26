/*
 * Registers a device-bound user in two steps. The OTP button checks the form fields, saves the
 * chosen sector to a private file, and sends the fields with the device id, manufacturer and model
 * as a GET query to the register endpoint. A status of "1" locks the form and shows the OTP field
 * and submit button. Submitting a five-character OTP sends it with the device id to the validate
 * endpoint, and status 1 opens MainActivity and closes this screen. Both background tasks share
 * the progress dialog, the url and stream fields and the one-slot result array, and each reads the
 * status text of the first note element in the XML reply.
 */
package com.example.tsd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class  userregister extends AppCompatActivity {
    /**
     * Set only by the spinner listener to the selected label text, where "Select" means no choice;
     * it is written to the file and appended to the register query.
     */
    public String sector;
    EditText ur_name,mob_no, user_otp,street,qr_no;
    RadioGroup radioGroup;
    RadioButton radioButton,radioButton1,radioButton2;
    Spinner spinner1;
    /**
     * Shared by both tasks: each onPreExecute replaces it and the matching onPostExecute dismisses
     * whatever it points to at that moment.
     */
    ProgressDialog p;
    Button B_otp,B_submit;
    URL url = null;
    InputStream is = null;
    /**
     * One-slot array reused by both tasks; doInBackground clears slot 0, fills it with the status
     * string and returns this same array instance.
     */
    String[] result = new String[1];
    String registerurl = "https://portal.example/tsd_register_otp.jsp";
    String validateurl = "https://portal.example/tsd_validate_user.jsp";
    /**
     * Private app file that holds only the last sector label; MODE_PRIVATE replaces its contents
     * on every OTP click.
     */
    String FILE_NAME = "sec.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register);
        spinner1=findViewById(R.id.spinner1);
        radioGroup=findViewById(R.id.radioUserType);
        radioButton1=findViewById(R.id.radioQuarter);
        radioButton2=findViewById(R.id.radioShop);
        ur_name=findViewById(R.id.ur_name1);
        mob_no=findViewById(R.id.ur_mob1);
        street=findViewById(R.id.ur_str1);
        qr_no=findViewById(R.id.ur_qr1);
        // The validate request carries only this id and the OTP, so it is what ties the second
        // step to the first.
        final String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final String manufacturer= Build.MANUFACTURER;
        final String model=Build.MODEL;
        B_otp=findViewById(R.id.ur_entry);
        user_otp=findViewById(R.id.user_otp);
        B_submit=findViewById(R.id.post_otp);
        // Index 0 is a placeholder that both validation branches reject; the other labels are sent
        // as they are, e.g. "HS".
        String[] user_sec={"Select","01","02","03","04","05","06","07","08","09","10","HS","CC","Rua","Risali","Maroda","Camp","KH"};
        ArrayAdapter<String> tdsAdapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, user_sec);
        spinner1.setAdapter(tdsAdapter1);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the label text of the chosen row, e.g. the third row stores "02".
                sector=parent.getItemAtPosition(position).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        B_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label of the checked button picks the branch: only the text "Quarter" takes
                // the quarter path, and any other label follows the shop path.
                int selectedID = radioGroup.getCheckedRadioButtonId();
                radioButton=findViewById(selectedID);
                // The sector is saved before any field check, so the file keeps the last label
                // chosen even when validation then rejects the form; write errors are ignored.
                try {
            /*Write sector to file*/
                    FileOutputStream fos = openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                    fos.write(sector.getBytes());
                    fos.close();
                } catch (Exception e) {}
                // Checks run in order (missing field, street shorter than 3, number shorter than
                // 4), and the first one that fails shows its toast and sends nothing. For example,
                // street "12" with quarter number "1234" stops at the street check.
                if(radioButton.getText().equals("Quarter")){
                    if(sector.equals("Select") || ur_name.getText().toString().equals("") || mob_no.getText().toString().equals("") || street.getText().toString().equals("") || qr_no.getText().toString().equals("")){
                        Toast.makeText(getApplicationContext(),"Enter Missing Fields",Toast.LENGTH_SHORT).show();
                    }
                    else if(street.getText().length()<3) {
                        Toast.makeText(getApplicationContext(),"Enter 3 digit Street no",Toast.LENGTH_SHORT).show();
                    }
                    else if(qr_no.getText().length()<4){
                        Toast.makeText(getApplicationContext(),"Enter 4 digit Qr no",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Free-text fields and device details pass through Uri.encode, while
                        // sector and type come from fixed labels and are appended unchanged.
                        String entryurl = registerurl+"?ur_name="+Uri.encode(ur_name.getText().toString())+"&mob_no="+ Uri.encode(mob_no.getText().toString())+"&device_id="+Uri.encode(ID)+"&street="+Uri.encode(street.getText().toString())+"&qr_no="+Uri.encode(qr_no.getText().toString())+"&sector="+ sector+"&type="+radioButton.getText()+"&manufacturer="+Uri.encode(manufacturer)+"&model="+Uri.encode(model);
                        AsyncTaskRegister asyncTask = new AsyncTaskRegister();
                        asyncTask.execute(entryurl);
                    }
                }
                else {
                    // The shop path does not require street, since onClickedShop disables that
                    // field.
                    if(sector.equals("Select") || ur_name.getText().toString().equals("") || mob_no.getText().toString().equals("") || qr_no.getText().toString().equals("")){
                        Toast.makeText(getApplicationContext(),"Enter Missing Fields",Toast.LENGTH_SHORT).show();
                    }
                    else if(qr_no.getText().length()<4){
                        Toast.makeText(getApplicationContext(),"Enter 4 digit Shop no",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // The street parameter still carries whatever text the disabled street
                        // field holds, which may be empty.
                        String entryurl = registerurl+"?ur_name="+Uri.encode(ur_name.getText().toString())+"&mob_no="+ Uri.encode(mob_no.getText().toString())+"&device_id="+Uri.encode(ID)+"&street="+Uri.encode(street.getText().toString())+"&qr_no="+Uri.encode(qr_no.getText().toString())+"&sector="+ sector+"&type="+radioButton.getText()+"&manufacturer="+Uri.encode(manufacturer)+"&model="+Uri.encode(model);
                        AsyncTaskRegister asyncTask = new AsyncTaskRegister();
                        asyncTask.execute(entryurl);
                    }
                }
            }
        });

        B_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly five characters pass, so "1234" and "123456" are both rejected
                // before any request is made.
                if(user_otp.getText().length()!=5){
                    Toast.makeText(getApplicationContext(),"Enter valid OTP",Toast.LENGTH_SHORT).show();
                }
                else{
                    String entryurl = validateurl +"?device_id="+Uri.encode(ID)+"&user_otp="+Uri.encode(user_otp.getText().toString());
                    AsyncTaskVerify asyncVerify = new AsyncTaskVerify();
                    asyncVerify.execute(entryurl);
                }
            }
        });
    }

    private class AsyncTaskVerify extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the dialog while the request is running.
            p = new ProgressDialog(userregister.this);
            p.setMessage("Please wait...loading");
            p.setIndeterminate(false);
            p.setCancelable(false);
            p.show();
        }
        @Override
        protected String[] doInBackground(String... strings) {
            // Cleared first so that a failed request reports null instead of the status left by an
            // earlier call.
            result[0] = null;
            try {
                url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Values are milliseconds: 20 s to connect and 18 s between reads.
                conn.setReadTimeout(18000);
                conn.setConnectTimeout(20000);
                conn.connect();
                is = conn.getInputStream();
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(is);
                Element element = doc.getDocumentElement();
                element.normalize();
                // Only the first note element is read, and inside it the first status element's
                // first child text.
                NodeList nList = doc.getElementsByTagName("note");
                Node node = nList.item(0);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element2 = (Element) node;
                    result[0] = getValue("status", element2);

                }
            } catch (Exception e) {
                // Any network or parse failure leaves result[0] null, which onPostExecute turns
                // into the server error branch.
                e.printStackTrace();
            } finally {
                try { if (is != null) is.close(); } catch (Exception e) {}
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            p.dismiss();
            // a missing or non-numeric status is treated as a server error
            int status = -1;
            try {
                status = Integer.parseInt(result[0]);
            } catch (NumberFormatException e) {}
            if (status == 1) {
                Toast.makeText(getApplicationContext(), "Registration Successful", Toast.LENGTH_SHORT).show();
                // finish() after starting MainActivity removes this screen from the back stack.
                Intent in1=new Intent(userregister.this,MainActivity.class);
                startActivity(in1);
                finish();
            }
            else if(status==2){
                Toast.makeText(getApplicationContext(), "Wrong OTP", Toast.LENGTH_SHORT).show();
            }
            else{
                // Reached for every other status, including the -1 left by a null or non-numeric
                // reply.
                AlertDialog alertDialog = new AlertDialog.Builder(userregister.this).create();
                alertDialog.setTitle("Server Error");
                alertDialog.setMessage("Contact: \nA. Sample Person - 5550100000");
                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }
    private class AsyncTaskRegister extends
            AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog setup as the verify task; the new dialog replaces the shared field.
            p = new ProgressDialog(userregister.this);
            p.setMessage("Please wait...loading");
            p.setIndeterminate(false);
            p.setCancelable(false);
            p.show();
        }

        @Override
        protected String[] doInBackground(String... strings) {
            // Reset so that a failure here cannot reuse a status from an earlier register or
            // verify call.
            result[0] = null;
            try {
                url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("GET");

            /* milliseconds */
                conn.setReadTimeout(18000);
                conn.setConnectTimeout(20000);

                conn.connect();

            /* get Response */
                is = conn.getInputStream();
            /*Xml Parsing*/
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // Same parsing path as the verify task: the status text of the first note element
                // goes into result[0].
                Document doc = dBuilder.parse(is);
                Element element = doc.getDocumentElement();
                element.normalize();
                NodeList nList = doc.getElementsByTagName("note");
                Node node = nList.item(0);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element2 = (Element) node;
                    result[0] = getValue("status", element2);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { if (is != null) is.close(); } catch (Exception e) {}
            }
            return result;
        }
        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            p.dismiss();
            // An exact string match, unlike the verify task's parseInt: a reply of "01" counts as
            // success there but falls to the server error toast here.
            if ("1".equals(result[0])) {
                // Locks every first-step input so the form matches what the server received. The
                // radio buttons are disabled too, so onClickedQuarter cannot re-enable street.
                radioButton1.setEnabled(false);
                radioButton2.setEnabled(false);
                ur_name.setEnabled(false);
                mob_no.setEnabled(false);
                spinner1.setEnabled(false);
                street.setEnabled(false);
                qr_no.setEnabled(false);
                B_otp.setEnabled(false);
                // Greys the OTP button to show that it is inactive now that the OTP step has
                // begun.
                B_otp.setBackgroundColor(getResources().getColor(R.color.chinesesilver));
                user_otp.setVisibility(View.VISIBLE);
                B_submit.setVisibility(View.VISIBLE);
            }
            else if("2".equals(result[0])){
                // Status "2" shows a blocking alert, and the form stays editable so the user can
                // change the mobile number or address.
                AlertDialog alertDialog = new AlertDialog.Builder(userregister.this).create();
                alertDialog.setTitle("Mobile or Address already registered");
                alertDialog.setMessage("For query contact: \nA. Sample Person - 5550100000");
                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            else {
                // A null status or any other value shows only a toast, and the inputs stay enabled
                // for another try.
                Toast.makeText(getApplicationContext(), "Server Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
    public void onClickedQuarter(View view) {
        // Street is required only on the quarter path, so it is editable only while Quarter is
        // chosen.
        street.setEnabled(true);
    }
    public void onClickedShop(View view) {
        // Disabling keeps the existing text, which the shop request still sends.
        street.setEnabled(false);
    }

    /**
     * Returns the text of the first child node of the first descendant named tag; for example,
     * <status>1</status> gives "1".
     */
    private static String getValue(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0)
                .getChildNodes();
        Node node = nodeList.item(0);
        return node.getNodeValue();
    }
}
