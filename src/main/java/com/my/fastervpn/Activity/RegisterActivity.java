/*
 * Registers a user account from a form of name, email, password, confirm password and phone.
 * validate() checks the fields in a fixed order and stops at the first failure, putting an error
 * and focus on that field. When the form passes and a network is available, LoadRegister runs the
 * "user_register" request built by Methods.getAPIRequest. Its SocialLoginListener shows a
 * non-cancelable progress dialog on start and routes the result on end. On verifyStatus "1" the
 * flow moves to LoginActivity; otherwise it shows a dialog, a field error or a toast.
 */
package com.my.fastervpn.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.asyncTask.LoadRegister;
import com.my.fastervpn.interfaces.SocialLoginListener;
import com.my.fastervpn.utils.IsRTL;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class RegisterActivity extends AppCompatActivity {

    private Methods methods;
    private ProgressDialog progressDialog;
    private EditText editTextName, editTextEmail, editTextPass, editTextCpass, editTextPhone;

    @Override
    protected void attachBaseContext(Context base) {
        // ViewPump wraps the base context so it can intercept view inflation for every view on
        // this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        IsRTL.ifSupported(this);
        methods = new Methods(this);

        // Not cancelable, so it stays up from the listener's onStart until onEnd dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.registering));
        progressDialog.setCancelable(false);

        TextView tvback = findViewById(R.id.tv_regis_signin);
        Button btnregis = findViewById(R.id.register);
        editTextName = findViewById(R.id.et_regis_name);
        editTextEmail = findViewById(R.id.et_regis_email);
        editTextPass = findViewById(R.id.et_regis_password);
        editTextCpass = findViewById(R.id.et_regis_cpassword);
        editTextPhone = findViewById(R.id.et_regis_phone);

        TextView tv = findViewById(R.id.tv);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tvback.setTypeface(tvback.getTypeface(), Typeface.BOLD);
        btnregis.setTypeface(btnregis.getTypeface(), Typeface.BOLD);

        btnregis.setOnClickListener(view -> {
            if (validate()) {
                loadRegister();
            }
        });


        tvback.setOnClickListener(view -> {
            finish();
        });
    }


    /**
     * Only one error shows at a time, because the else-if chain stops at the first failing field.
     * Name, email and phone are trimmed before the empty check; the passwords are not. So a
     * password of "abc " fails the trailing-space check, while " abc" passes.
     */
    private Boolean validate() {
        boolean valid = true;

        if (editTextName.getText().toString().trim().isEmpty()) {
            valid = false;
            editTextName.setError(getResources().getString(R.string.enter_name));
            editTextName.requestFocus();
        } else if (editTextEmail.getText().toString().trim().isEmpty()) {
            valid = false;
            editTextEmail.setError(getResources().getString(R.string.enter_email));
            editTextEmail.requestFocus();
        } else if (!isEmailValid(editTextEmail.getText().toString())) {
            valid = false;
            editTextEmail.setError(getString(R.string.error_invalid_email));
            editTextEmail.requestFocus();
        } else if (editTextPass.getText().toString().isEmpty()) {
            valid = false;
            editTextPass.setError(getResources().getString(R.string.enter_password));
            editTextPass.requestFocus();
        } else if (editTextPass.getText().toString().endsWith(" ")) {
            valid = false;
            editTextPass.setError(getResources().getString(R.string.pass_end_space));
            editTextPass.requestFocus();
        } else if (editTextCpass.getText().toString().isEmpty()) {
            valid = false;
            editTextCpass.setError(getResources().getString(R.string.enter_cpassword));
            editTextCpass.requestFocus();
        } else if (!editTextPass.getText().toString().equals(editTextCpass.getText().toString())) {
            valid = false;
            editTextCpass.setError(getResources().getString(R.string.pass_nomatch));
            editTextCpass.requestFocus();
        } else if (editTextPhone.getText().toString().trim().isEmpty()) {
            valid = false;
            editTextPhone.setError(getResources().getString(R.string.enter_phone));
            editTextPhone.requestFocus();
        }

        return valid;
    }


    /**
     * Only requires an "@" and no spaces. For example, "a@" passes, while "a b@c" and "abc" fail.
     * The server may still answer "Invalid email format".
     */
    private boolean isEmailValid(String email) {

        return (email.contains("@") && !email.contains(" "));

    }

    private void loadRegister() {
        if (methods.isNetworkAvailable()) {
            @SuppressLint("StaticFieldLeak") LoadRegister loadRegister = new LoadRegister(new SocialLoginListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message, String verify_msg_dev, String verify_msg, String user_id, String logType) {
                    progressDialog.dismiss();

                    // Any success value other than "1" gets the generic server-connection toast,
                    // regardless of verifyStatus or message.
                    if (success.equals("1")) {
                        switch (verifyStatus) {
                            case "-1":
                                methods.getVerifyDialog(getString(R.string.error_unauth_access), message);
                                break;
                            case "1":
                                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already in the
                                // task and clears the activities above it. finish() then closes
                                // this screen too.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("from", "");
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                // Picks out server messages about the email by substring, so they
                                // appear as a field error instead of a toast.
                                if (message.contains("already") || message.contains("Invalid email format")) {
                                    editTextEmail.setError(message);
                                    editTextEmail.requestFocus();
                                } else {
                                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                                }

                                break;
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }, methods.getAPIRequest("user_register", 0, "", "normal", "", "", "", "", "", "", "", editTextEmail.getText().toString(), editTextPass.getText().toString(), editTextName.getText().toString(), editTextPhone.getText().toString(), "", "", "sortBy", null));
            loadRegister.execute();

        } else {
            Toast.makeText(this, getString(R.string.internet_not_conn), Toast.LENGTH_SHORT).show();
        }

    }


}
