// Stand-in for the platform's business event (kd.bos.bec.model.KDBizEvent).
package kd.bos.bec.model;

public class KDBizEvent {
}
