package androidx.databinding;

/**
 * Normally generated per app. The app's binding adapters are all static, so the component has no
 * getters and is empty.
 */
public interface DataBindingComponent {
}
