/*
 * Supplies the kotlinx main dispatcher, backed by the Android main Looper. The coroutines loader
 * picks the factory with the highest load priority.
 */
package app.coroutines;

import android.os.Looper;

import java.util.List;

import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.android.HandlerContext;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class TestMainDispatcherFactory implements MainDispatcherFactory {

  @Override
  public MainCoroutineDispatcher createDispatcher(List list) {
    Looper mainLooper = Looper.getMainLooper();
    if (mainLooper != null) {
      // The true flag asks for an asynchronous Handler. The dispatcher name is left null.
      return new HandlerContext(HandlerDispatcherKt.asHandler(mainLooper, true), null);
    }
    // Fails when no main Looper is set up, as in plain JVM unit tests.
    throw new IllegalStateException("The main looper is not available");
  }

  @Override
  public String hintOnError() {
    return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
  }

  @Override
  public int getLoadPriority() {
    // A high priority makes this factory win over those that report a lower value.
    return 1073741823;
  }
}
