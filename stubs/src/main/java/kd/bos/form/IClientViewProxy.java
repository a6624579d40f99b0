// Stand-in for the platform: actions sent to the browser (kept by the view for reading).
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object value);
}
