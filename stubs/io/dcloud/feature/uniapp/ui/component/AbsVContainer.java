// Stand-in for the uni-app host runtime: not the host, only what this plug-in calls on it.
package io.dcloud.feature.uniapp.ui.component;

/**
 * The container a component is added to.
 */
public class AbsVContainer {
}
