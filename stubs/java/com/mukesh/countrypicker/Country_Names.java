// Stand-in for the country picker library's Country_Names: a country's English name and the app's flag drawable for it.
package com.mukesh.countrypicker;

public class Country_Names {
    private final String name;
    private final int flag;

    Country_Names(String name, int flag) {
        this.name = name;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }
}
