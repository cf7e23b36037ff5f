// Stand-in for the injection library's binding factory, only what this app uses: its type.
package app.binding;

public interface BindingFactory {
}
