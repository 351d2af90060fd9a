// Stand-in for the platform's PreparePropertysEventArgs: the fields an operation plug-in asks for (the stand-in loads whole data entities).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
