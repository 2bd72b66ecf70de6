package com.welvavex.fsm.fieldmaster.service.feedback.to;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A component of the app a problem report is about; componentImage is a drawable name and
 * mainComponentName the parent of a sub-component.
 */
public class Components implements Parcelable {

    private String componentName;
    private String componentImage;
    private String mainComponentName;

    public Components() {
    }

    public String getComponentName() { return componentName; }
    public void setComponentName(String componentName) { this.componentName = componentName; }
    public String getComponentImage() { return componentImage; }
    public void setComponentImage(String componentImage) { this.componentImage = componentImage; }
    public String getMainComponentName() { return mainComponentName; }
    public void setMainComponentName(String mainComponentName) { this.mainComponentName = mainComponentName; }

    protected Components(Parcel in) {
        componentName = in.readString();
        componentImage = in.readString();
        mainComponentName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(componentName);
        dest.writeString(componentImage);
        dest.writeString(mainComponentName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Components> CREATOR = new Creator<Components>() {
        @Override
        public Components createFromParcel(Parcel in) {
            return new Components(in);
        }

        @Override
        public Components[] newArray(int size) {
            return new Components[size];
        }
    };
}
