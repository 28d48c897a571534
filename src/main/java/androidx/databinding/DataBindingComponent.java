package androidx.databinding;

/**
 * Written by hand in place of the one the data-binding compiler generates: the app's layouts use
 * no binding adapters that need instances, so it declares none.
 */
public interface DataBindingComponent {
}
