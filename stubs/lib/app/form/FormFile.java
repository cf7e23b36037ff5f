// Stand-in for the browser library's share target file parameter, only the members this app calls.
package app.form;

import java.util.List;

public final class FormFile {
    public final String name;
    public final List accept;

    public FormFile(String name, List accept) {
        this.name = name;
        this.accept = accept;
    }
}
