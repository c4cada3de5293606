/*
 * Subclass of the library's underlay configuration fragment that adds no behavior of its own.
 */
package pl.com.norveno.android.apps.mlaslite8.activities;

import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;

public class LiteMapLayerConfigUnderlaysFragment extends MapLayerConfigUnderlaysFragment
{
}
