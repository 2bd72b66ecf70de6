/*
 * Holds four string settings for one address field: a validation value, a display label, a service
 * field and a geocode field. The accessors do no checking, so any value, including null, is stored
 * and returned exactly as given.
 */
package com.welvavex.fsm.fieldmaster.common;

public class AddressFields {
    private String validation;
    private String label;
    private String serviceField;
    private String geocodeField;

    public String getValidation() {
        return validation;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }


    public String getServiceField() {
        return serviceField;
    }

    public void setServiceField(String serviceField) {
        this.serviceField = serviceField;
    }

    public String getGeocodeField() {
        return geocodeField;
    }

    public void setGeocodeField(String geocodeField) {
        this.geocodeField = geocodeField;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


}
