// Stand-in for the country picker library's Country_Flag_Picker: looks a country up by English name in countries.txt.
package com.mukesh.countrypicker;

import android.content.Context;

import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * countries.txt holds one country a line: its name, a tab, its ISO 3166-1 alpha-2 code. The flag
 * is the app's drawable flag_ + the lower case code.
 */
public class Country_Flag_Picker {
    private static Map<String, String[]> countries;
    private final Context context;
    private final Country_Picker_Listener_Interface listener;

    private Country_Flag_Picker(Context context, Country_Picker_Listener_Interface listener) {
        this.context = context;
        this.listener = listener;
    }

    private static synchronized Map<String, String[]> getCountries() {
        if (countries == null) {
            Map<String, String[]> map = new HashMap<>();
            try (InputStream in = Country_Flag_Picker.class.getResourceAsStream("countries.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split("\t");
                    if (fields.length == 2) {
                        map.put(fields[0].toLowerCase(Locale.ENGLISH), fields);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("countries.txt unreadable", e);
            }
            countries = map;
        }
        return countries;
    }

    /**
     * Case-insensitive; null for a name that is no country.
     */
    public Country_Names getCountryByName(String name) {
        String[] country = name == null ? null : getCountries().get(name.toLowerCase(Locale.ENGLISH));
        if (country == null) {
            return null;
        }
        int flag = context.getResources().getIdentifier("flag_" + country[1].toLowerCase(Locale.ENGLISH),
                "drawable", context.getPackageName());
        return new Country_Names(country[0], flag);
    }

    public static class Builder {
        private Context context;
        private Country_Picker_Listener_Interface listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(Country_Picker_Listener_Interface listener) {
            this.listener = listener;
            return this;
        }

        public Country_Flag_Picker build() {
            return new Country_Flag_Picker(context, listener);
        }
    }
}
