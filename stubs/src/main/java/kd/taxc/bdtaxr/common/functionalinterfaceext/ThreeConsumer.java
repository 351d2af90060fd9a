// Stand-in for the base tax module's ThreeConsumer: a consumer of three values.
package kd.taxc.bdtaxr.common.functionalinterfaceext;

@FunctionalInterface
public interface ThreeConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
