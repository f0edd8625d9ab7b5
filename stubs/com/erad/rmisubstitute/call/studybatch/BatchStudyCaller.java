package com.erad.rmisubstitute.call.studybatch;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMISubstituteCore;
import com.erad.rmisubstitute.iface.RmiDotcomHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Replacement (stubs/) of the maker's RMI-substitute library: runs a study executable on the hub
 * that owns each study, once per hub with that hub's studies.
 */
public class BatchStudyCaller {

    /**
     * The answer of each hub by the device it was sent to (this hub's id for the studies of this
     * hub).
     */
    @SuppressWarnings("unchecked")
    public static <Ret extends Serializable> Map<String, Ret> makeCall(RMIContext ctx,
            String[] studyUids, AbstractStudyExecutable<Ret> exec) throws Exception {
        RmiDotcomHelper dh = RMISubstituteCore.getDotcomHelper();
        String self = dh.getSelfDeviceID();
        Map<String, List<String>> byDevice = new LinkedHashMap<String, List<String>>();
        for (String study : studyUids) {
            String device = dh.getDeviceTowardOwner(study);
            byDevice.computeIfAbsent(device == null ? self : device, k -> new ArrayList<String>()).add(study);
        }
        Map<String, Ret> ret = new HashMap<String, Ret>();
        for (Map.Entry<String, List<String>> e : byDevice.entrySet()) {
            exec.setStudyUids(e.getValue().toArray(new String[0]));
            if (Objects.equals(e.getKey(), self)) {
                ret.put(e.getKey(), exec.execute(ctx, RMISubstituteCore.getPhoneBook()));
            } else {
                ret.put(e.getKey(), (Ret) RMISubstituteCore.invokeThere(ctx, e.getKey(), exec));
            }
        }
        return ret;
    }

    /**
     * The answers of all hubs in one map, for executables that answer a map by study.
     */
    public static <Ret extends Serializable> Serializable makeCallCombined(RMIContext ctx,
            String[] studyUids, AbstractStudyExecutable<Ret> exec) throws Exception {
        HashMap<Object, Object> combined = new HashMap<Object, Object>();
        for (Ret r : makeCall(ctx, studyUids, exec).values()) {
            combined.putAll((Map<?, ?>) r);
        }
        return combined;
    }
}
