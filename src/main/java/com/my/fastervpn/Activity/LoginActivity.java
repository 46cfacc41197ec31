/*
 * Takes an email and a password, checks them on the device, and sends a login request through
 * LoadProfile. The request's listener shows a non-cancelable progress dialog while the request
 * runs and handles the reply. When both success and verifyStatus are "1", the user is marked as
 * logged in. The credentials are then stored, auto-login follows the remember box, and home is
 * opened. When the stored remember flag is on, the fields start filled with the stored email and
 * password.
 */
package com.my.fastervpn.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.SharedPref.SharedPref;
import com.my.fastervpn.asyncTask.LoadProfile;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.utils.IsRTL;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LoginActivity extends AppCompatActivity {

    private Methods methods;
    private SharedPref sharedPref;
    private ProgressDialog progressDialog;
    private EditText editTextEmail, editTextPassword;
    private CheckBox checkBoxRemember;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with ViewPump, so this screen's views are inflated through
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        IsRTL.ifSupported(this);
        methods = new Methods(this);
        sharedPref = new SharedPref(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // A non-cancelable dialog keeps the user from leaving or tapping again until onEnd
        // dismisses it.
        progressDialog.setCancelable(false);

        editTextEmail = findViewById(R.id.et_login_email);
        editTextPassword = findViewById(R.id.et_login_password);
        checkBoxRemember = findViewById(R.id.cb_login_remember);
        Button buttonLogin = findViewById(R.id.btn_login);
        TextView textViewRegister = findViewById(R.id.tv_login_register);

        if (sharedPref.getIsRemember()) {
            editTextEmail.setText(sharedPref.getEmail());
            editTextPassword.setText(sharedPref.getPassword());
            checkBoxRemember.setChecked(true);
        }

        buttonLogin.setOnClickListener(view -> {
            if (validate()) {
                loadLogin();
            }
        });
        textViewRegister.setOnClickListener(view -> startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));
    }

    /**
     * The checks run in order and stop at the first failure, which puts the error and focus on
     * that field alone. For example, "a b@c" fails on the space and "abc" fails on the missing @.
     * The password is not trimmed, so a password of spaces passes.
     */
    private Boolean validate() {
        boolean valid = true;
        String email = editTextEmail.getText().toString();

        if (email.trim().isEmpty()) {
            valid = false;
            editTextEmail.setError(getString(R.string.enter_email));
            editTextEmail.requestFocus();
        } else if (!email.contains("@") || email.contains(" ")) {
            valid = false;
            editTextEmail.setError(getString(R.string.error_invalid_email));
            editTextEmail.requestFocus();
        } else if (editTextPassword.getText().toString().isEmpty()) {
            valid = false;
            editTextPassword.setError(getString(R.string.enter_password));
            editTextPassword.requestFocus();
        }
        return valid;
    }

    private void loadLogin() {
        if (methods.isNetworkAvailable()) {
            // The password and the remember flag are captured at tap time, so edits made during
            // the request do not change what gets stored.
            String password = editTextPassword.getText().toString();
            boolean isRemember = checkBoxRemember.isChecked();
            // "type" travels in the id slot of the request.
            LoadProfile loadLogin = new LoadProfile(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message) {
                    progressDialog.dismiss();
                    // A success of "1" with another verifyStatus shows the server's message but
                    // stays on this screen. Any other success shows the generic no-connection text
                    // instead of the message.
                    if (success.equals("1")) {
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        if (verifyStatus.equals("1")) {
                            // LoadProfile has put the user of the reply into Setting.itemUser.
                            Setting.isLogged = true;
                            sharedPref.setLoginDetails(Setting.itemUser, isRemember, password, Setting.loginTypeNormal);
                            // Auto-login follows the remember box, so logging in with the box
                            // unchecked turns auto-login off.
                            sharedPref.setIsAutoLogin(isRemember);
                            openHome();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgressUpdate(String progress) {

                }
            }, methods.getAPIRequest(Setting.methodLogin, 0, "", Setting.loginTypeNormal, "", "", "", "", "", "", "",
                    editTextEmail.getText().toString(), password, "", "", "", "", "", null));
            loadLogin.execute();
        } else {
            Toast.makeText(this, getString(R.string.internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From the menu ("app") the home screen is still open below this one. Otherwise (after a
     * logout or a registration) a new home screen starts in a cleared task.
     */
    private void openHome() {
        // "app".equals(...) treats a missing extra (null) as not coming from the menu.
        if (!"app".equals(getIntent().getStringExtra("from"))) {
            Intent intent = new Intent(LoginActivity.this, Home_Menu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // The screen finishes in both cases: from the menu, this reveals the home screen below;
        // otherwise, the new task has replaced it.
        finish();
    }
}
