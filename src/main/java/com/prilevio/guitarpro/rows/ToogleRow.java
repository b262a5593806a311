/*
 * Pairs a label with a shared-preference key and a boolean state, all fixed by the constructor and
 * read back through getters; the class itself never reads or writes preferences.
 */
package com.prilevio.guitarpro.rows;

public class ToogleRow {

    private String firstLabel;
    private String sharedPreferenceKey;
    private boolean state;

    public ToogleRow(String firstLabel, String sharedPreferenceKey, boolean state) {
        this.firstLabel = firstLabel;
        this.sharedPreferenceKey = sharedPreferenceKey;
        this.state = state;
    }

    public String getFirstLabel() {
        return firstLabel;
    }
    public String getSharedPreferenceKey() {
        return sharedPreferenceKey;
    }
    public boolean getState() {
        return state;
    }
}
