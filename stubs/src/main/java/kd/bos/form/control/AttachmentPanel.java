// Stand-in for the platform: an attachment panel; a test uploads or removes files as a user would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private Object data;
    /** Files uploaded, and uids of files removed, since the object was last saved. */
    private final List<Map<String, Object>> uploaded = new ArrayList<>();
    private final List<Object> removed = new ArrayList<>();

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

    /** Uploads files (each a map with uid, name, url): the listeners hear upload; false when one cancelled, else the panel holds them until save. */
    @SuppressWarnings("unchecked")
    public boolean upload(Object... files) {
        UploadEvent event = new UploadEvent(this, files);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(event);
        }
        if (!event.isCancel()) {
            for (Object file : files) {
                uploaded.add((Map<String, Object>) file);
            }
        }
        return !event.isCancel();
    }

    /** Removes files from the panel: the listeners hear remove; the files are gone when the object is saved. */
    public void remove(Object... files) {
        UploadEvent event = new UploadEvent(this, files);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(event);
        }
        for (Object file : files) {
            Object uid = ((Map<?, ?>) file).get("uid");
            uploaded.removeIf(u -> uid.equals(u.get("uid")));
            removed.add(uid);
        }
    }

    /**
     * The platform's part when the form's object is saved: the files uploaded since are kept as attachments of the
     * object under the form, except those a plug-in kept already (by uid); the files removed are deleted.
     */
    public void save(String formId, Object pkId, String appId) {
        for (Map<String, Object> file : uploaded) {
            if (ORM.create().load("bos_attachment", new QFilter[] { new QFilter("uid", "=", file.get("uid")) }, null, 1).isEmpty()) {
                AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, Collections.singletonMap(getKey(), Collections.singletonList(file)));
            }
        }
        if (!removed.isEmpty()) {
            ORM.create().delete("bos_attachment", new QFilter[] { new QFilter("uid", "in", removed) });
        }
        uploaded.clear();
        removed.clear();
    }
}
