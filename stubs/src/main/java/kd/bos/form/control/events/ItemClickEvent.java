// Stand-in for the platform's ItemClickEvent: a toolbar item click (named only as a parameter type).
package kd.bos.form.control.events;

public class ItemClickEvent {
}
