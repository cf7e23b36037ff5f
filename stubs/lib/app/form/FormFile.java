// Stand-in for the browser library's share target file parameter, only the members this app calls.
package app.form;

import java.util.List;

public final class FormFile {
    public FormFile(String name, List accept) {
    }
}
