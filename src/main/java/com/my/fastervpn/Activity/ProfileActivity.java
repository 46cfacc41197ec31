/*
 * Shows the signed-in user's profile and links to edit, upgrade, email verification and account
 * deletion. On creation, if Setting.itemUser has a non-empty id, the profile is fetched as
 * "user_profile" through LoadProfile. A valid reply draws the views from Setting.itemUser and
 * saves that object through SharedPref, while an invalid user is logged out. State is shared
 * through statics. Setting.isUpdate, raised elsewhere (for example after OTP verification), makes
 * onResume redraw. Home_Screen.payDone chooses the plan label and whether the upgrade button
 * shows.
 */
package com.my.fastervpn.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.my.fastervpn.Dialog.Premium_dialog;
import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.SharedPref.SharedPref;
import com.my.fastervpn.asyncTask.LoadPostAd;
import com.my.fastervpn.asyncTask.LoadProfile;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.utils.IsRTL;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ProfileActivity extends AppCompatActivity {

    private Methods methods;
    private SharedPref sharedPref;
    private AlertDialog dialogDelet;
    /**
     * Views filled by setVariables. textViewNotlog carries the not-logged-in or invalid-user
     * message and is hidden once data is drawn.
     */
    private TextView textViewName, textViewEmail, textViewMobile,  textViewNotlog,textViewPlan;
    private View viewPhone;
    private LinearLayout llMobile;
    private ImageView ivProfile;
    private ProgressDialog progressDialog;
    private AppCompatButton buttonOtp;
    /**
     * Hidden at creation for paying users; the check is not repeated later.
     */
    ConstraintLayout buttonUpgrade;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        IsRTL.ifSupported(this);

        methods = new Methods(this);
        sharedPref = new SharedPref(this);

        // One dialog covers both the profile load and account deletion. It cannot be dismissed by
        // back, so it stays until onEnd.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        AppCompatButton goToEditProfile = findViewById(R.id.prof_edit);
        goToEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, ProfileEditActivity.class));

            }
        });


        buttonUpgrade = findViewById(R.id.upgrade_btn);
        // payDone is read only here and in setVariables, so a purchase made while this screen is
        // open does not hide the button.
        if (Home_Screen.payDone) {
            buttonUpgrade.setVisibility(View.GONE);
        }

        buttonUpgrade.setOnClickListener(v -> {
            new Premium_dialog(ProfileActivity.this, R.style.AppTheme).show();
        });


        // Shown or hidden by setVariables according to the user's verified value.
        buttonOtp = findViewById(R.id.prof_otp);
        buttonOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, OTPActivity.class));

            }
        });


        ImageView imageButtonBack = findViewById(R.id.back_btn);
        imageButtonBack.setOnClickListener(v -> ProfileActivity.this.onBackPressed());

        AppCompatButton textViewDelet = findViewById(R.id.prof_delete);
        textViewDelet.setOnClickListener(v -> showDeletDialog());

        textViewName = findViewById(R.id.tv_prof_fname);
        textViewEmail = findViewById(R.id.tv_prof_email);
        textViewMobile = findViewById(R.id.tv_prof_mobile);
        textViewNotlog = findViewById(R.id.textView_notlog);
        textViewPlan = findViewById(R.id.tv_prof_plan_type);
        ivProfile = findViewById(R.id.iv_profile_profile);
        llMobile = findViewById(R.id.ll_prof_phone);
        viewPhone = findViewById(R.id.view_prof_phone);

        // The profile is fetched only when a user object exists and its id is non-empty; otherwise
        // only the not-logged-in message is shown.
        if (Setting.itemUser != null && !Setting.itemUser.getId().equals("")) {
            loadUserProfile();
        } else {
            setEmpty(true, getString(R.string.not_log));
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadUserProfile() {
        // Without a network the request is skipped and only a toast appears, leaving the views
        // empty.
        if (methods.isNetworkAvailable()) {
            LoadProfile loadProfile = new LoadProfile(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message) {
                    progressDialog.dismiss();
                    if (success.equals("1")) {
                        // Success with a verify status other than "1" means the server no longer
                        // accepts this user. The message is shown and the session is logged out.
                        if (verifyStatus.equals("1")) {
                            setVariables();
                            sharedPref.setLoginDetailsUpdate(Setting.itemUser);

                        } else {
                            setEmpty(true, getString(R.string.invalid_user));
                            Methods.logout(ProfileActivity.this);
                        }
                    } else {
                        Toast.makeText(ProfileActivity.this, getString(R.string.server_no_conn), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgressUpdate(String progress) {

                }
            }, methods.getAPIRequest("user_profile", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", Setting.itemUser.getId()
                    , "", "sortBy", null));
            loadProfile.execute();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws every field from Setting.itemUser, which must be non-null and have a non-null mobile
     * value because of the trim call. It is called after a fresh load and again from onResume.
     */
    public void setVariables() {
        textViewName.setText(Setting.itemUser.getName());
        textViewMobile.setText(Setting.itemUser.getMobile());
        textViewEmail.setText(Setting.itemUser.getEmail());
        // The plan label comes from Home_Screen.payDone, not from the user object.
        if (!Home_Screen.payDone) {
            textViewPlan.setText("Basic");
        } else {
            textViewPlan.setText("Premium");
        }
        if (Setting.itemUser.getVerified().equals("1")) {
            buttonOtp.setVisibility(View.GONE);
        } else {
            buttonOtp.setVisibility(View.VISIBLE);
        }

        // The phone row is only ever made visible here and never hidden again, so a later empty
        // mobile keeps the row from an earlier draw.
        if (!Setting.itemUser.getMobile().trim().isEmpty()) {
            llMobile.setVisibility(View.VISIBLE);
            viewPhone.setVisibility(View.VISIBLE);
        }
        // Picasso shows the app icon until the image loads and keeps it in place if loading fails.
        Picasso.get()
                .load(Setting.itemUser.getImages())
                .placeholder(R.drawable.appicon)
                .into(ivProfile);
        textViewNotlog.setVisibility(View.GONE);
    }

    /**
     * With empty false, the message is hidden and msg is ignored.
     */
    public void setEmpty(Boolean empty, String msg) {
        if (empty) {
            textViewNotlog.setText(msg);
            textViewNotlog.setVisibility(View.VISIBLE);
        } else {
            textViewNotlog.setVisibility(View.GONE);
        }
    }

    private void showDeletDialog() {
        // The dialog is built on the first request and reused afterwards, so its click handlers
        // are attached only once.
        if (dialogDelet == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
            View view = LayoutInflater.from(ProfileActivity.this).inflate(
                    R.layout.layout_delete,
                    findViewById(R.id.layoutDeleteNoteContainer)
            );
            builder.setView(view);
            dialogDelet = builder.create();
            if (dialogDelet.getWindow() != null) {
                // A transparent window background lets the inflated layout's own shape show
                // instead of the default dialog box.
                dialogDelet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            view.findViewById(R.id.textDelete).setOnClickListener(v -> {
                // The delete request is sent only while Setting.isUpdate is false; in every case
                // the dialog is closed.
                if (!Setting.isUpdate) {
                    loadDelet();
                }
                dialogDelet.dismiss();
            });

            view.findViewById(R.id.textCancel).setOnClickListener(v -> dialogDelet.dismiss());
        }
        dialogDelet.show();
    }

    public void loadDelet() {
        if (methods.isNetworkAvailable()) {
            LoadPostAd loadPostAd = new LoadPostAd(new SuccessListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String verifyStatus, String message) {
                    progressDialog.dismiss();
                    // Only verifyStatus is examined. "-1" shows the server's message in a
                    // verification dialog, "1" calls clickLogin, and every other value, including
                    // an empty one, falls back to the generic server error toast.
                    switch (verifyStatus) {
                        case "-1":
                            methods.getVerifyDialog(getString(R.string.error_unauth_access), message);
                            break;
                        case "1":
                            Methods.clickLogin();
                            break;
                        default:
                            Toast.makeText(ProfileActivity.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                @Override
                public void onProgressUpdate(String progress) {

                }
            }, methods.getAPIRequest("account_delete", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", Setting.itemUser.getId(), "", "sortBy", null));
            loadPostAd.execute();
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The flag is cleared before the redraw, so one update produces one redraw even if the
        // activity resumes again.
        if (Setting.isUpdate) {
            Setting.isUpdate = false;
            setVariables();
        }
        super.onResume();
    }
}
