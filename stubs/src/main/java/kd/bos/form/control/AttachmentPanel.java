// Stand-in for the platform: an attachment panel; a test uploads or removes files as a user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private Object data;

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public void bindData(Object data) {
        this.data = data;
    }

    /** The attachments the panel shows. */
    public Object getData() {
        return data;
    }

    /** Uploads files (each a map with uid, name, url): the listeners hear upload; false when one cancelled. */
    public boolean upload(Object... files) {
        UploadEvent event = new UploadEvent(this, files);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(event);
        }
        return !event.isCancel();
    }

    /** Removes files from the panel: the listeners hear remove. */
    public void remove(Object... files) {
        UploadEvent event = new UploadEvent(this, files);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(event);
        }
    }
}
