package com.elvalio.kit.util;

import java.util.Observable;

/**
 * A string value that tells its observers each new value it is set to.
 */
public class ObservableString extends Observable {

    private String stringValue = "";

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
        setChanged();
        notifyObservers(stringValue);
    }
}
