// Stand-in for the platform's DeleteServiceHelper: removes the stored rows that pass the filters.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return InMemoryStore.delete(entity, row -> Arrays.stream(filters).filter(Objects::nonNull).allMatch(f -> f.test(row::get)));
    }
}
