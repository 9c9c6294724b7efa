/*
 * On Android versions below API 28, forwards each coroutine exception to the uncaught-exception
 * pre-handler returned by a static Thread method found by reflection; on API 28 and above it does
 * nothing. The method lookup runs once, and its result (the method, or null) is cached in a
 * volatile field that holds the instance itself as a "not yet looked up" marker. If the method is
 * missing, not public or not static, or returns no handler, the exception is not forwarded.
 */
package app.coroutines;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class AndroidExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

  // holds "this" until the pre-handler lookup has been done, then the found method or null
  private volatile Object preHandler = this;

  public AndroidExceptionHandler() {
    // Registering under CoroutineExceptionHandler.Key lets a coroutine context find this element
    // when it looks up its exception handler.
    super(CoroutineExceptionHandler.Key);
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    if (Build.VERSION.SDK_INT < 28) {
      Method method = findPreHandler();
      Object result;
      try {
        // A null target works because findPreHandler only returns a static method.
        result = method != null ? method.invoke(null) : null;
      } catch (IllegalAccessException | InvocationTargetException e) {
        // Reflection failures, including an exception thrown by the looked-up method, are rethrown
        // unchecked in place of the coroutine exception.
        throw new RuntimeException(e);
      }
      // A result that is null or not an UncaughtExceptionHandler is treated as no pre-handler.
      Thread.UncaughtExceptionHandler preHandler = result instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) result : null;
      if (preHandler != null) {
        preHandler.uncaughtException(Thread.currentThread(), exception);
      }
    }
  }

  private java.lang.reflect.Method findPreHandler() {
    Object original = preHandler;
    // Any cached value other than the marker, including a cached null, skips the lookup.
    if (original != this) {
      return (Method) original;
    } else {
      Method found = null;
      try {
        Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

        boolean isStatic = true;
        if (Modifier.isPublic(method.getModifiers())) {
          if (Modifier.isStatic(method.getModifiers())) {
            isStatic = true;
          } else {
            isStatic = false;
          }

          if (isStatic) {
            found = method;
          } else {
            found = null;
          }
        }
      } catch (Throwable ignored) {
        found = null;
      }

      preHandler = found;
      return found;
    }
  }

}
