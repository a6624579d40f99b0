// Stand-in for the platform: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK;

    public int getValue() {
        return ordinal();
    }
}
