// Stand-in for the country picker library's listener: told of the country a user picks.
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country_Names;

public interface Country_Picker_Listener_Interface {
    void onSelectCountry(Country_Names name);
}
