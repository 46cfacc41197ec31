/*
 * Holds the child views of one server-list row so an adapter can bind data without looking views
 * up again, and offers a static connectivity check that reads the active network from the system
 * connectivity service.
 */
package com.my.fastervpn.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.R;

class free_server_adapter_viehholder extends RecyclerView.ViewHolder {
    public TextView textViewParent,textViewCity;
    public TextView cityName, myLatency,usageValue;
    RadioButton radioBtn;
    LinearLayout parentItems;
    ImageView countryImage,vip;


    /**
     * Resolves each child view once by id when the row is created. The adapter then reuses these
     * references each time the holder is rebound to another item.
     */
    free_server_adapter_viehholder(View itemView) {
        super(itemView);
        textViewParent=itemView.findViewById(R.id.countryName);
        textViewCity=itemView.findViewById(R.id.city);
        radioBtn=itemView.findViewById(R.id.radioBtn);
        this.parentItems=itemView.findViewById(R.id.parent_items);
        this.countryImage=itemView.findViewById(R.id.countryImage);
        this.myLatency=itemView.findViewById(R.id.latency);
        this.usageValue=itemView.findViewById(R.id.usage);
        this.vip=itemView.findViewById(R.id.vip);

    }


    /**
     * Static, so it can be called without a holder; the Context is needed only to reach the
     * connectivity service.
     */
    public static boolean isNetAvailable(Context context) {
        // Returns false when there is no active network, and also when one exists but is not yet
        // connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
    }
}
