// Stand-in for the base tax module's BaseRowModel: the base of a row DTO of an Excel export, whose declared fields are its columns.
package kd.taxc.bdtaxr.common.dto;

public class BaseRowModel {
}
