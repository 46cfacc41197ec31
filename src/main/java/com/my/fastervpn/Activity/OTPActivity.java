/*
 * Runs email one-time-code verification for the signed-in user held in Setting.itemUser. When the
 * screen opens it asks the server to mail a code, and the resend link repeats that request. While
 * the button's label reads "Verify", pressing it sends the typed pin for checking. Both requests
 * go through LoadForgotPass, whose listener shows one shared progress dialog in onStart and
 * dismisses it in onEnd. An accepted code rebuilds Setting.itemUser with "1" as its last argument,
 * closes the screen and raises Setting.isUpdate so the profile screen redraws when it resumes.
 */
package com.my.fastervpn.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.asyncTask.LoadForgotPass;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.item.ItemUser;
import com.my.fastervpn.utils.IsRTL;
import com.my.fastervpn.utils.PinView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

public class OTPActivity extends AppCompatActivity {

    private Methods methods;
    private ProgressDialog progressDialog;
    private Button next;
    private PinView pinView;
    private TextView textNotice;
    /**
     * Starts empty and is filled from the pin view just before verifiedSave runs, because the
     * request is built with the value this field holds at that moment.
     */
    private String typedOtp = "";
    /**
     * Counts tries starting at 1 and is incremented on each rejected code. The check for 3
     * therefore fires on the second wrong code: the first rejection takes it from 1 to 2, the
     * second from 2 to 3.
     */
    private int attempt = 1;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        IsRTL.ifSupported(this);
        methods = new Methods(this);

        // The themed dialog constructor is used only on Lollipop and later; older devices get the
        // default style.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(this, R.style.ThemeDialog);
        } else {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(getString(R.string.loading));
        // The dialog cannot be cancelled by back or by an outside touch, so it stays up until a
        // request's onEnd dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        pinView = findViewById(R.id.pinView);
        next = findViewById(R.id.button);
        textNotice = findViewById(R.id.textView_noti);

        next.setOnClickListener(view -> {
            // The handler branches on the button's current label. "Verify" submits the typed code,
            // and "closed" (set after repeated wrong codes) leaves the screen.
            if (next.getText().equals("Verify")) {
                // The server checks the code typed against the one it mailed.
                typedOtp = Objects.requireNonNull(pinView.getText()).toString();
                verifiedSave();
            }

            if (next.getText().equals("closed")) {
                onBackPressed();
            }

        });

        // A code is requested as soon as the screen is built, so the user does not have to press
        // resend first.
        loadOtpPass();

        TextView resend = findViewById(R.id.text_resend);
        resend.setOnClickListener(view -> loadOtpPass());


        ImageView closeOtp = findViewById(R.id.otp_close);
        closeOtp.setOnClickListener(view -> onBackPressed());


    }

    /**
     * Sends the typed code with the user's email as "otp_verified". The SuccessListener decides
     * the outcome from the two status strings the server returns.
     */
    private void verifiedSave() {
        LoadForgotPass forgotPass = new LoadForgotPass(new SuccessListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String success, String verifyStatus, String message) {
                progressDialog.dismiss();
                // Both flags "1" means the code was accepted. Success "1" with any other verify
                // status means the server answered but rejected the code. Anything else is treated
                // as a server error.
                if (success.equals("1") && verifyStatus.equals("1")) {
                    pinView.setLineColor(Color.GREEN);
                    textNotice.setText("OTP Verified");
                    textNotice.setTextColor(Color.GREEN);
                    // Copies the current user through its own getters, passing "normal" and "1"
                    // where loadOtpPass passes "normal" and "0".
                    Setting.itemUser = new ItemUser(Setting.itemUser.getId(),
                            Setting.itemUser.getName(),
                            Setting.itemUser.getEmail(),
                            Setting.itemUser.getMobile(),
                            Setting.itemUser.getAuthID(),
                            "normal",
                            Setting.itemUser.getImages(),
                            Setting.itemUser.getImagesBg(),
                            "1");
                    OTPActivity.this.onBackPressed();
                    // ProfileActivity.onResume reads this flag, clears it and redraws its fields
                    // from the updated user.
                    Setting.isUpdate = true;
                } else if (success.equals("1")) {
                    pinView.setLineColor(Color.RED);
                    textNotice.setText("X Incorrect OTP");
                    textNotice.setTextColor(Color.RED);
                    attempt++;
                    // Reached on the second rejection. The button is relabelled "closed" and the
                    // screen is left at once.
                    if (attempt == 3) {
                        next.setEnabled(true);
                        next.setText("closed");
                        onBackPressed();
                    }
                } else {
                    methods.showSnackBarError(getString(R.string.err_server));
                }
            }

            @Override
            public void onProgressUpdate(String progress) {

            }
        }, methods.getAPIRequest("otp_verified", 0, "", "", "", "", "",
                "", "", "", "", Setting.itemUser.getEmail()
                , typedOtp, "", "", "", "", "sortBy", null));
        forgotPass.execute();
    }


    /**
     * Requests a new code for the user's email as "otp_pass". The same LoadForgotPass and dialog
     * pattern is used as in verifiedSave.
     */
    private void loadOtpPass() {
        LoadForgotPass forgotPass = new LoadForgotPass(new SuccessListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String success, String verifyStatus, String message) {
                progressDialog.dismiss();
                if (success.equals("1")) {
                    // When the server reports the email as unknown, its raw message text is shown
                    // and the user is left unchanged.
                    if (message.equals("email_not_found")) {
                        methods.openDialog("success", message);
                    } else {
                        methods.openDialog("success", "OTP has been sent on your mail.\n" + "Email : " + Setting.itemUser.getEmail());
                        // After a code is mailed, the user is rebuilt with "0" as the last
                        // argument until a later verification sets it back to "1".
                        Setting.itemUser = new ItemUser(Setting.itemUser.getId(),
                                Setting.itemUser.getName(),
                                Setting.itemUser.getEmail(),
                                Setting.itemUser.getMobile(),
                                Setting.itemUser.getAuthID(),
                                "normal",
                                Setting.itemUser.getImages(),
                                Setting.itemUser.getImagesBg(),
                                "0");
                    }
                } else {
                    methods.showSnackBarError(getString(R.string.err_server));
                }
            }

            @Override
            public void onProgressUpdate(String progress) {

            }
        }, methods.getAPIRequest("otp_pass", 0, "", "", "", "", "",
                "", "", "", "", Setting.itemUser.getEmail()
                , "", "", "", "", "", "sortBy", null));
        forgotPass.execute();
    }
}
