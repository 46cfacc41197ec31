/*
 * Edits the logged-in user. It fills name, email and phone from Setting.itemUser, checks them on
 * the device, and sends an edit-profile request through LoadProfile with the user's id and the
 * password field. When both success and verifyStatus are "1", the stored login details follow the
 * reply. The stored password is kept when the field is empty; otherwise the new one is stored with
 * the current remember flag. Setting.isUpdate is then raised and the screen closes. Without a
 * logged-in user the screen closes at once, before any view is set up.
 */
package com.my.fastervpn.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.SharedPref.SharedPref;
import com.my.fastervpn.asyncTask.LoadProfile;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.utils.IsRTL;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Edits the logged-in user. An empty password keeps the current one.
 */
public class ProfileEditActivity extends AppCompatActivity {

    private Methods methods;
    private ProgressDialog progressDialog;
    private EditText editTextName, editTextEmail, editTextPhone, editTextPassword;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with ViewPump, so this screen's views are inflated through
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        IsRTL.ifSupported(this);
        methods = new Methods(this);

        // The profile screen offers editing even without a user.
        if (!Setting.isLogged) {
            Toast.makeText(this, getString(R.string.not_log), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // A non-cancelable dialog blocks a second save until onEnd dismisses it.
        progressDialog.setCancelable(false);

        editTextName = findViewById(R.id.et_edit_name);
        editTextEmail = findViewById(R.id.et_edit_email);
        editTextPhone = findViewById(R.id.et_edit_phone);
        editTextPassword = findViewById(R.id.et_edit_password);
        Button buttonSave = findViewById(R.id.btn_edit_save);

        editTextName.setText(Setting.itemUser.getName());
        editTextEmail.setText(Setting.itemUser.getEmail());
        editTextPhone.setText(Setting.itemUser.getMobile());

        buttonSave.setOnClickListener(view -> {
            if (validate()) {
                loadUpdateProfile();
            }
        });
    }

    /**
     * Checks, in order, the trimmed name, the empty email and the email's shape, stopping at the
     * first failure. Phone and password are not checked, since an empty password means keeping the
     * current one.
     */
    private Boolean validate() {
        boolean valid = true;
        String email = editTextEmail.getText().toString();

        if (editTextName.getText().toString().trim().isEmpty()) {
            valid = false;
            editTextName.setError(getString(R.string.enter_name));
            editTextName.requestFocus();
        } else if (email.trim().isEmpty()) {
            valid = false;
            editTextEmail.setError(getString(R.string.enter_email));
            editTextEmail.requestFocus();
        } else if (!email.contains("@") || email.contains(" ")) {
            valid = false;
            editTextEmail.setError(getString(R.string.error_invalid_email));
            editTextEmail.requestFocus();
        }
        return valid;
    }

    private void loadUpdateProfile() {
        if (methods.isNetworkAvailable()) {
            // The password is captured at tap time, and its emptiness then chooses which store
            // call runs on success.
            String password = editTextPassword.getText().toString();
            LoadProfile loadProfile = new LoadProfile(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message) {
                    progressDialog.dismiss();
                    // Any success other than "1" shows the generic no-connection text, not the
                    // server's message.
                    if (success.equals("1")) {
                        Toast.makeText(ProfileEditActivity.this, message, Toast.LENGTH_SHORT).show();
                        if (verifyStatus.equals("1")) {
                            // LoadProfile has put the updated user into Setting.itemUser. The
                            // stored details follow it, so auto-login keeps working.
                            SharedPref sharedPref = new SharedPref(ProfileEditActivity.this);
                            // An empty field hands only the user to setLoginDetailsUpdate, so no
                            // new password is stored.
                            if (password.isEmpty()) {
                                sharedPref.setLoginDetailsUpdate(Setting.itemUser);
                            } else {
                                // The remember flag is read back from storage, so changing the
                                // password does not switch remember-me on or off.
                                sharedPref.setLoginDetails(Setting.itemUser, sharedPref.getIsRemember(), password, Setting.loginTypeNormal);
                            }
                            // isUpdate is set only on a verified save and before finish(), so it
                            // stays set in the shared Setting once the screen is gone.
                            Setting.isUpdate = true;
                            finish();
                        }
                    } else {
                        Toast.makeText(ProfileEditActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgressUpdate(String progress) {

                }
            }, methods.getAPIRequest(Setting.methodEditProfile, 0, "", "", "", "", "", "", "", "", "",
                    editTextEmail.getText().toString(), password, editTextName.getText().toString(),
                    editTextPhone.getText().toString(), Setting.itemUser.getId(), "", "", null));
            loadProfile.execute();
        } else {
            Toast.makeText(this, getString(R.string.internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }
}
