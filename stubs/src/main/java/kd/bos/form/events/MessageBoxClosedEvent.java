// Stand-in for the platform's MessageBoxClosedEvent: a confirm was answered (named only as a parameter type).
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
