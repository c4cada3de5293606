package androidx.databinding;

/**
 * The component interface that the data binding compiler generates for an app: it has a getter for each
 * class holding instance binding adapters. The app's binding adapters are all static, so it has none.
 */
public interface DataBindingComponent {
}
