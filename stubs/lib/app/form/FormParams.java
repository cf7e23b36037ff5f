// Stand-in for the browser library's share target parameters, only the members this app calls.
package app.form;

import java.util.List;

public final class FormParams {
    public final String title;
    public final String text;
    public final List files;

    public FormParams(String title, String text, List files) {
        this.title = title;
        this.text = text;
        this.files = files;
    }
}
