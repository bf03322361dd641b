// Stand-in for the platform's business-event plug-in interface (kd.bos.bec.api.IEventServicePlugin).
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}
