// Stand-in for the platform's Button: a clickable control (the host gives one for any key that is no field, entry or list).
package kd.bos.form.control;

public class Button extends Control {
}
