// Stand-in for the platform: where a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer, Floating, NonModal, InCurrentForm
}
