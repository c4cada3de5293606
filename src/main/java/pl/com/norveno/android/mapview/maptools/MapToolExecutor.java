/*
 * Runs map tools against one map component, with at most one custom tool and one navigation tool
 * active at a time, and sends touch events and activity results to them. Navigation tools go
 * through a queue: a batch is checked against the active tools, replaces the queue and the active
 * navigation tool, and then runs one tool at a time. Each time a navigation tool reports FINISHED,
 * its listener frees the slot and starts the next queued tool. A custom tool replaces the active
 * one only if that tool allows it, and it is the only tool saved and restored with the instance
 * state. All tool slots and the queue are guarded by one reentrant lock.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapTool.OnStatusChangeListener;

public class MapToolExecutor implements OnTouchListener, Recyclable {
  static final String TAG = "MapToolExecutor";
  static final boolean DEBUG = false;
  /**
   * Suffix added to bundlePrefix, so executors built with different prefixes write different keys
   * into the same Bundle.
   */
  private static final String EXECUTING_CUSTOM_TOOL_PARAM = "executingCustomTool";

  private final String bundlePrefix;
  private final MapComponent mapComponent;
  private final MapViewBase mapView;
  private boolean recycled = false;

  /**
   * Guards executingCustomTool, executingNavigationTool and toolsToExecute. It must be reentrant:
   * executeNavigationToolsArray holds it while calling removeAllToolsToExecute, which locks it
   * again.
   */
  private final ReentrantLock toolsLock = new ReentrantLock();
  private CustomMapTool executingCustomTool = null;
  private NavigationMapTool executingNavigationTool = null;
  /**
   * Pending navigation tools; index 0 is the next one executeFirstTool runs.
   */
  private ArrayList<NavigationMapTool> toolsToExecute;

  public MapToolExecutor(final MapViewBase mapView, final MapComponent mapComponent,
      final String bundlePrefix) {
    if (mapComponent == null) {
      throw new IllegalArgumentException("Map component cannot be null value!");
    }
    this.mapView = mapView;
    this.bundlePrefix = bundlePrefix;
    this.mapComponent = mapComponent;
    toolsToExecute = new ArrayList<NavigationMapTool>();
  }

  /**
   * Clears a tool that already reports FINISHED before returning it, so callers get null instead
   * of a finished tool.
   */
  public CustomMapTool getExecutingCustomTool() {
    if (executingCustomTool != null && executingCustomTool.getStatus() == MapToolStatus.FINISHED) {
      executingCustomTool = null;
    }
    return executingCustomTool;
  }

  public NavigationMapTool getExecutingNavigationTool() {
    if (executingNavigationTool != null
        && executingNavigationTool.getStatus() == MapToolStatus.FINISHED) {
      executingNavigationTool = null;
    }
    return executingNavigationTool;
  }

  @Override
  public boolean isRecycled() {
    return recycled;
  }

  @Override
  public void recycle() {
    // Read through the getters so tools that already finished are cleared and not finished a
    // second time.
    final CustomMapTool customTool = getExecutingCustomTool();
    final NavigationMapTool navigationTool = getExecutingNavigationTool();
    // Queued tools are recycled before the active ones are finished, so no queued tool can start
    // after this point.
    removeAllToolsToExecute();
    if (customTool != null) {
      customTool.finish();
    }
    if (navigationTool != null) {
      navigationTool.finish();
    }
    // Once set, onTouch and navigation execution return false, and both status listeners ignore
    // further changes.
    recycled = true;
  }

  /**
   * Only the custom tool receives activity results; navigation tools never see them.
   */
  public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
    toolsLock.lock();
    try {
      if (executingCustomTool != null) {
        executingCustomTool.onParentActivityResult(requestCode, resultCode, data);
      }
    } finally {
      toolsLock.unlock();
    }
  }

  /**
   * Returns false only when the active custom tool refuses the replacement. Passing null asks the
   * active tool whether it may be replaced by nothing; if it agrees, it is finished and the slot
   * is cleared.
   */
  public boolean executeCustomTool(CustomMapTool customMapTool) {
    if (customMapTool != null) {
      customMapTool.attachMapView(mapView);
    }
    toolsLock.lock();
    try {
      boolean canBeReplaced = false;
      if (executingCustomTool != null) {
        canBeReplaced = executingCustomTool.canBeReplacedByCustomTool(customMapTool);
        if (canBeReplaced == false) {
          Log.w(TAG, String.format(
              "Custom tool (%s) execution is not allowed while custom tool (%s) is executing.",
              customMapTool.getClass().getSimpleName(),
              executingCustomTool.getClass().getSimpleName()));
          return false;
        }
      }
      if (canBeReplaced) {
        // The listener is detached first, so finishing the replaced tool does not reach
        // customToolStatusChangeListener and clear the slot again.
        executingCustomTool.setOnStatusChangeListener(null);
        executingCustomTool.finish();
      }

      executingCustomTool = customMapTool;
    } finally {
      toolsLock.unlock();
    }
    // Runs outside the lock after the slot already points to the new tool, so a FINISHED status
    // reported during execute is matched and cleared by the listener.
    if (customMapTool != null) {
      customMapTool.setOnStatusChangeListener(customToolStatusChangeListener);
      customMapTool.execute(mapComponent);
    }
    return true;
  }

  public boolean executeNavigationTool(NavigationMapTool navigationTool) {
    if (navigationTool == null) {
      throw new IllegalArgumentException("Tool cannot be a null value!");
    }
    navigationTool.attachMapView(mapView);
    return executeNavigationToolsArray(new NavigationMapTool[] {navigationTool});
  }

  /**
   * Only the active custom tool is saved, in a nested Bundle filled by the tool itself; navigation
   * tools and the queue are not kept.
   */
  public void onSaveInstanceState(Bundle outState) {
    // Saving custom tool
    if (executingCustomTool != null && !executingCustomTool.isRecycled()) {
      Bundle toolBundle = new Bundle();
      executingCustomTool.onSaveInstanceState(toolBundle);
      outState.putBundle(bundlePrefix + EXECUTING_CUSTOM_TOOL_PARAM, toolBundle);
    }
  }

  /**
   * Restores and executes the custom tool retained in the given bundle.
   * 
   * @param savedInstanceState Bundle saved in onSaveInstanceState.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // The nested bundle must carry a toolClass string naming a class with a public constructor
    // taking a Bundle. The rebuilt tool goes through executeCustomTool, so the normal replacement
    // rules apply.
    if (savedInstanceState.containsKey(bundlePrefix + EXECUTING_CUSTOM_TOOL_PARAM)) {
      Bundle toolBundle = savedInstanceState.getBundle(bundlePrefix + EXECUTING_CUSTOM_TOOL_PARAM);
      if (!toolBundle.containsKey("toolClass")) {
        throw new IllegalStateException("Retained tool has no class info");
      }
      try {
        executeCustomTool((CustomMapTool) Class.forName(toolBundle.getString("toolClass"))
            .getConstructor(Bundle.class).newInstance(toolBundle));
      } catch (ClassNotFoundException e1) {
        throw new IllegalStateException("No such class: " + toolBundle.getString("toolClass"));
      } catch (ClassCastException cce) {
        // A saved class that is not a CustomMapTool is logged and skipped instead of throwing.
        Log.e(TAG, "Saved tool is not a custom tool");
      } catch (InvocationTargetException e) {
        throw new IllegalStateException("Cannot call tool constructor: " + e.getMessage());
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException("Tool " + toolBundle.getString("toolClass")
            + " has no Bundle constructor: " + e.getMessage());
      } catch (InstantiationException e) {
        throw new IllegalStateException("Cannot instantiate tool " + toolBundle.getString("toolClass") + ": " + e.getMessage());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException("Cannot access tool constructor for " + toolBundle.getString("toolClass") + ": " + e.getMessage());
      }
    }
  }

  public boolean executeNavigationTools(NavigationMapTool[] navigationTools) {
    if (navigationTools == null) {
      throw new IllegalArgumentException("Tools cannot be a null value!");
    }
    // An empty batch returns false and leaves the queue and the active tool unchanged; null
    // throws.
    if (navigationTools.length == 0) {
      return false;
    }
    return executeNavigationToolsArray(navigationTools);
  }

  /**
   * A type is enabled unless an active custom or navigation tool forbids it, so it is always true
   * when no tool is running.
   */
  public boolean isToolTypeEnabled(MapToolType mapToolType) {
    toolsLock.lock();
    try {
      if (executingCustomTool != null) {
        if (executingCustomTool.isNavigationToolAllowed(mapToolType) == false) {
          return false;
        }
      }
      if (executingNavigationTool != null) {
        if (executingNavigationTool.isNavigationToolAllowed(mapToolType) == false) {
          return false;
        }
      }
    } finally {
      toolsLock.unlock();
    }
    return true;
  }

  /**
   * All or nothing: every tool is checked against both active tools before anything changes. For a
   * batch [A, B] where the custom tool forbids B's type, the method returns false, nothing is
   * queued, and the current navigation tool keeps running.
   */
  private boolean executeNavigationToolsArray(NavigationMapTool[] tools) {
    if (recycled) {
      return false;
    }
    toolsLock.lock();
    try {
      for (NavigationMapTool navigationTool : tools) {
        if (executingCustomTool != null) {
          if (executingCustomTool.isNavigationToolAllowed(navigationTool.getToolType()) == false) {
            Log.w(
                TAG,
                String
                    .format(
                        "Navigation tool (%s) execution is not allowed while custom tool (%s) is executing.",
                        navigationTool.getClass().getSimpleName(), executingCustomTool.getClass()
                            .getSimpleName()));
            return false;
          }
        }
        if (executingNavigationTool != null) {
          if (executingNavigationTool.isNavigationToolAllowed(navigationTool.getToolType()) == false) {
            Log.w(
                TAG,
                String
                    .format(
                        "Navigation tool (%s) execution is not allowed while navigation tool (%s) is executing.",
                        navigationTool.getClass().getSimpleName(), executingNavigationTool
                            .getClass().getSimpleName()));
            return false;
          }
        }
      }

      removeAllToolsToExecute();
      // Walks backwards and inserts at index 0, so the queue keeps the array order: for [A, B, C]
      // it inserts C, then B before it, then A, giving [A, B, C].
      for (int i = tools.length - 1; i >= 0; --i) {
        if (recycled) {
          return false;
        }
        NavigationMapTool navigationTool = tools[i];
        toolsToExecute.add(0, navigationTool);
      }

      // Finish the previously executing navigation tool
      if (executingNavigationTool != null) {
        // The slot is cleared and the listener detached before finish, so the old tool's FINISHED
        // status does not start executeFirstTool from inside this lock. Release then resumes
        // paused tasks and redraws the map.
        NavigationMapTool toRemove = executingNavigationTool;
        executingNavigationTool = null;
        toRemove.setOnStatusChangeListener(null);
        toRemove.finish();
        releaseExecutingNavigationTool(toRemove);
      }
    } finally {
      toolsLock.unlock();
    }
    // Starts the head of the new queue after the lock is released.
    return executeFirstTool();
  }

  private boolean executeFirstTool() {
    NavigationMapTool navigationTool;
    toolsLock.lock();
    try {
      // Both callers empty the navigation slot before calling this, so a running tool here means
      // the single-active-tool rule was broken.
      if (executingNavigationTool != null) {
        throw new IllegalStateException(String.format(
            "Navigation tool is still executing: %s", executingNavigationTool.getClass().getSimpleName()));
      }
      navigationTool = popFirstTool();
      if (navigationTool == null) {
        return false;
      }
      // The slot is set under the lock before execute, so the FINISHED listener can match this
      // tool even if it finishes during execute.
      executingNavigationTool = navigationTool;
    } finally {
      toolsLock.unlock();
    }

    // Pause background tasks if the tool asks for it.
    if (navigationTool.shouldPauseTasksBeforeExecution()) {
      mapComponent.pauseTasksFromQueue();
    }
    // Panning and touch scrolling cancel GPS tracking mode
    if (navigationTool.getToolType().isFlagInMask(MapToolType.PAN.flag | MapToolType.SCROLL_TOUCH.flag)) {
      if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
        mapComponent.getGpsComponent().setTrackingEnabled(false);
      }
    }
    navigationTool.setOnStatusChangeListener(navigationToolStatusChangeListener);
    navigationTool.execute(mapComponent);
    return true;
  }

  private NavigationMapTool popFirstTool() {
    toolsLock.lock();
    try {
      if (toolsToExecute.size() == 0) {
        return null;
      }
      return toolsToExecute.remove(0);
    } finally {
      toolsLock.unlock();
    }
  }

  private void removeAllToolsToExecute() {
    toolsLock.lock();
    try {
      // Removes from the end to avoid shifting the list, and recycles each removed tool.
      for (int i = toolsToExecute.size() - 1; i >= 0; i--) {
        MapTool tool = toolsToExecute.remove(i);
        tool.recycle();
      }
    } finally {
      toolsLock.unlock();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (recycled) {
      return false;
    }

    // The custom tool sees the event first, and the navigation tool still receives it even if the
    // custom tool consumed it. The result is true if either tool handled it.
    boolean handled = false;
    toolsLock.lock();
    try {
      if (executingCustomTool != null && executingCustomTool instanceof OnTouchListener) {
        handled = ((OnTouchListener) executingCustomTool).onTouch(v, event);
      }

      if (executingNavigationTool != null && executingNavigationTool instanceof OnTouchListener) {
        handled |= ((OnTouchListener) executingNavigationTool).onTouch(v, event);
      }
    } finally {
      toolsLock.unlock();
    }
    return handled;
  }

  private void releaseExecutingNavigationTool(final NavigationMapTool navigationTool) {
    // Resumes the queue tasks that a tool may have paused through shouldPauseTasksBeforeExecution.
    mapComponent.resumeTasksFromQueue();
    // Redraw the map view after the tool is released
    mapComponent.invalidateMapView();
  }

  private void removeMapToolHandling(final MapTool mapTool) {
    mapTool.setOnStatusChangeListener(null);
  }

  /**
   * On FINISHED it detaches itself, and it clears the slot and redraws only if the finished tool
   * is still the active custom tool.
   */
  private final OnStatusChangeListener customToolStatusChangeListener =
      new OnStatusChangeListener() {
        @Override
        public void onStatusChange(MapTool mapTool) {
          if (recycled) {
            return;
          }
          if (mapTool.getStatus() == MapToolStatus.FINISHED) {
            removeMapToolHandling(mapTool);
            if (mapTool == executingCustomTool) {
              toolsLock.lock();
              try {
                executingCustomTool = null;
              } finally {
                toolsLock.unlock();
              }
              mapComponent.invalidateMapView();
            }
          }
        }
      };

  /**
   * On FINISHED it frees the slot only when the finished tool is the active one, then starts the
   * next queued tool, so a batch runs one tool after another. A tool that is no longer active
   * returns early and starts nothing.
   */
  private final OnStatusChangeListener navigationToolStatusChangeListener =
      new OnStatusChangeListener() {
        @Override
        public void onStatusChange(MapTool mapTool) {
          if (recycled) {
            return;
          }
          if (mapTool.getStatus() == MapToolStatus.FINISHED) {
            removeMapToolHandling(mapTool);
            toolsLock.lock();
            try {
              if (executingNavigationTool == mapTool) {
                executingNavigationTool = null;
                releaseExecutingNavigationTool((NavigationMapTool) mapTool);
              } else {
                return;
              }
            } finally {
              toolsLock.unlock();
            }
            // Called outside the lock. It returns false when the queue is empty, and then no
            // navigation tool stays active.
            executeFirstTool();
          }
        }
      };
}
