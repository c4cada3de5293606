package pl.com.jaldetra.dronedata.ui.util;

/**
 * Implemented by whatever hosts the fragments so they can request navigation without knowing the
 * host.
 */
public interface NavigationHost {

  /** Trigger a navigation to the Fragment declared by <code>fragmentClass</code>. */
  void navigateTo(Class<?> fragmentClass);
}
