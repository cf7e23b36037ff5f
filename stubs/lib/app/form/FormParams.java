// Stand-in for the browser library's share target parameters, only the members this app calls.
package app.form;

import java.util.List;

public final class FormParams {
    public FormParams(String title, String text, List files) {
    }
}
