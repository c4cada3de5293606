package androidx.databinding;

/**
 * Written as the data-binding annotation processor writes it for this app: the component lists a
 * getter for each class whose binding adapters are instance methods. All adapters of the app are
 * static, so it has none.
 */
public interface DataBindingComponent {
}
