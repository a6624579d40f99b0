// Stand-in for the platform: the history groups, read from the entity metadata ("history": group id).
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * A business object whose changes are kept as versions belongs to a history group, named by an id
 * ("1010" admin orgs, "1020" project teams, "1030" virtual teams, ...). Each entity of the group
 * that keeps versions is a history entity: its metadata says "history": "<group id>". It usually
 * "extends" the entity it versions (so it has the same fields) and adds the version fields:
 * bo (id of the business object), ce (the change event that made the version), lme (the change
 * event that ended it), bsed and bsled (first and last day it is in effect) and
 * iscurrentversion. A history entity may also name the business object by a field of its own
 * (projteam, virtteam); EntityHistoryFacade matches by that field where its key field is one.
 */
public class HistoryEntityRegister {

    /** The history entities of the group, by entity number; empty for an unknown group. */
    public static List<HistoryEntityModel> getEntityHistoryList(String group) {
        List<HistoryEntityModel> models = new ArrayList<>();
        for (String number : EntityMetadataCache.allEntityNumbers()) {
            JSONObject json = EntityMetadataCache.readJson("entity/" + number + ".json");
            if (json != null && group != null && group.equals(json.getString("history"))) {
                models.add(new HistoryEntityModel(number));
            }
        }
        return models;
    }
}
