/*
 * Carries one server's details, filled through plain setters. As a Parcelable it is written and
 * read back field by field. writeToParcel and the Parcel constructor have to list the fields in
 * the same order with the same types, since a Parcel holds only values, not names.
 */
package com.my.fastervpn.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * One server of the list: filled from the server response, cached as JSON (Gson) and sent in the
 * "free_servers" broadcast.
 */

public class api_response_pojo implements Parcelable {

    /**
     * Gson names the JSON keys after these fields. Renaming one therefore leaves it unset when an
     * earlier cache is read back.
     */
    private int id;
    private String countryName;
    private String country;
    private String city;
    private String server_ip;
    private String server_type;
    private int category;
    private int load;
    private String ikev2_ip;
    private String ikev2_cert;
    private String remote_ip;
    private String username;
    private String password;
    /**
     * Latency kept as text; it is the last value in the parcel.
     */
    public String latencyValue;

    /**
     * The setters start from this empty object; Gson can also use it when reading the cache.
     */
    public api_response_pojo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, five strings, two ints, then six
     * strings. Example: a field written after load but read after latencyValue would shift every
     * later string by one.
     */
    protected api_response_pojo(Parcel in) {
        id = in.readInt();
        countryName = in.readString();
        country = in.readString();
        city = in.readString();
        server_ip = in.readString();
        server_type = in.readString();
        category = in.readInt();
        load = in.readInt();
        ikev2_ip = in.readString();
        ikev2_cert = in.readString();
        remote_ip = in.readString();
        username = in.readString();
        password = in.readString();
        latencyValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed: writeString records null and readString gives null back.
        dest.writeInt(id);
        dest.writeString(countryName);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(server_ip);
        dest.writeString(server_type);
        dest.writeInt(category);
        dest.writeInt(load);
        dest.writeString(ikev2_ip);
        dest.writeString(ikev2_cert);
        dest.writeString(remote_ip);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(latencyValue);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    // Static, so Gson leaves it out of the cached JSON.
    public static final Creator<api_response_pojo> CREATOR = new Creator<api_response_pojo>() {
        @Override
        public api_response_pojo createFromParcel(Parcel in) {
            // Called when the object comes out of a Bundle or an Intent extra.
            return new api_response_pojo(in);
        }

        @Override
        public api_response_pojo[] newArray(int size) {
            // Android calls this when it unparcels an array of these objects.
            return new api_response_pojo[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public String getServer_type() {
        return server_type;
    }

    public void setServer_type(String server_type) {
        this.server_type = server_type;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public String getIkev2_ip() {
        return ikev2_ip;
    }

    public void setIkev2_ip(String ikev2_ip) {
        this.ikev2_ip = ikev2_ip;
    }

    public String getIkev2_cert() {
        return ikev2_cert;
    }

    public void setIkev2_cert(String ikev2_cert) {
        this.ikev2_cert = ikev2_cert;
    }

    public String getRemote_ip() {
        return remote_ip;
    }

    public void setRemote_ip(String remote_ip) {
        this.remote_ip = remote_ip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLatencyValue() {
        return latencyValue;
    }

    /**
     * Sets the same field as the public latencyValue.
     */
    public void setLatency_value(String latencyValue) {
        this.latencyValue = latencyValue;
    }
}
