// Stand-in for the base tax module's EntityField: a declaration field's type (none are modelled).
package kd.taxc.bdtaxr.common.util.metadata.domain;

public class EntityField {
}
